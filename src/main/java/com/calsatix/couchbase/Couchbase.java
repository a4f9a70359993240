/*
 * Keeps one process-wide Couchbase Lite database and serves it to the Flutter side. It opens the
 * database, defines its map views, runs continuous pull and push replication, answers read queries
 * and saves documents. The singleton is built by initSharedCouchbaseInstance, and initCouchbase
 * must then open the database and register the views before any query, save or replication call,
 * because all of them go through mDatabase. Replication status changes and live-query results are
 * passed back through CouchbaseBridge's shared instance. Saves resolve revision conflicts by
 * deleting the losing revisions and report failures to Firebase Analytics, and deleteDatabase
 * tears the state down, leaving mDatabase null.
 */
package com.calsatix.couchbase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.javascript.JavaScriptReplicationFilterCompiler;
import com.couchbase.lite.javascript.JavaScriptViewCompiler;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.IOUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calsatix.models.PushLogModel;
import com.calsatix.networking.NetworkingConstants;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.IteratorUtils;

public class Couchbase {
    private static final String DATABASE_NAME = "pushdata";
    /**
     * Pull completion is reported only once the local document count is above this value; see
     * notifyFlutterPullReplicationStatusIsChanged.
     */
    private static final int MINIMUM_EXPECTED_DOCS = 350;

    /**
     * Used only to log conflict-resolution failures from saveCouchbaseDocument.
     */
    private final FirebaseAnalytics firebaseAnalytics;

    private Database mDatabase;
    private Manager mManager;
    /**
     * Kept so deleteDatabase can stop them; each is replaced whenever a new replication in the
     * same direction is created.
     */
    private Replication mPullReplicator;
    private Replication mPushReplicator;
    /**
     * Live query over the user and team documents, kept so stopInitializeUserOrTeamLiveQuery can
     * stop it; it stays null until initializeUserAndTeamLiveQuery runs.
     */
    private LiveQuery mQuery = null;
    /**
     * Set once by initSharedCouchbaseInstance and shared by every caller afterwards.
     */
    private static Couchbase couchbase;
    private final String COUCHBASE_TAG = Couchbase.class.getSimpleName();
    //VIEWS
    private static final String ALL_EXERCISES_VIEW_NAME = "all-exercises";
    private static final String WARM_UP_EXERCISES_VIEW_NAME = "warmUpExercises";
    private static final String COOL_DOWN_EXERCISES_VIEW_NAME = "coolDownExercises";
    private static final String SPEED_EXERCISES_VIEW_NAME = "speedExercises";
    private static final String USER_MEASUREMENT_VIEW = "userMeasurement";
    private static final String ALL_TESTS_VIEW_NAME = "allTests";
    private static final String TEST_RESULTS_VIEW = "testResults";
    private static final String TEST_STARTED_VIEW = "testStartedView";
    private static final String ALL_TEAMS_VIEW = "getAllTeams";
    private static final String APP_NOTIFY_VIEW = "appNotifyByUserId";
    private static final String SCHEDULED_SESSIONS_OVER_DATE_RANGE_VIEW = "scheduledSessions";
    private static final String STARTED_SESSIONS_OVER_DATE_RANGE_VIEW = "startedSessions";
    private static final String COMPLETED_SESSIONS_WITH_END_DATE_VIEW = "completedSessionsWithEndDateView";
    private static final String SESSIONS_WITH_END_DATE_VIEW = "completedSessionsWithEndDateView";
    private static final String NEW_USER_TEAM_AND_DOC_VIEW = "newUserOrTeamDocView";
    private static final String APP_LIBRARY_SESSIONS_VIEW = "appLibrarySessionsView";

    /**
     * If the Manager cannot be created, the IOException is only logged and mManager stays null, so
     * a later initCouchbase would fail with a NullPointerException.
     */
    private Couchbase(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        try {
            mManager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
        } catch (IOException e) {
            Log.e(COUCHBASE_TAG, "IO Error when creating the Database Manager for Couchbase:\n" + e.toString());
        }
    }

    /**
     * Only the first call builds the instance; later calls return that same object and ignore the
     * context they pass.
     */
    public static Couchbase initSharedCouchbaseInstance(Context context) {

        if (couchbase == null) {
            couchbase = new Couchbase(context);
        }

        return couchbase;
    }

    /**
     * Returns null until initSharedCouchbaseInstance has run at least once.
     */
    public static Couchbase getSharedCouchbaseInstance() {
        return couchbase;
    }

    /**
     * Opens the "pushdata" database, creating it if it does not exist. The JavaScript view and
     * filter compilers are registered globally before createViews, so views and replication
     * filters written in JavaScript can be compiled.
     */
    public void initCouchbase() throws CouchbaseLiteException {
        mDatabase = mManager.getDatabase(DATABASE_NAME);
        View.setCompiler(new JavaScriptViewCompiler());
        Database.setFilterCompiler(new JavaScriptReplicationFilterCompiler());
        createViews();
    }

    public void createAndStartPullReplicator(String url, Map<String, Object> arguments) throws MalformedURLException {
        // Any pull replication already running on this database is stopped first, so only the new
        // continuous pull remains after each call.
        List<Replication> replications = mDatabase.getAllReplications();
        //Stop Pull Replications if they exist previously
        for (Replication repl : replications) {
            if (repl.isPull()) {
                repl.stop();
            }
        }
        URL remoteBase = new URL(url);
        mPullReplicator = mDatabase.createPullReplication(remoteBase);
        // The listener runs on every status change and reads the mPullReplicator field, which by
        // then holds the replicator created just above.
        mPullReplicator.addChangeListener(event -> {
            notifyFlutterPullReplicationStatusIsChanged(mPullReplicator);
        });
        startReplication(mPullReplicator, arguments);
    }

