/*
 * Runs the Couchbase channel methods against a real database that CouchbaseApp opens before each
 * test. Documents are written through save, which returns the new revision, and read back through
 * the query methods. The ids helper reduces each reply to its document ids in the order returned.
 * Live-query tests register a listener and then poll the main looper with await, because results
 * are posted from Couchbase Lite's own threads. The last tests go past the channel, reading a
 * private field, the database file and all documents to check logout and the log a failed set
 * writes.
 */
package com.calsatix.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.LiveQuery;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Couchbase methods on the real Couchbase Lite 1.4.1, skipped where its native SQLite does not load. */
@RunWith(RobolectricTestRunner.class)
public class CouchbaseBridgeTest extends CouchbaseApp {

    @Test
    public void saveReturnsTheRevisionAndASaveWithItUpdatesTheDocument() {
        String first = save("_id", "user-1", "type", "user", "name", "Ada");
        // Couchbase revision ids begin with their generation number: the first save gives 1-…, and
        // a save carrying that _rev gives 2-….
        assertTrue(first, first.startsWith("1-"));
        String second = save("_id", "user-1", "_rev", first, "type", "user", "name", "Ada Lift");
        assertTrue(second, second.startsWith("2-"));
        // The second save replaced the stored name rather than creating a new document.
        assertEquals("Ada Lift", ((Map<?, ?>) call(COUCHBASE, "getDocumentWithId", "user-1").value).get("name"));
    }

    @Test
    public void eachViewListsOnlyItsOwnDocumentType() {
        save("_id", "warm", "type", "warmUpExercise");
        save("_id", "cool", "type", "coolDownExercise");
        save("_id", "speed", "type", "speedExercise");
        save("_id", "library", "type", "appLibrarySession");
        save("_id", "team-1", "type", "team");
        save("_id", "test-1", "type", "test", "name", "1RM");
        // One document of each type was saved, so each view must return its own type and none of
        // the others.
        assertEquals(List.of("warm"), ids("getAllWarmUpExercises", null));
        assertEquals(List.of("cool"), ids("getAllCoolDownExercises", null));
        assertEquals(List.of("speed"), ids("getAllSpeedExercises", null));
        assertEquals(List.of("library"), ids("getAppLibrarySessions", null));
        assertEquals(List.of("team-1"), ids("getAllTeams", null));
        assertEquals(List.of("test-1"), ids("getAllTests", null));
    }

    @Test
    public void allExercisesLeaveOutDeletedOnesAndCarryTheirImage() {
        save("_id", "squat", "type", "exercise");
        save("_id", "press", "type", "exercise", "deleted", false);
        save("_id", "gone", "type", "exercise", "deleted", true);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> exercises = (List<Map<String, Object>>) call(COUCHBASE, "getExerciseListFromCouchbase", null).value;
        // A missing deleted flag and deleted false both count as not deleted; only deleted true is
        // left out. The ids are sorted because the reply's order is not part of this check.
        assertEquals(List.of("press", "squat"), exercises.stream().map(exercise -> exercise.get("_id")).sorted().collect(Collectors.toList()));
        // The first exercise carries a displayImage key, though no document was saved with one.
        assertTrue(exercises.get(0).containsKey("displayImage"));
    }

    @Test
    public void userMeasurementsAreOnlyTheUsers() {
        save("_id", "m1", "type", "userMeasurement", "userId", "u1", "createdAt", "2024-01-01");
        save("_id", "m2", "type", "userMeasurement", "userId", "u1", "createdAt", 5);
        save("_id", "m3", "type", "userMeasurement", "userId", "u2", "createdAt", "2024-01-01");
        // u2's m3 is excluded, and the expected order puts m2, whose createdAt is the number 5,
        // before m1, which has a date string.
        assertEquals(List.of("m2", "m1"), ids("getUserMeasurements", map("userId", "u1")));
    }

