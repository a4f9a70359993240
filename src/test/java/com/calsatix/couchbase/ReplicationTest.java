/*
 * Exercises the Couchbase bridge's replication against a Node server process that is started
 * before each test and destroyed after it. startServer reads the server's port from its first
 * output line and builds the database URL. Tests seed or probe server documents with http, drive
 * the bridge through call(COUCHBASE, ...), and poll with await on the inherited numDocs,
 * pullStatus and pushStatus lists. pulls reads the pull replications straight from the database,
 * so tests can compare Replication objects.
 */
package com.calsatix.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.replicator.Replication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replication with the CouchDB-compatible stand-in of stubs/server, started on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest extends CouchbaseApp {
    private Process server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port argument 0, with the port read back below, lets the server take a free port;
        // redirectErrorStream puts stderr on the same stream, so the first line read may be an
        // error message.
        server = new ProcessBuilder("node", "stubs/server/server.js", "0", "pushdata").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.split(" ")[1] + "/pushdata";
    }

    @After
    public void stopServer() {
        // server is still null when starting the process threw in startServer, and JUnit runs this
        // method even then.
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Each call returns a new map, so a test can change role or add replicationChannels without
     * affecting other configurations.
     */
    private HashMap<String, Object> configuration(String couchbaseUrl) {
        return map("couchbaseUrl", couchbaseUrl, "cookie_name", "SyncGatewaySession", "session_id", "session-1",
                "expires", 1900000000000L, "role", "user");
    }

    private int http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns codes such as 404 without throwing, which the push test's
        // polling loop relies on; the response body is never read.
        return connection.getResponseCode();
    }

    private List<Replication> pulls() throws Exception {
        return database().getAllReplications().stream().filter(Replication::isPull).collect(Collectors.toList());
    }

    @Test
    public void pullBringsServerDocumentsIntoTheLocalDatabase() throws Exception {
        assertEquals(201, http("PUT", "/team-1", "{\"type\": \"team\", \"name\": \"Lifters\"}"));
        assertEquals("success", call(COUCHBASE, "startReplication", configuration(url)).kind);
        await(120_000, () -> !numDocs.isEmpty());
        assertEquals(List.of("team-1"), ids("getAllTeams", null));
        assertEquals(HashMap.class, pullStatus.get(0).getClass());
        assertTrue(((HashMap<?, ?>) pullStatus.get(0)).containsKey(CouchbaseEnums.ReplicationState.INITIALIZED.getIntValue()));
        assertEquals(1, numDocs.get(numDocs.size() - 1));
    }

    @Test
    public void aPullForARoleOtherThanUserBringsOnlyTheRequestedChannels() throws Exception {
        assertEquals(201, http("PUT", "/team-1", "{\"type\": \"team\", \"channels\": [\"rowers\"]}"));
        assertEquals(201, http("PUT", "/team-2", "{\"type\": \"team\", \"channels\": [\"lifters\"]}"));
        HashMap<String, Object> coach = configuration(url);
        coach.put("role", "coach");
        coach.put("replicationChannels", new ArrayList<>(List.of("rowers")));
        call(COUCHBASE, "restartPullReplicator", coach);
        Replication pull = pulls().get(0);
        // Waiting for idle as well as a count keeps the assertion from running while the pull is
        // still moving documents.
        await(120_000, () -> !numDocs.isEmpty() && pull.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE);
        // team-2 is only in the lifters channel, so it is not pulled.
        assertEquals(List.of("team-1"), ids("getAllTeams", null));
    }

    @Test
    public void pushSendsALocalDocumentToTheServer() throws Exception {
        call(COUCHBASE, "startReplication", configuration(url));
        save("_id", "user-1", "type", "user");
        // Polls every 200 ms for up to 120 s until the server answers 200 for user-1.
        for (long end = System.currentTimeMillis() + 120_000; http("GET", "/user-1", null) != 200 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(200, http("GET", "/user-1", null));
        assertTrue(pushStatus.isEmpty());
    }

    @Test
    public void restartStopsTheEarlierPullReplicationAndStartsANewOne() throws Exception {
        call(COUCHBASE, "startReplication", configuration(url));
        Replication first = pulls().get(0);
        assertEquals("success", call(COUCHBASE, "restartPullReplicator", configuration(url)).kind);
        await(120_000, () -> !first.isRunning());
        assertFalse(first.isRunning());
        assertEquals(1, pulls().size());
        // Exactly one pull remains listed and it is a different object, so the stopped replication
        // is no longer listed.
        assertNotSame(first, pulls().get(0));
    }

    @Test
    public void anUnreachableServerGivesAnErrorStatus() throws Exception {
        server.destroy();
        // waitFor makes sure the process has exited before replication starts, so the port no
        // longer answers.
        server.waitFor();
        call(COUCHBASE, "startReplication", configuration(url));
        await(120_000, () -> pullStatus.size() > 1);
        assertTrue(pullStatus.toString(), ((HashMap<?, ?>) pullStatus.get(1)).containsKey(-1));
    }

    @Test
    public void aMalformedUrlIsAnsweredAsAnError() throws Exception {
        // The bad URL is answered at once with code COUCHBASE_ERROR, and no pull replication is
        // created.
        assertEquals("COUCHBASE_ERROR", call(COUCHBASE, "restartPullReplicator", configuration("not a url")).code);
        assertTrue(pulls().isEmpty());
    }
}