    public void createAndStartPushReplicator(String url, Map<String, Object> arguments)
            throws MalformedURLException {
        // Same steps as the pull method, but here every push replication (isPull false) is stopped
        // before the new one is created.
        List<Replication> replications = mDatabase.getAllReplications();

        for (Replication repl : replications) {
            if (!repl.isPull()) {
                repl.stop();
            }
        }
        URL remoteBase = new URL(url);
        mPushReplicator = mDatabase.createPushReplication(remoteBase);
        mPushReplicator.addChangeListener(event -> {
            notifyFlutterPushReplicationStatusIsChanged(mPushReplicator);
        });
        startReplication(mPushReplicator, arguments);
    }

    /**
     * Tells Flutter the state is INITIALIZED before either replicator exists, then starts the pull
     * before the push, both against the same URL and session arguments. A malformed url throws
     * from the pull step, before any push is created.
     */
    public void startReplication(String url, Map<String, Object> arguments) throws MalformedURLException {
        CouchbaseBridge.getSharedCouchbaseBridge().onPullReplicationStatusChange(
                CouchbaseBridge.statusResponseFactory(CouchbaseEnums.ReplicationState.INITIALIZED)
        );
        createAndStartPullReplicator(url, arguments);
        createAndStartPushReplicator(url, arguments);
    }

    /**
     * Each builder sets its map only when none is set yet, so calling this again on the same
     * database leaves existing maps in place.
     */
    private void createViews() {
        createAllExercisesView();
        createWarmUpExercisesView();
        createCoolDownExercisesView();
        createSpeedExercisesView();
        createUserMeasurementView();
        createTestsView();
        createTestResultsView();
        createTeamView();
        createAppNotifyView();
        createScheduledSessionsView();
        createStartedSessionsView();
        createNewUsersTeamAndDocByIdView();
        createCompletedSessionsWithEndDateView();
        createTestStartedView();
        createAppLibrarySessionsView();
    }

    /**
     * Authenticates with the session cookie taken from arguments. The expiry value goes through
     * String.valueOf and then Long.parseLong, so it can arrive as a Long, an Integer or a numeric
     * String: the Integer 3600 becomes 3600L. A non-numeric value throws NumberFormatException.
     */
    private void startReplication(Replication replicator, Map<String, Object> arguments) {
        replicator.setCookie((String) arguments.get(NetworkingConstants.COOKIE_NAME), (String) arguments.get(NetworkingConstants.SESSION_ID),
                NetworkingConstants.PATH, Long.parseLong(String.valueOf(arguments.get(NetworkingConstants.EXPIRES))), false, true);

        // The channel filter applies only to pulls. arguments must contain the role, because
        // toString on a missing role throws. Channels are set only when the list is non-null and
        // the role is not "user" in any letter case; otherwise no channel filter is set.
        if (replicator.isPull()) {
            ArrayList<String> channels = (ArrayList<String>) arguments.get("replicationChannels");
            boolean isUser = arguments.get(NetworkingConstants.ROLE).toString().equalsIgnoreCase("user");
            if (channels != null && !isUser) {
                replicator.setChannels(channels);
            }
        }
        // Continuous mode keeps the replicator running and picking up new changes until it is
        // stopped, instead of ending after one pass.
        replicator.setContinuous(true);
        replicator.start();
    }

    /**
     * setDocumentType restricts the map to documents whose "type" is "exercise". The map is
     * registered only once per View object, and its version string must change whenever the map
     * logic changes, so that the library rebuilds the stored index.
     */
    private void createAllExercisesView() {
        final View exercisesView = mDatabase.getView(ALL_EXERCISES_VIEW_NAME);
        exercisesView.setDocumentType("exercise");

        if (exercisesView.getMap() == null) {
            exercisesView.setMap((document, emitter) -> {

                //map exercises minus deleted exercises
                if (document.get("deleted") == null ||
                        document.get("deleted").equals(false)) {
                    emitter.emit(document.get("_id"), document);
                }
            }, "1.0.1");
        }
    }

    /**
     * Same pattern for "warmUpExercise" documents: each row is keyed by _id and carries the whole
     * document as its value.
     */
    private void createWarmUpExercisesView() {
        final View warmUpExerciseView = mDatabase.getView(WARM_UP_EXERCISES_VIEW_NAME);
        warmUpExerciseView.setDocumentType("warmUpExercise");

        if (warmUpExerciseView.getMap() == null) {
            warmUpExerciseView.setMap((document, emitter) -> {
                emitter.emit(document.get("_id"), document);
            }, "1.0.0");
        }
    }

    private void createCoolDownExercisesView() {
        final View coolDownExerciseView = mDatabase.getView(COOL_DOWN_EXERCISES_VIEW_NAME);
        coolDownExerciseView.setDocumentType("coolDownExercise");

        if (coolDownExerciseView.getMap() == null) {
            coolDownExerciseView.setMap((document, emitter) -> emitter.emit(document.get("_id"), document), "1.0.0");
        }
    }

    private void createSpeedExercisesView() {
        final View speedExerciseView = mDatabase.getView(SPEED_EXERCISES_VIEW_NAME);
        speedExerciseView.setDocumentType("speedExercise");

        if (speedExerciseView.getMap() == null) {
            speedExerciseView.setMap((document, emitter) -> emitter.emit(document.get("_id"), document), "1.0.0");
        }
    }