    @Test
    public void dateRangesIncludeBothEndsAndOnlyTheGivenUser() {
        // Each session type is filtered on its own date field: sessions on endDateTime, the other
        // two on startDateTime.
        for (String[] type : new String[][]{{"scheduledSession", "startDateTime"}, {"startedSession", "startDateTime"}, {"session", "endDateTime"}}) {
            save("_id", type[0] + "-a", "type", type[0], "userId", "u1", type[1], "2024-01-01");
            save("_id", type[0] + "-b", "type", type[0], "userId", "u1", type[1], "2024-01-05");
            save("_id", type[0] + "-c", "type", type[0], "userId", "u1", type[1], "2024-01-06");
            save("_id", type[0] + "-d", "type", type[0], "userId", "u2", type[1], "2024-01-03");
        }
        Object range = map("userId", "u1", "startDate", "2024-01-01", "endDate", "2024-01-05");
        // The range keeps a (the 1st) and b (the 5th), so both ends are included. It drops c on
        // the 6th, and it drops d, whose date is inside the range, because d belongs to u2.
        assertEquals(List.of("scheduledSession-a", "scheduledSession-b"), ids("getScheduledSessionsOverDateRange", range));
        assertEquals(List.of("startedSession-a", "startedSession-b"), ids("getStartedSessionsOverDateRange", range));
        assertEquals(List.of("session-a", "session-b"), ids("getSessionModelsOverDateRange", range));
    }

    @Test
    public void testResultsAndStartedModelsAreForOneUserAndTest() {
        save("_id", "r1", "type", "testResult", "userId", "u1", "oneRmTestId", "t1");
        save("_id", "r2", "type", "testResult", "userId", "u1", "oneRmTestId", "t2");
        save("_id", "r3", "type", "testResult", "userId", "u2", "oneRmTestId", "t1");
        save("_id", "s1", "type", "testStarted", "userId", "u1", "oneRmTestId", "t1", "startedAt", "2024-01-01T10:00:00");
        save("_id", "s2", "type", "testStarted", "userId", "u1", "oneRmTestId", "t1", "startedAt", "2024-02-01T10:00:00");
        save("_id", "s3", "type", "testStarted", "userId", "u1", "oneRmTestId", "t2", "startedAt", "2024-01-01T10:00:00");
        // r2 is for another test and r3 for another user, so only r1 matches.
        assertEquals(List.of("r1"), ids("getTestResults", map("userId", "u1", "testId", "t1")));
        // Started models come newest first, s2 in February before s1 in January; s3 belongs to
        // test t2.
        assertEquals(List.of("s2", "s1"), ids("getAllTestStartedModels", map("userId", "u1", "testId", "t1")));
    }

    @Test
    public void userAndTeamLiveQuerySendsOnlyWhenBothExistAndStops() throws InterruptedException {
        List<Object> events = listen(COUCHBASE + "userOrTeamUpdatedChannel", "onUserOrTeamUpdated");
        call(COUCHBASE, "initializeUserAndTeamLiveQuery", map("userId", "u1", "teamId", "team-1"));
        save("_id", "u1", "type", "user");
        await(5_000, () -> !events.isEmpty());
        // With only the user saved, await waits up to five seconds for an event. The list stays
        // empty, so nothing is sent until the team exists too.
        assertTrue(events.isEmpty());
        save("_id", "team-1", "type", "team");
        await(120_000, () -> events.size() >= 1);
        // Saving the team completes the pair, and exactly one event follows.
        assertEquals(1, events.size());
        call(COUCHBASE, "stopInitializeUserOrTeamLiveQuery", null);
        save("_id", "team-2", "type", "team");
        save("_id", "u1", "_rev", ((Map<?, ?>) call(COUCHBASE, "getDocumentWithId", "u1").value).get("_rev"), "type", "user", "name", "Ada");
        await(5_000, () -> events.size() >= 2);
        // After the query is stopped, a new team and an edit to the user wait five seconds without
        // producing a second event.
        assertEquals(1, events.size());
    }

    @Test
    public void aLiveQueryUpdateBeforeTheDartSideListensIsDropped() throws Exception {
        save("_id", "u1", "type", "user");
        save("_id", "team-1", "type", "team");
        call(COUCHBASE, "initializeUserAndTeamLiveQuery", map("userId", "u1", "teamId", "team-1"));
        // The live query is read from the private mQuery field so the test can tell when its first
        // result has been computed.
        Field query = Couchbase.class.getDeclaredField("mQuery");
        query.setAccessible(true);
        LiveQuery liveQuery = (LiveQuery) query.get(Couchbase.getSharedCouchbaseInstance());
        await(120_000, () -> liveQuery.getRows() != null);
        // A condition that never holds turns await into a two-second pump of the main looper.
        // Anything posted for the first result is delivered then, while no listener exists.
        await(2_000, () -> false);
        // The listener is registered only after that first result has gone out.
        List<Object> events = listen(COUCHBASE + "userOrTeamUpdatedChannel", "onUserOrTeamUpdated");
        save("_id", "team-1", "_rev", ((Map<?, ?>) call(COUCHBASE, "getDocumentWithId", "team-1").value).get("_rev"), "type", "team", "name", "Lifters");
        await(120_000, () -> !events.isEmpty());
        // A change made after listening is still delivered, so the early result being dropped does
        // not stop the query.
        assertFalse(events.isEmpty());
    }

