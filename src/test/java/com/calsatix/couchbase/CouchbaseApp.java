package com.calsatix.couchbase;

import static org.junit.Assert.assertEquals;

import com.calsatix.App;
import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;

/**
 * The app with its Couchbase Lite 1.4.1 database open. Its native SQLite exists for Linux x86 and
 * x86_64 only: where it does not load, the tests are skipped.
 */
public abstract class CouchbaseApp extends App {

    /**
     * What the replication channels send, recorded from before initCouchbase runs.
     */
    protected List<Object> pullStatus;
    protected List<Object> pushStatus;
    protected List<Object> numDocs;

    /** As the Dart side does, listens on the replication channels before opening the database. */
    @Before
    public void openDatabase() {
        pullStatus = listen(COUCHBASE + "onReplicationStatusChanged", "onReplicationStatusChanged");
        pushStatus = listen(COUCHBASE + "onPushReplicationStatusChanged", "onPushReplicationStatusChanged");
        numDocs = listen(COUCHBASE + "onReplicationNumDocsChanged", "onReplicationNumDocsChanged");
        try {
            assertEquals("success", call(COUCHBASE, "initCouchbase", null).kind);
        } catch (UnsatisfiedLinkError e) {
            // A failed assumption marks the test as skipped instead of failed.
            Assume.assumeNoException("Couchbase Lite's native SQLite does not load on this machine", e);
        }
    }

    /** Replications outlive the test's app: they are stopped, so none reports into the next test. */
    @After
    public void stopReplications() throws Exception {
        Database database = database();
        // There is nothing to stop when the database never opened or has already been closed.
        if (database != null && database.isOpen()) {
            database.getAllReplications().forEach(Replication::stop);
            // Stopping completes on Couchbase Lite's threads, so the test waits until no
            // replication is left.
            await(60_000, () -> database.getAllReplications().isEmpty());
        }
    }

    protected String save(Object... keysAndValues) {
        return (String) call(COUCHBASE, "saveCouchbaseDocument", map(keysAndValues)).value;
    }

    @SuppressWarnings("unchecked")
    protected List<Object> ids(String method, Object arguments) {
        Reply reply = call(COUCHBASE, method, arguments);
        assertEquals(reply.message, "success", reply.kind);
        // The ids keep the reply's order, so tests can assert the order a query returns.
        return ((List<Map<String, Object>>) reply.value).stream().map(document -> document.get("_id")).collect(Collectors.toList());
    }

    /** Waits (at most the given time) for what Couchbase Lite's own threads post to the main looper. */
    protected static void await(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the first sleep, so one that is already true returns at
        // once. Reaching the time limit returns without failing, and the caller's assertion
        // decides.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            // After each sleep the main looper runs what the background threads posted in the
            // meantime.
            idle();
        }
    }

    protected static Database database() throws Exception {
        // This reads the private field by name, so renaming mDatabase in Couchbase breaks this
        // helper.
        Field field = Couchbase.class.getDeclaredField("mDatabase");
        field.setAccessible(true);
        return (Database) field.get(Couchbase.getSharedCouchbaseInstance());
    }
}