    /**
     * Rows are keyed by "name", so results come back sorted by test name. The type check inside
     * the map repeats the filter that setDocumentType already applies.
     */
    private void createTestsView() {
        final View testsView = mDatabase.getView(ALL_TESTS_VIEW_NAME);
        testsView.setDocumentType("test");

        if (testsView.getMap() == null) {
            testsView.setMap((document, emitter) -> {
                if (document.get("type").equals("test")) {
                    emitter.emit(document.get("name"), document);
                }
            }, "1");
        }
    }

    private void createAppLibrarySessionsView() {
        final View appLibrarySessionsView = mDatabase.getView(APP_LIBRARY_SESSIONS_VIEW);
        appLibrarySessionsView.setDocumentType("appLibrarySession");

        if (appLibrarySessionsView.getMap() == null) {
            appLibrarySessionsView.setMap((document, emitter) -> emitter.emit(document.get("_id"), document), "1.0.0");
        }
    }

    /**
     * Emits the key [userId, createdAt] with a null value, so rows sort by user and then by
     * creation time; readers load each document from its row.
     */
    private void createUserMeasurementView() {
        final View userMeasurementView = mDatabase.getView(USER_MEASUREMENT_VIEW);
        userMeasurementView.setDocumentType("userMeasurement");

        if (userMeasurementView.getMap() == null) {
            userMeasurementView.setMap((document, emitter) -> {
                emitter.emit(Arrays.asList(document.get("userId"),
                        document.get("createdAt")),
                        null);
            }, "1");
        }
    }

    /**
     * Keys are [userId, oneRmTestId]; getTestResults range-queries them for one user and test.
     */
    private void createTestResultsView() {
        final View testResultsView = mDatabase.getView(TEST_RESULTS_VIEW);
        testResultsView.setDocumentType("testResult");

        if (testResultsView.getMap() == null) {
            testResultsView.setMap((document, emitter) -> {
                emitter.emit(Arrays.asList(document.get("userId"),
                        document.get("oneRmTestId")),
                        null);
            }, "1");
        }
    }

    /**
     * Keys are [userId, oneRmTestId, startedAt], which getTestStartedModels reads in descending
     * order.
     */
    private void createTestStartedView() {
        final View testStartedView = mDatabase.getView(TEST_STARTED_VIEW);
        testStartedView.setDocumentType("testStarted");

        if (testStartedView.getMap() == null) {
            testStartedView.setMap((document, emitter) -> {
                emitter.emit(
                        Arrays.asList(
                                document.get("userId"),
                                document.get("oneRmTestId"),
                                document.get("startedAt")
                        ),
                        null
                );
            }, "0.5");
        }
    }

    /**
     * The key is the one-element list [_id]; getAllTeams reads every row without a key range.
     */
    private void createTeamView() {
        final View teamsView = mDatabase.getView(ALL_TEAMS_VIEW);
        teamsView.setDocumentType("team");

        if (teamsView.getMap() == null) {
            teamsView.setMap((document, emitter) -> emitter.emit(Arrays.asList(document.get("_id")), null), "1");
        }
    }

    /**
     * Keys are [userId, channelTimestamp], so initializeAppNotifyLiveQueryForUser can walk one
     * user's entries from the highest timestamp down.
     */
    private void createAppNotifyView() {
        final View notifyView = mDatabase.getView(APP_NOTIFY_VIEW);
        notifyView.setDocumentType("appNotify");

        if (notifyView.getMap() == null) {
            notifyView.setMap((document, emitter) -> {
                emitter.emit(
                        Arrays.asList(
                                document.get("userId"),
                                document.get("channelTimestamp")
                        ),
                        null);
            }, "1.2");
        }
    }

    /**
     * Keys are [userId, startDateTime], so the date-range methods can bound both the user and the
     * time in a single key range.
     */
    private void createScheduledSessionsView() {
        final View scheduledSessionsView = mDatabase.getView(SCHEDULED_SESSIONS_OVER_DATE_RANGE_VIEW);
        scheduledSessionsView.setDocumentType("scheduledSession");

        if (scheduledSessionsView.getMap() == null) {
            scheduledSessionsView.setMap((document, emitter) -> {
                emitter.emit(Arrays.asList(document.get("userId"), document.get("startDateTime")), null);
            }, "1.0");
        }
    }

    /**
     * Same key shape as the scheduled-sessions view, but built from "startedSession" documents.
     */
    private void createStartedSessionsView() {
        final View startedSessionsView = mDatabase.getView(STARTED_SESSIONS_OVER_DATE_RANGE_VIEW);
        startedSessionsView.setDocumentType("startedSession");

        if (startedSessionsView.getMap() == null) {
            startedSessionsView.setMap((document, emitter) -> {
                emitter.emit(Arrays.asList(document.get("userId"), document.get("startDateTime")), null);
            }, "1.0");
        }
    }

    /**
     * Indexes "session" documents by [userId, endDateTime]; getCompletedSessionsOverDateRange
     * queries this view.
     */
    private void createCompletedSessionsWithEndDateView() {
        final View completedSessionsView = mDatabase.getView(COMPLETED_SESSIONS_WITH_END_DATE_VIEW);
        completedSessionsView.setDocumentType("session");

        if (completedSessionsView.getMap() == null) {
            completedSessionsView.setMap((document, emitter) -> {
                emitter.emit(Arrays.asList(document.get("userId"), document.get("endDateTime")), null);
            }, "1.0");
        }
    }