    @Test
    public void appNotifyLiveQuerySendsTheUsersNewestEntry() throws InterruptedException {
        List<Object> events = listen(COUCHBASE + "appNotifyUpdatedChannel", "onAppNotifyUpdated");
        save("_id", "n1", "type", "appNotify", "userId", "u1", "channelTimestamp", 1);
        save("_id", "n5", "type", "appNotify", "userId", "u1", "channelTimestamp", 5);
        save("_id", "n3", "type", "appNotify", "userId", "u1", "channelTimestamp", 3);
        save("_id", "other", "type", "appNotify", "userId", "u2", "channelTimestamp", 9);
        call(COUCHBASE, "initializeAppNotifyLiveQueryForUser", "u1");
        await(120_000, () -> events.size() >= 1);
        // The query starts after all four entries exist. The first event is u1's entry with the
        // highest channelTimestamp, 5, not u2's entry with 9.
        assertEquals("n5", ((Map<?, ?>) events.get(0)).get("_id"));
    }

    @Test
    public void imagesAreSavedAndReadAsAttachmentsAndAMissingDocumentIsAQueryError() {
        save("_id", "u1", "type", "user");
        byte[] image = {1, 2, 3};
        // The image is stored as an attachment on u1, and the read below asks for it by the name
        // profileImage.
        assertEquals("success", call(COUCHBASE, "saveImageToDocument", map("id", "u1", "image", image)).kind);
        // The bytes are compared as boxed lists because assertEquals on two arrays would compare
        // their identity, not their content.
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 3), toList((byte[]) call(COUCHBASE, "getAttachmentByDocumentId", map("id", "u1", "attachmentId", "profileImage")).value));
        // Reading from a document that does not exist fails with QUERY_ERROR instead of returning
        // null.
        assertEquals("QUERY_ERROR", call(COUCHBASE, "getAttachmentByDocumentId", map("id", "nobody", "attachmentId", "profileImage")).code);
    }

    /**
     * Boxes each byte in order, so the list's equals compares content.
     */
    private static List<Byte> toList(byte[] bytes) {
        List<Byte> list = new java.util.ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    @Test
    public void deletingADocument() {
        save("_id", "u1", "type", "user");
        // Deleting reports true, and the deleted document then reads as null.
        assertEquals(true, call(COUCHBASE, "deleteDocumentWithId", "u1").value);
        assertNull(call(COUCHBASE, "getDocumentWithId", "u1").value);
    }

    @Test
    public void logoutDeletesTheDatabase() {
        // Replication is started against a local address with a session cookie. The test checks
        // only the database file on disk, not whether replication connects.
        call(COUCHBASE, "startReplication", map("couchbaseUrl", "http://127.0.0.1:9/pushdata", "cookie_name", "SyncGatewaySession",
                "session_id", "s", "expires", 1900000000000L, "role", "user"));
        // The database lives in the app's files directory as pushdata.cblite2; logout must remove
        // it from disk.
        File database = new File(app.getFilesDir(), "pushdata.cblite2");
        assertTrue(database.exists());
        assertEquals("success", call(COUCHBASE, "logout", null).kind);
        assertFalse(database.exists());
    }

    @Test
    public void aFailedSetWritesAPushLog() throws Exception {
        // A real-time set of eight packets that contain no reps.
        call(BLUETOOTH, "startSet", setInformation(true));
        notify(connect("7", 88), repPackets(0, 8));
        // endSet flags this set as failed.
        assertEquals(true, ((Map<?, ?>) call(ALGORITHM, "endSet", map("pbFilePath", "Back Squat")).value).get("hasErrorHappened"));
        List<Object> logs = new java.util.ArrayList<>();
        // The whole database is read directly, bypassing the channel, so every document the
        // failure wrote is counted.
        database().createAllDocumentsQuery().run()
                .forEach(row -> logs.add(row.getDocument().getProperties()));
        // Exactly one document is written: a log whose incidentType is completeRealTimeSet and
        // whose owner is user-1.
        assertEquals(1, logs.size());
        assertEquals("completeRealTimeSet", ((Map<?, ?>) logs.get(0)).get("incidentType"));
        assertEquals("user-1", ((Map<?, ?>) logs.get(0)).get("owner"));
    }
}