    /**
     * No document type is set, so the map itself filters on "type" and keeps only "user" and
     * "team" documents. It keys them by _id so they can be looked up by an explicit list of ids.
     */
    private void createNewUsersTeamAndDocByIdView() {
        final View newUsersOrTeamDocView = mDatabase.getView(NEW_USER_TEAM_AND_DOC_VIEW);

        if (newUsersOrTeamDocView.getMap() == null) {
            newUsersOrTeamDocView.setMap((document, emitter) -> {
                String type = (String) document.get("type");
                if (type != null && (type.equals("user") || type.equals("team"))) {
                    emitter.emit(document.get("_id"), document);
                }
            }, "1.14");
        }
    }

    /**
     * mQuery is overwritten here, so only the most recent query of this kind can be stopped
     * through stopInitializeUserOrTeamLiveQuery.
     */
    void initializeUserAndTeamLiveQuery(HashMap<String, Object> arguments) {
        mQuery = mDatabase.getView(NEW_USER_TEAM_AND_DOC_VIEW).createQuery().toLiveQuery();
        String userId = (String) arguments.get("userId");
        String teamId = (String) arguments.get("teamId");

        //Create array of doc keys -> docs we care about re-rendering the ui based on -> when the user changes something
        ArrayList<Object> docKeys = new ArrayList<>();
        docKeys.add(userId);
        docKeys.add(teamId);

        // setKeys limits the rows to exactly these two ids, giving at most one row per document
        // that exists.
        mQuery.setKeys(docKeys);
        mQuery.addChangeListener(event -> {
            // Forwards only when both the user and the team rows are present (a count of 2); a
            // result with one row or none is not sent. getLiveQueryEventAsJson passes on only the
            // first row's properties.
            if (event.getRows().getCount() > 1) {
                Map<String, Object> liveQueryEvent = getLiveQueryEventAsJson(event);
                CouchbaseBridge.getSharedCouchbaseBridge().onUserOrTeamUpdated(liveQueryEvent);
            }
        });

        // After start, the live query re-runs in the background whenever the view's index changes
        // and fires the listener with the new rows.
        mQuery.start();
    }

    /**
     * Does nothing if the query was never created; after stopping, mQuery keeps its reference.
     */
    void stopInitializeUserOrTeamLiveQuery() {
        if (mQuery != null) {
            mQuery.stop();
        }
    }

    /**
     * Returns the response code when the error is a RemoteRequestResponseException; a server reply
     * of 401, for example, gives 401. Any other Throwable fails the cast, which is caught, and the
     * method returns -1.
     */
    private int getErrorCodeFromCouchbase(Throwable e) {
        int error = -1;
        try {
            RemoteRequestResponseException remoteRequestResponseException = (RemoteRequestResponseException) e;
            error = remoteRequestResponseException.getCode();
        } catch (Exception ignored) {
        }

        return error;
    }

    /**
     * Push replication reports only errors; its state changes and progress are not forwarded.
     */
    private void notifyFlutterPushReplicationStatusIsChanged(Replication replication) {
        if (replication.getLastError() != null) {
            int errorCode = getErrorCodeFromCouchbase(replication.getLastError());
            CouchbaseBridge.getSharedCouchbaseBridge().onPushReplicationStatusChange(errorCode);
        }
    }

    private void notifyFlutterPullReplicationStatusIsChanged(Replication replication) {
        // Branch order matters. An error wins over OFFLINE, OFFLINE wins over completion, and
        // progress counts are sent only when none of those apply.
        // A stop can be reported after logout has deleted the database, which is then null.
        boolean isInProgress = replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;

        if (replication.getLastError() != null) {
            int errorCode = getErrorCodeFromCouchbase(replication.getLastError());
            // A code of -1 means the error was not a remote response, so the bridge factory's
            // value for a null state is sent in its place.
            if (errorCode == -1) errorCode = CouchbaseBridge.statusResponseFactory(null);
            CouchbaseBridge.getSharedCouchbaseBridge().onPullReplicationStatusChange(errorCode);
        } else if (replication.getStatus() == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
            CouchbaseBridge.getSharedCouchbaseBridge().onPullReplicationStatusChange(
                    CouchbaseBridge.statusResponseFactory(CouchbaseEnums.ReplicationState.REPLICATION_OFFLINE)
            );
        } else if (!isInProgress && mDatabase != null && mDatabase.getDocumentCount() > MINIMUM_EXPECTED_DOCS) {
            CouchbaseBridge.getSharedCouchbaseBridge().onPullReplicationStatusChange(
                            CouchbaseBridge.statusResponseFactory(CouchbaseEnums.ReplicationState.REPLICATION_COMPLETE)
            );
        } else if (replication.getCompletedChangesCount() > 0) {
            // The completed-changes count is cumulative for this replicator, so each event sends
            // the running total, not a delta.
            CouchbaseBridge.getSharedCouchbaseBridge().onNumDocsReplicatedChange(replication.getCompletedChangesCount());
        }
    }

    /**
     * The null check guards only the Document object; the map returned for an id with nothing
     * stored may itself be null.
     */
    public Map<String, Object> getDocumentWithId(String id) {
        Document document = mDatabase.getDocument(id);

        return (document != null) ?  document.getProperties() : null;
    }

    /**
     * The document must already have a saved revision; an attachment name that does not exist
     * yields null bytes rather than an exception.
     */
    byte[] getAttachmentByDocumentId(String documentId, String imageName) throws CouchbaseLiteException, IOException {
        Document document = mDatabase.getDocument(documentId);
        return getAttachmentByDocument(document, imageName);
    }

    private byte[] getAttachmentByDocument(Document document, String imageName) throws CouchbaseLiteException, IOException {
        SavedRevision revision = document.getCurrentRevision();
        Attachment attachment = revision.getAttachment(imageName);
        return convertCouchbaseImageAttachmentToByteArray(attachment);
    }

    public boolean deleteDocumentWithId(String id) throws CouchbaseLiteException {
        Document document = mDatabase.getDocument(id);

        // Returns the library's result for the delete, which adds a deletion revision that push
        // replication will send on.
        return document.delete();
    }

    private List<QueryRow> queryAllExercises() throws CouchbaseLiteException {
        View allExercises = mDatabase.getView(ALL_EXERCISES_VIEW_NAME);
        Query query = allExercises.createQuery();
        // The enumerator is copied into a List so the helper methods can iterate it.
        QueryEnumerator qr = query.run();

        return IteratorUtils.toList(qr);
    }

    private List<QueryRow> queryAllUserMeasurements() throws CouchbaseLiteException {
        View userMeasurementsView = mDatabase.getView(USER_MEASUREMENT_VIEW);
        Query query = userMeasurementsView.createQuery();
        QueryEnumerator qr = query.run();

        return IteratorUtils.toList(qr);
    }

    /**
     * Returns null when the query fails and a list, possibly empty, otherwise, so callers must
     * tell the two apart.
     */
    public ArrayList<Map<String, Object>> getAllExercisesWithoutImages() {
        ArrayList<Map<String, Object>> exercises = new ArrayList<>();
        try {
            exercises = getAllExercisesWithoutImagesHelper(queryAllExercises());
        } catch (CouchbaseLiteException ex) {
            Log.e(COUCHBASE_TAG, "There was an error querying your exercises:\n" + ex.toString());
            exercises = null;
        }

        return exercises;
    }

    public ArrayList<Map<String, Object>> getAllExercisesWithImages() {
        ArrayList<Map<String, Object>> exercises = new ArrayList<>();
        try {
            // The image helper can also return null on its own, when reading an attachment fails.
            exercises = getDocumentsWithImagesAsByteArray(queryAllExercises());
        } catch (CouchbaseLiteException ex) {
            Log.e(COUCHBASE_TAG, "There was an error querying your exercises\n" + ex.toString());
            exercises = null;
        }

        return exercises;
    }

    /**
     * Unlike the exercise methods, query errors here are thrown to the caller. Each row's document
     * is loaded to get its properties, because the view's rows carry no useful values for this
     * list.
     */
    public ArrayList<Map<String, Object>> getAllWarmUpExercises() throws CouchbaseLiteException {
        View allWarmUpExercises = mDatabase.getView(WARM_UP_EXERCISES_VIEW_NAME);
        Query query = allWarmUpExercises.createQuery();
        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> warmUpExercises = new ArrayList<>();

        qr.forEach(row -> {
            warmUpExercises.add(row.getDocument().getProperties());
        });

        return warmUpExercises;
    }

    public ArrayList<Map<String, Object>> getAllCoolDownExercises() throws CouchbaseLiteException {
        View allCoolDownExercises = mDatabase.getView(COOL_DOWN_EXERCISES_VIEW_NAME);
        Query query = allCoolDownExercises.createQuery();
        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> coolDownExercises = new ArrayList<>();

        qr.forEach(row -> {
            coolDownExercises.add(row.getDocument().getProperties());
        });

        return coolDownExercises;
    }

    public ArrayList<Map<String, Object>> getAllSpeedExercises() throws CouchbaseLiteException {
        View speedExercises = mDatabase.getView(SPEED_EXERCISES_VIEW_NAME);
        Query query = speedExercises.createQuery();
        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> speedExerciseList = new ArrayList<>();

        qr.forEach(row -> {
            speedExerciseList.add(row.getDocument().getProperties());
        });

        return speedExerciseList;
    }

    /**
     * Keys are compared element by element, so the inclusive range from [userId, startDate] to
     * [userId, endDate] returns only this user's sessions whose endDateTime falls between the two
     * dates, in ascending order. For user u1, ["u1", d] is included only when startDate ≤ d ≤
     * endDate.
     */
    public ArrayList<Map<String, Object>> getCompletedSessionsOverDateRange(Map<String, Object> arguments) throws CouchbaseLiteException {
        View sessionsView = mDatabase.getView(COMPLETED_SESSIONS_WITH_END_DATE_VIEW);
        Query query = sessionsView.createQuery();
        ArrayList<Object> startKey = new ArrayList<>();
        startKey.add(arguments.get("userId"));
        startKey.add(arguments.get("startDate"));
        query.setStartKey(startKey);

        ArrayList<Object> endKey = new ArrayList<>();
        endKey.add(arguments.get("userId"));
        endKey.add(arguments.get("endDate"));
        query.setEndKey(endKey);

        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> sessionsList = new ArrayList<>();

        qr.forEach(row -> {
            sessionsList.add(row.getDocument().getProperties());
        });

        return sessionsList;
    }

    /**
     * Reads every row of the teams view, with no key range or limit.
     */
    public ArrayList<Map<String, Object>> getAllTeams() throws CouchbaseLiteException {
        View teamsView = mDatabase.getView(ALL_TEAMS_VIEW);
        Query query = teamsView.createQuery();
        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> teamsList = new ArrayList<>();

        qr.forEach(row -> {
            teamsList.add(row.getDocument().getProperties());
        });

        return teamsList;
    }

    /**
     * Test documents go through the image helper, so each map carries a "displayImage" taken from
     * its "image" attachment. The whole result is null if any attachment read fails.
     */
    public List<Map<String, Object>> getTests() throws CouchbaseLiteException {
        return getDocumentsWithImagesAsByteArray(IteratorUtils.toList(
                mDatabase.getView(ALL_TESTS_VIEW_NAME)
                        .createQuery()
                        .run()));

    }

    public ArrayList<Map<String, Object>> getAppLibrarySessions() throws CouchbaseLiteException {
        View sessionsView = mDatabase.getView(APP_LIBRARY_SESSIONS_VIEW);
        Query query = sessionsView.createQuery();
        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> appLibrarySessionList = new ArrayList<>();

        qr.forEach(row -> {
            appLibrarySessionList.add(row.getDocument().getProperties());
        });

        return appLibrarySessionList;
    }

    /**
     * Copies each row document's properties; no attachments are read.
     */
    protected ArrayList<Map<String, Object>> getAllExercisesWithoutImagesHelper(List<QueryRow> allExercises) {
        final ArrayList<Map<String, Object>> exercisesList = new ArrayList<>();
        allExercises.forEach(row -> {
            exercisesList.add(row.getDocument().getProperties());
        });
        return exercisesList;
    }

    /**
     * The start key [userId] sorts before every [userId, createdAt] because it is a shorter
     * prefix. The end key puts an empty map second, and in view collation an object sorts after
     * strings, numbers and arrays. So the range ["u1"] to ["u1", {}] covers every measurement of
     * u1 and no rows of other users.
     */
    public ArrayList<Map<String, Object>> getUserMeasurements(Map<String, Object> arguments) throws CouchbaseLiteException {
        String userId = (String) arguments.get("userId");
        View userMeasurementsView = mDatabase.getView(USER_MEASUREMENT_VIEW);
        Query query = userMeasurementsView.createQuery();
        ArrayList<Object> startKey = new ArrayList<>();

        startKey.add(arguments.get("userId"));
        query.setStartKey(startKey);

        ArrayList<Object> endKey = new ArrayList<>();
        endKey.add(userId);
        endKey.add(new HashMap<String, Object>());
        query.setEndKey(endKey);
        QueryEnumerator qr = query.run();
        final ArrayList<Map<String, Object>> userMeasurements = new ArrayList<>();

        qr.forEach(row -> {
            userMeasurements.add(row.getDocument().getProperties());
        });

        return userMeasurements;
    }

    /**
     * Descending from [userId, Float.MAX_VALUE] down to [userId, 0] with a limit of 1 gives the
     * single entry with the highest numeric channelTimestamp for that user. A timestamp outside 0
     * to Float.MAX_VALUE falls outside the range. The query is held only by this local variable
     * and its listener, so nothing in this class stops it.
     */
    void initializeAppNotifyLiveQueryForUser(String userId) {

        LiveQuery queryAppNotifyByUserId = mDatabase.getView(APP_NOTIFY_VIEW).createQuery().toLiveQuery();

        queryAppNotifyByUserId.setStartKey(Arrays.asList(userId, Float.MAX_VALUE));
        queryAppNotifyByUserId.setEndKey(Arrays.asList(userId, 0));
        queryAppNotifyByUserId.setDescending(true);
        queryAppNotifyByUserId.setLimit(1);
        queryAppNotifyByUserId.start();

        // Every change event forwards the properties of the first row, or an empty map when there
        // are no rows.
        queryAppNotifyByUserId.addChangeListener(event -> {
            Map<String, Object> liveQueryEvent = getLiveQueryEventAsJson(event);
            CouchbaseBridge.getSharedCouchbaseBridge().onAppNotifyUpdated(liveQueryEvent);
        });
    }

    private Map<String, Object> getLiveQueryEventAsJson(LiveQuery.ChangeEvent event) {
        Map<String, Object> liveQueryEvent;
        QueryEnumerator queryRows = event.getRows();
        // Only row 0 is read; any further rows are ignored.
        if (queryRows.hasNext()) {
            QueryRow row = queryRows.getRow(0);

            liveQueryEvent = row.getDocument().getProperties();
        } else {
            liveQueryEvent = Collections.emptyMap();
        }

        return liveQueryEvent;
    }

    /**
     * Goes through startReplication, whose create methods first stop the existing replications in
     * each direction, so a restart replaces the replicators instead of adding more.
     */
    void restartReplicator(String url, Map<String, Object> arguments) throws MalformedURLException {
        startReplication(url, arguments);
    }

    public ArrayList<Map<String, Object>> getScheduledSessionsOverDateRange(Map<String, Object> arguments) throws CouchbaseLiteException {
        View sessionsView = mDatabase.getView(SCHEDULED_SESSIONS_OVER_DATE_RANGE_VIEW);
        Query query = sessionsView.createQuery();
        ArrayList<Object> startKey = new ArrayList<>();
        startKey.add(arguments.get("userId"));
        startKey.add(arguments.get("startDate"));
        query.setStartKey(startKey);

        ArrayList<Object> endKey = new ArrayList<>();
        endKey.add(arguments.get("userId"));
        endKey.add(arguments.get("endDate"));
        query.setEndKey(endKey);

        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> sessionsList = new ArrayList<>();

        qr.forEach(row -> {
            sessionsList.add(row.getDocument().getProperties());
        });

        return sessionsList;
    }

    public ArrayList<Map<String, Object>> getStartedSessionsOverDateRange(Map<String, Object> arguments) throws CouchbaseLiteException {
        View sessionsView = mDatabase.getView(STARTED_SESSIONS_OVER_DATE_RANGE_VIEW);
        Query query = sessionsView.createQuery();
        ArrayList<Object> startKey = new ArrayList<>();
        startKey.add(arguments.get("userId"));
        startKey.add(arguments.get("startDate"));
        query.setStartKey(startKey);

        ArrayList<Object> endKey = new ArrayList<>();
        endKey.add(arguments.get("userId"));
        endKey.add(arguments.get("endDate"));
        query.setEndKey(endKey);

        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> sessionsList = new ArrayList<>();

        qr.forEach(row -> {
            sessionsList.add(row.getDocument().getProperties());
        });

        return sessionsList;
    }

    /**
     * A null id creates a document with a generated id; otherwise getDocument returns the stored
     * document or a new unsaved one. The whole property map is replaced with dartObject rather
     * than merged into it.
     */
    public void saveCouchbaseDocument(HashMap<String, Object> dartObject, MethodChannel.Result result, MethodCall call) {

        try {
            String id = (String) dartObject.get("_id");
            final Document doc;
            if (id == null) {
                doc = mDatabase.createDocument();
            } else {
                doc = mDatabase.getDocument(id);
            }

            // update re-runs this block if a conflicting save happens in between, and it returns
            // the revision that was finally saved.
            SavedRevision revision = doc.update(newRevision -> {
                newRevision.setProperties(dartObject);
                // handleConflicts runs inside every update attempt, before the new revision is
                // saved, so it works on the leaf revisions as they stand at that moment.
                handleConflicts(dartObject, id);
                return true;
            });

            // result is null when the call comes from sendPushLog, so success is then silent.
            if (result != null) {
                result.success(revision.getId());
            }
        } catch (CouchbaseLiteException e) {
            String errorMessage = e.toString();
            Log.e(COUCHBASE_TAG, "An Exception occurred when trying to save your couchbase document\n" + errorMessage);
            // Result.error takes code, message and details, in that order; here they are a fixed
            // text, the method name and the exception text.
            if (result != null && call != null) {
                result.error(
                        "An Exception occurred when trying to save your couchbase document",
                        call.method,
                        errorMessage
                );
            }
        }
    }

    /**
     * Expects arguments to hold "id" and "image" bytes. It stores them as the "profileImage"
     * attachment with a JPEG content type, replacing any earlier attachment of that name.
     */
    public void saveImageToDocument(HashMap<String, Object> arguments) throws CouchbaseLiteException {
        String id = (String) arguments.get("id");
        byte[] bytes = (byte[]) arguments.get("image");
        Document doc = mDatabase.getDocument(id);
        doc.update(newRevision -> {
            newRevision.setAttachment("profileImage", "image/jpg",
                    new ByteArrayInputStream(bytes));
            return true;
        });
    }

    /**
     * Acts only when there are more than one leaf revision; getConflictingRevisions includes the
     * current winner, so a size above 1 means a real conflict. Each losing leaf gets a deletion
     * revision inside one transaction. If the winner is missing from the list, or any save fails,
     * run returns false, and runInTransaction then rolls back every deletion made so far.
     */
    private void handleConflicts(HashMap<String, Object> dartObject, String id) {
        final Document doc = mDatabase.getDocument(id);
        if (doc == null) return;
        try {
            final List<SavedRevision> conflicts = doc.getConflictingRevisions();
            if (conflicts.size() > 1) {
                mDatabase.runInTransaction(new TransactionalTask() {
                    @Override
                    public boolean run() {
                        boolean success = true;
                        try {
                            boolean existingWinnerDoc = false;
                            SavedRevision winner = doc.getCurrentRevision();
                            UnsavedRevision loser;
                            for (SavedRevision rev : conflicts) {
                                // A child revision is created for every leaf, the winner included,
                                // but only the losers' children are saved.
                                loser = rev.createRevision();
                                if (rev.getId().equals(winner.getId())) {
                                    //We found the existing winner doc after conflict
                                    existingWinnerDoc = true;
                                } else {
                                    // mark as deleted
                                    loser.setIsDeletion(true);
                                    // save(true) allows the save to extend a branch that is not
                                    // the current revision, which every losing leaf is.
                                    loser.save(true);
                                }
                            }
                            // With conflicts [A, B] and winner A, B is deleted and the transaction
                            // commits. If the winner were some C not in the list, the deletions
                            // would be rolled back and the failure reported.
                            if (!existingWinnerDoc) {
                                success = false;
                                String msg = "Resolving doc conflicts failed because current rev not in conflicts array";
                                Log.e(COUCHBASE_TAG, msg);
                                sendConflictErrorAnalyticsEvent(dartObject, id, msg);
                            }
                        } catch (CouchbaseLiteException e) {
                            success = false;
                            Log.e(COUCHBASE_TAG, "Error handling doc conflicts: " + e.toString());
                            sendConflictErrorAnalyticsEvent(dartObject, id, "Error handling doc conflicts: " + e.toString());
                        }
                        return success;
                    }
                });
            }
        } catch (CouchbaseLiteException e) {
            // A failure to read the conflicts is logged and reported, but the surrounding save
            // still goes ahead.
            Log.e(COUCHBASE_TAG, "Error handling doc conflicts: " + e.toString());
            sendConflictErrorAnalyticsEvent(dartObject, id, "Error handling doc conflicts: " + e.toString());
        }
    }

    /**
     * userId and docType are added to the event only when the saved map holds String values for
     * "userId" and "type".
     */
    public void sendConflictErrorAnalyticsEvent(HashMap<String, Object> dartObject, String id, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("errorMessage", errorMessage);
        if (dartObject != null) {
            Object userId = dartObject.get("userId");
            if (userId instanceof String) {
                bundle.putString("userId", (String) userId);
            }
            Object type = dartObject.get("type");
            if (type instanceof String) {
                bundle.putString("docType", (String) type);
            }
        }
        this.firebaseAnalytics.logEvent("Handle_Conflict_Error", bundle);
    }

    /**
     * Each document's properties are copied into a new HashMap, so adding "displayImage" does not
     * change the document's own properties map. A missing "image" attachment gives a null
     * displayImage, but any read failure discards the whole list and returns null.
     */
    protected ArrayList<Map<String, Object>> getDocumentsWithImagesAsByteArray(List<QueryRow> queryResults) {
        ArrayList<Map<String, Object>> toReturn;
        try {
            ArrayList<Map<String, Object>> exercisesWithImages = new ArrayList<>();
            for (QueryRow row : queryResults) {
                Document document = row.getDocument();
                HashMap<String, Object> exerciseHashMap = new HashMap<>(document.getProperties());
                byte[] image = getAttachmentByDocument(document, "image");
                exerciseHashMap.put("displayImage", image);

                exercisesWithImages.add(exerciseHashMap);
            }
            toReturn = exercisesWithImages;

        } catch (CouchbaseLiteException cblex) {
            Log.e(COUCHBASE_TAG, "There was an error when querying for exercises\n" + cblex.toString());
            toReturn = null;
        } catch (IOException ioex) {
            Log.e(COUCHBASE_TAG, "IO Exception when converting your images:\n" + ioex.toString());
            toReturn = null;
        }

        return toReturn;
    }

    /**
     * Emitted keys have two elements, and a longer key with the same prefix sorts after them, so
     * the end key [userId, testId, {}] still includes the exact key [userId, testId]. For example
     * ["u1", "t1"] is returned, while ["u1", "t2"] falls outside the range.
     */
    public ArrayList<Map<String, Object>> getTestResults(Map<String, Object> arguments) throws CouchbaseLiteException {
        View testResultView = mDatabase.getView(TEST_RESULTS_VIEW);
        Query query = testResultView.createQuery();

        ArrayList<Object> startKey = new ArrayList<>();
        startKey.add(arguments.get("userId"));
        startKey.add(arguments.get("testId"));
        query.setStartKey(startKey);

        ArrayList<Object> endKey = new ArrayList<>();
        endKey.add(arguments.get("userId"));
        endKey.add(arguments.get("testId"));
        endKey.add(new HashMap<String, Object>());
        query.setEndKey(endKey);

        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> testResultsList = new ArrayList<>();

        qr.forEach(row -> {
            testResultsList.add(row.getDocument().getProperties());
        });

        return testResultsList;
    }

    public ArrayList<Map<String, Object>> getTestStartedModels(Map<String, Object> arguments) throws CouchbaseLiteException {
        View testStartedView = mDatabase.getView(TEST_STARTED_VIEW);

        Query query = testStartedView.createQuery();
        // BEFORE brings the index up to date before the query runs, so documents saved just
        // beforehand appear in the result.
        query.setIndexUpdateMode(Query.IndexUpdateMode.BEFORE);
        List<Object> startKey = Arrays.asList(arguments.get("userId"), arguments.get("testId"), '3');
        query.setStartKey(startKey);
        List<Object> endKey = Arrays.asList(arguments.get("userId"), arguments.get("testId"), '1');
        query.setEndKey(endKey);
        // In descending order the start key must be the upper bound and the end key the lower one,
        // and rows come back from the highest key to the lowest.
        query.setDescending(true);
        QueryEnumerator qr = query.run();
        ArrayList<Map<String, Object>> testStartedList = new ArrayList<>();

        qr.forEach(row -> {
            testStartedList.add(row.getDocument().getProperties());
        });
        return testStartedList;
    }

    /**
     * Both replicators must have been created, because stop is called on each without a null
     * check. They are stopped before the delete so neither keeps working against a deleted
     * database. Afterwards mDatabase is null, which the pull status handler checks; most other
     * methods need initCouchbase to run again.
     */
    void deleteDatabase() throws CouchbaseLiteException {
        mPullReplicator.stop();
        mPushReplicator.stop();
        mDatabase.delete();
        mDatabase.close();
        mDatabase = null;
    }

    /**
     * A null attachment yields null bytes; otherwise the content stream is cast to
     * ByteArrayInputStream and read in full.
     */
    private byte[] convertCouchbaseImageAttachmentToByteArray(Attachment attachment) throws CouchbaseLiteException, IOException {
        byte[] bytes;
        if (attachment != null) {
            bytes = IOUtils.toByteArray((ByteArrayInputStream) attachment.getContent());
        } else {
            bytes = null;
        }

        return bytes;
    }

    /**
     * Lets a subclass supply its own database, bypassing the one opened in initCouchbase.
     */
    protected void setmDatabase(Database mDatabase) {
        this.mDatabase = mDatabase;
    }

    /**
     * Lets a subclass supply its own Manager in place of the one built in the constructor.
     */
    protected void setmManager(Manager mManager) {
        this.mManager = mManager;
    }

    /**
     * The push log is saved like any document from Flutter, but with no result, so errors are only
     * logged. If its map has no "_id", a new document is created.
     */
    public void sendPushLog(PushLogModel pushLogModel) {
        HashMap<String, Object> atomicMap = pushLogModel.toMap();
        saveCouchbaseDocument(atomicMap, null, null);
    }
}
