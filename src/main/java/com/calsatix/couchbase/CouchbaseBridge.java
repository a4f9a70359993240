/*
 * Singleton bridge between Flutter platform channels and the shared Couchbase wrapper. One method
 * channel maps each incoming call name to a handler that delegates to mCouchbase and answers
 * through MethodChannel.Result, turning caught exceptions into error replies. Five event channels
 * share this object as their stream handler; onListen stores each sink by the string argument
 * Flutter listens with, and the package-level on* callbacks post events to those sinks on the main
 * looper. initSharedCouchbaseBridge must run before getSharedCouchbaseBridge returns anything, and
 * setupMethodChannels must run before any call or listener can arrive.
 */
package com.calsatix.couchbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouchbaseBridge implements EventChannel.StreamHandler{
    /**
     * Method names Flutter sends on the method channel; each string must match the Dart side
     * exactly, because setup switches on them.
     */
    private static final String GET_DOCUMENT_WITH_ID = "getDocumentWithId";
    private static final String GET_ATTACHMENT_BY_DOCUMENT_ID = "getAttachmentByDocumentId";
    private static final String DELETE_DOCUMENT_WITH_ID = "deleteDocumentWithId";
    private static final String SAVE_COUCHBASE_DOC = "saveCouchbaseDocument";
    private static final String SAVE_USER_IMAGE = "saveImageToDocument";
    private static final String GET_EXERCISE_LIST_FROM_COUCHBASE = "getExerciseListFromCouchbase";
    private static final String GET_ALL_WARM_UP_EXERCISES = "getAllWarmUpExercises";
    private static final String GET_ALL_COOL_DOWN_EXERCISES = "getAllCoolDownExercises";
    private static final String GET_ALL_SPEED_EXERCISES = "getAllSpeedExercises";
    private static final String INIT_COUCHBASE = "initCouchbase";
    private static final String START_REPLICATION = "startReplication";
    private static final String LOGOUT = "logout";
    /**
     * Key in the replication argument maps under which the server URL is read; the same map is
     * then passed whole to Couchbase as the configuration.
     */
    private static final String COUCHBASE_URL_ARGUMENT = "couchbaseUrl";
    private static final String GET_USER_MEASUREMENTS = "getUserMeasurements";
    private static final String GET_TEST_RESULTS = "getTestResults";
    private static final String GET_ALL_TEAMS = "getAllTeams";
    private static final String GET_APP_NOTIFY_LIVE_QUERY_FOR_USER = "initializeAppNotifyLiveQueryForUser";
    private static final String GET_ALL_TESTS = "getAllTests";
    private static final String RESTART_PULL_REPLICATOR = "restartPullReplicator";
    private static final String GET_SCHEDULED_SESSIONS_OVER_DATE_RANGE = "getScheduledSessionsOverDateRange";
    private static final String GET_STARTED_SESSIONS_OVER_DATE_RANGE = "getStartedSessionsOverDateRange";
    private static final String GET_COMPLETED_SESSIONS_OVER_DATE_RANGE = "getCompletedSessionsOverDateRange";
    private static final String GET_ALL_TEST_STARTED_MODELS = "getAllTestStartedModels";
    private static final String INITIALIZE_USER_AND_TEAM_LIVE_QUERY = "initializeUserAndTeamLiveQuery";
    private static final String STOP_USER_OR_TEAM_LIVE_QUERY = "stopInitializeUserOrTeamLiveQuery";
    private static final String GET_SESSION_MODELS_OVER_DATE_RANGE = "getSessionModelsOverDateRange";
    private static final String GET_APP_LIBRARY_SESSIONS = "getAppLibrarySessions";

    /**
     * Bound to the main looper, so every event sink call posted through it runs on the platform
     * main thread, where Flutter expects channel messages to be sent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared Couchbase instance obtained once in the constructor; every handler delegates to it.
     */
    private Couchbase mCouchbase;
    private static final String COUCHBASE_BRIDGE_TAG = CouchbaseBridge.class.getSimpleName();

    /// EventChannel for notifying Flutter of Couchbase updates
    private EventChannel.EventSink pullReplicationEventSink;
    /**
     * Each sink is set in onListen and stays null until Flutter listens with the matching
     * argument; the on* senders skip a null sink.
     */
    private EventChannel.EventSink pullReplicationNumDocsEventSink;
    private EventChannel.EventSink pushReplicationEventSink;
    /**
     * Name of the method channel, and also the prefix of every event channel name built below.
     */
    private static final String COUCHBASE_INTERFACE_CHANNEL = "calsatix.com/couchbaseInterface/";
    private EventChannel.EventSink appNotifyEventSink;
    private static final String APP_NOTIFY_UPDATED_CHANNEL = COUCHBASE_INTERFACE_CHANNEL + "appNotifyUpdatedChannel";
    private static final String PULL_REPLICATION_STATUS_CHANGED_CHANNEL = COUCHBASE_INTERFACE_CHANNEL + "onReplicationStatusChanged";
    private static final String PUSH_REPLICATION_STATUS_CHANGED_CHANNEL = COUCHBASE_INTERFACE_CHANNEL + "onPushReplicationStatusChanged";
    /**
     * Listen arguments recognised by onListen. The two replication status ones and the num-docs
     * one equal their channel suffixes, while the app-notify and user-or-team ones differ from
     * theirs.
     */
    private static final String ON_PULL_REPLICATION_STATUS_CHANGED = "onReplicationStatusChanged";
    private static final String ON_PULL_REPLICATION_NUM_DOCS_CHANGED = "onReplicationNumDocsChanged";
    private static final String PULL_REPLICATION_NUM_DOCS_CHANGED_CHANNEL = COUCHBASE_INTERFACE_CHANNEL + ON_PULL_REPLICATION_NUM_DOCS_CHANGED;
    private static final String ON_PUSH_REPLICATION_STATUS_CHANGED = "onPushReplicationStatusChanged";
    private static final String ON_APP_NOTIFY_UPDATED = "onAppNotifyUpdated";

    private EventChannel.EventSink userOrTeamUpdatedEventSink;
    private static final String USER_OR_TEAM_UPDATED_CHANNEL = COUCHBASE_INTERFACE_CHANNEL + "userOrTeamUpdatedChannel";
    private static final String ON_USER_OR_TEAM_UPDATED = "onUserOrTeamUpdated";

    //Singleton setup
    private static CouchbaseBridge mCouchbaseBridge = null;

    /**
     * Creates the bridge on the first call only; later calls return that same instance and ignore
     * the context passed.
     */
    public static CouchbaseBridge initSharedCouchbaseBridge(Context context) {
        if (mCouchbaseBridge == null) {
            mCouchbaseBridge = new CouchbaseBridge(context);
        }
        return mCouchbaseBridge;
    }

    /**
     * Returns null until initSharedCouchbaseBridge has run.
     */
    static CouchbaseBridge getSharedCouchbaseBridge(){
        return mCouchbaseBridge;
    }

    /**
     * Private, so instances come only from initSharedCouchbaseBridge; the Couchbase instance is
     * obtained through Couchbase.initSharedCouchbaseInstance with the same context.
     */
    private CouchbaseBridge(Context context) {
        mCouchbase = Couchbase.initSharedCouchbaseInstance(context);
    }

    /**
     * All five event channels route here, so the sink is chosen by the listen argument, not by the
     * channel the listen came on. The argument must be a String; an unrecognised one is only
     * logged and leaves every sink unchanged. A later listen with the same argument replaces the
     * stored sink.
     */
    @Override
    public void onListen(Object args, EventChannel.EventSink events) {
        String listener = (String) args;

        switch (listener){
            case ON_PULL_REPLICATION_NUM_DOCS_CHANGED:
                pullReplicationNumDocsEventSink = events;
                break;
            case ON_APP_NOTIFY_UPDATED:
                appNotifyEventSink = events;
                break;
            case ON_USER_OR_TEAM_UPDATED:
                userOrTeamUpdatedEventSink=events;
                break;
            case ON_PULL_REPLICATION_STATUS_CHANGED:
                pullReplicationEventSink = events;
                break;
            case ON_PUSH_REPLICATION_STATUS_CHANGED:
                pushReplicationEventSink = events;
                break;
            default:
                Log.e(COUCHBASE_BRIDGE_TAG, "No such listener");
                break;
        }
    }

    /**
     * Nothing is cleared on cancel, so a stored sink is kept after its stream is cancelled.
     */
    @Override
    public void onCancel(Object args) {

    }

    //SETUP PLATFORM CHANNELS
    public void setupMethodChannels(BinaryMessenger binaryMessenger) {
        // The method channel is registered first, then the five event channels, each with this
        // object as handler. An exception at any step is logged at info level, and the
        // registrations after it are skipped.
        try {
            MethodChannel methodChannel = new MethodChannel(binaryMessenger, COUCHBASE_INTERFACE_CHANNEL);
            setup(methodChannel);

            EventChannel eventChannel = new EventChannel(binaryMessenger, PULL_REPLICATION_STATUS_CHANGED_CHANNEL);
            eventChannel.setStreamHandler(this);
            EventChannel pushEventChannel = new EventChannel(binaryMessenger, PUSH_REPLICATION_STATUS_CHANGED_CHANNEL);
            pushEventChannel.setStreamHandler(this);
            EventChannel appNotifyEventChannel = new EventChannel(binaryMessenger, APP_NOTIFY_UPDATED_CHANNEL);
            appNotifyEventChannel.setStreamHandler(this);
            EventChannel userOrTeamEventChannel = new EventChannel(binaryMessenger, USER_OR_TEAM_UPDATED_CHANNEL);
            userOrTeamEventChannel.setStreamHandler(this);

            EventChannel pullReplicationNumDocsChangedEventChannel = new EventChannel(binaryMessenger, PULL_REPLICATION_NUM_DOCS_CHANGED_CHANNEL);
            pullReplicationNumDocsChangedEventChannel.setStreamHandler(this);

        } catch (Exception ex) {
            Log.i(COUCHBASE_BRIDGE_TAG, ex.toString());
        }
    }

    /**
     * Each recognised name dispatches and returns; a name that falls through the switch is logged
     * at error level and answered with notImplemented.
     */
    private void setup(MethodChannel platformChannel) {
        platformChannel.setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case INIT_COUCHBASE:
                            handleInitCouchbase(result);
                            return;
                        case START_REPLICATION:
                            handleStartReplication(call, result);
                            return;
                        case GET_DOCUMENT_WITH_ID:
                            handleGetDocumentWithId(call.arguments, result);
                            return;
                        case GET_ATTACHMENT_BY_DOCUMENT_ID:
                            handleGetAttachmentWithDocumentId(call, result);
                            return;
                        case DELETE_DOCUMENT_WITH_ID:
                            handleDeleteDocumentWithId(call.arguments, result);
                            return;
                        case GET_EXERCISE_LIST_FROM_COUCHBASE:
                            getExerciseListFromCouchbase(result);
                            return;
                        case GET_ALL_WARM_UP_EXERCISES:
                            handleGetAllWarmUpExercises(result);
                            return;
                        case GET_ALL_COOL_DOWN_EXERCISES:
                            handleGetAllCoolDownExercises(result);
                            return;
                        case GET_ALL_SPEED_EXERCISES:
                            handleGetAllSpeedExercises(result);
                            return;
                        case SAVE_COUCHBASE_DOC:
                            handleSaveCouchbaseDocument(result, call);
                            return;
                        case SAVE_USER_IMAGE:
                            // Here and in the similar cases below, the arguments are cast to a map
                            // before the handler's try block, so a non-map argument is not turned
                            // into that handler's error reply.
                            handleSaveUserImage((HashMap) call.arguments, result);
                            return;
                        case LOGOUT:
                            handleLogout(result);
                            return;
                        case GET_USER_MEASUREMENTS:
                            handleGetUserMeasurements((HashMap)call.arguments, result);
                            return;
                        case GET_ALL_TESTS:
                            handleGetAllTests(result);
                            return;
                        case GET_TEST_RESULTS:
                            handleGetTestResults(call, result);
                            return;
                        case GET_ALL_TEAMS:
                            handleGetAllTeams(result);
                            return;
                        case GET_APP_NOTIFY_LIVE_QUERY_FOR_USER:
                            // The argument is taken as the user id string itself.
                            handleGetAppNotifyLiveQueryForUser(result, (String) call.arguments);
                            return;
                        case RESTART_PULL_REPLICATOR:
                            handleRestartReplicators((Map)call.arguments, result);
                            return;
                        case GET_SCHEDULED_SESSIONS_OVER_DATE_RANGE:
                            handleGetScheduledSessionsOverDateRange((HashMap) call.arguments, result);
                            return;
                        case GET_STARTED_SESSIONS_OVER_DATE_RANGE:
                            handleGetStartedSessionsOverDateRange((HashMap) call.arguments, result);
                            return;
                        case INITIALIZE_USER_AND_TEAM_LIVE_QUERY:
                            handleInitializeUserAndTeamLiveQuery((HashMap) call.arguments, result);
                            return;
                        case STOP_USER_OR_TEAM_LIVE_QUERY:
                            handleStopUserOrTeamLiveQuery(result);
                            return;
                        case GET_SESSION_MODELS_OVER_DATE_RANGE:
                            handleGetSessionModelsOverDateRange((HashMap) call.arguments, result);
                            return;
                        case GET_ALL_TEST_STARTED_MODELS:
                            handleGetAllTestStartedModels(call, result);
                            return;
                        case GET_APP_LIBRARY_SESSIONS:
                            handleGetAppLibrarySessions(result);
                            return;

                    }
                    Log.e(COUCHBASE_BRIDGE_TAG, call.method);
                    result.notImplemented();
                }
        );
    }

    /**
     * Delegates to stopInitializeUserOrTeamLiveQuery and answers null as soon as it returns;
     * nothing is caught here.
     */
    private void handleStopUserOrTeamLiveQuery(MethodChannel.Result result) {mCouchbase.stopInitializeUserOrTeamLiveQuery(); result.success(null);}

    /**
     * The result is handed to saveCouchbaseDocument along with the call, so the reply comes from
     * there; this handler sends none itself.
     */
    private void handleSaveCouchbaseDocument(MethodChannel.Result result, MethodCall call) {
        mCouchbase.saveCouchbaseDocument((HashMap) call.arguments, result, call);
    }

    /**
     * Answers null on success; a CouchbaseLiteException becomes a COUCHBASE_ERROR reply carrying
     * its localized message.
     */
    private void handleSaveUserImage(HashMap<String, Object> arguments, MethodChannel.Result result) {
        try {
            mCouchbase.saveImageToDocument(arguments);
            result.success(null);
        } catch (CouchbaseLiteException e) {
            result.error("COUCHBASE_ERROR", "Failed to save image", e.getLocalizedMessage());
        }
    }

    /**
     * No try block: the id is cast from the raw argument, and whatever getDocumentWithId returns
     * is sent as the success value.
     */
    private void handleGetDocumentWithId(Object arguments, MethodChannel.Result result) {
        String id = (String) arguments;
        Map<String, Object> document = mCouchbase.getDocumentWithId(id);
        result.success(document);
    }

    /**
     * Sends the list from getAllExercisesWithImages unchanged; no exception is caught.
     */
    private void getExerciseListFromCouchbase(MethodChannel.Result result) {
        List<Map<String, Object>> allExercisesWithImages = mCouchbase.getAllExercisesWithImages();
        result.success(allExercisesWithImages);
    }

    /**
     * Like the other list handlers, the list is sent as returned, and a CouchbaseLiteException
     * becomes a COUCHBASE_ERROR reply with the exception's localized message as details.
     */
    private void handleGetAllWarmUpExercises(MethodChannel.Result result) {
        try {
            List<Map<String, Object>> allWarmUpExercises = mCouchbase.getAllWarmUpExercises();
            result.success(allWarmUpExercises);
        } catch (CouchbaseLiteException e) {
            result.error("COUCHBASE_ERROR", "Failed to get warm up exercises", e.getLocalizedMessage());
        }
    }

    private void handleGetAllCoolDownExercises(MethodChannel.Result result) {
        try {
            List<Map<String, Object>> allCoolDownExercises = mCouchbase.getAllCoolDownExercises();
            result.success(allCoolDownExercises);
        } catch (CouchbaseLiteException e) {
            result.error("COUCHBASE_ERROR", "Failed to get cool down exercises", e.getLocalizedMessage());
        }
    }

    private void handleGetAllSpeedExercises(MethodChannel.Result result) {
        try {
            List<Map<String, Object>> allSpeedExercises = mCouchbase.getAllSpeedExercises();
            result.success(allSpeedExercises);
        } catch (CouchbaseLiteException e) {
            result.error("COUCHBASE_ERROR", "Failed to get speed exercises", e.getLocalizedMessage());
        }
    }

    /**
     * Passes the whole argument map through and answers null as soon as the call returns.
     */
    private void handleInitializeUserAndTeamLiveQuery(HashMap<String, Object> arguments, MethodChannel.Result result) {
        mCouchbase.initializeUserAndTeamLiveQuery(arguments);
        result.success(null);
    }

    /**
     * A malformed URL is logged and answered as an error.
     */
    private void handleRestartReplicators(Map<String, Object> replicatorConfiguration, MethodChannel.Result result){
        try {
            // The URL comes from the couchbaseUrl key of the same map that is passed as the
            // configuration. Exceptions other than MalformedURLException are not caught here.
            mCouchbase.restartReplicator((String) replicatorConfiguration.get(COUCHBASE_URL_ARGUMENT), replicatorConfiguration);
            result.success(null);
        }catch (MalformedURLException e){Log.e(COUCHBASE_BRIDGE_TAG, e.getLocalizedMessage());
            result.error("COUCHBASE_ERROR", "Failed to restart replication", e.getLocalizedMessage());}
    }

    /**
     * Passes the user id string on and answers null once the call returns; nothing is caught.
     */
    private void handleGetAppNotifyLiveQueryForUser(MethodChannel.Result result, String userId){
        mCouchbase.initializeAppNotifyLiveQueryForUser(userId);
        result.success(null);
    }

    private void handleGetAttachmentWithDocumentId(MethodCall call, MethodChannel.Result result) {
        try {
            // A non-map argument fails this cast inside the try and is answered as QUERY_ERROR. A
            // missing id or attachmentId key passes null on.
            Map<String, String> arguments = (Map<String, String>) call.arguments;
            String documentId = arguments.get("id");
            String attachmentId = arguments.get("attachmentId");

            // The attachment is sent as a byte array, which the standard message codec delivers to
            // Dart as a Uint8List.
            byte[] attachmentBytes = mCouchbase.getAttachmentByDocumentId(documentId, attachmentId);
            result.success(attachmentBytes);
        } catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get image attachment", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "LIST CONVERSION FAILED", ex.getLocalizedMessage());
        }
    }

    /**
     * Unlike most handlers, the error code here is a descriptive phrase and the details are
     * e.toString(), which includes the exception class name.
     */
    private void handleInitCouchbase(MethodChannel.Result result) {
        try {
            mCouchbase.initCouchbase();
            result.success(null);
        } catch (CouchbaseLiteException e) {
            result.error("FAILED TO SETUP DATABASE", "Error setting up database", e.toString());
        }
    }

    /**
     * Logout maps to deleting the database. A CouchbaseLiteException and any other exception get
     * the same error code, with different messages and details.
     */
    private void handleLogout(MethodChannel.Result result) {
        try {
            mCouchbase.deleteDatabase();
            result.success(null);
        } catch (CouchbaseLiteException e) {
            result.error("FAILED TO DELETE AND CLOSE DATABASE", "Error deleting and closing database", e.toString());
        }catch (Exception ex){
            result.error("FAILED TO DELETE AND CLOSE DATABASE", "AN UNKNOWN ERROR OCCURED WHEN TRYING TO DELETE THE DATABASE", ex.getLocalizedMessage());
        }
    }

    /**
     * Answers once the replicators are started; a malformed URL is logged and answered as an
     * error.
     */
    private void handleStartReplication(MethodCall call, MethodChannel.Result result) {

        try {

            // The cast sits inside the try, but only MalformedURLException is caught, so a non-map
            // argument or a non-String URL escapes this handler.
            Map<String, Object> configuration = (Map<String, Object>) call.arguments;
            mCouchbase.startReplication((String) configuration.get(COUCHBASE_URL_ARGUMENT), configuration);
            result.success(null);
        }catch (MalformedURLException e){Log.e(COUCHBASE_BRIDGE_TAG, e.getLocalizedMessage());
            result.error("COUCHBASE_ERROR", "Failed to start replication", e.getLocalizedMessage());}

    }

    /**
     * Sends whatever deleteDocumentWithId returns as the success value.
     */
    private void handleDeleteDocumentWithId(Object arguments, MethodChannel.Result result) {
        try {
            String id = (String) arguments;
            result.success(mCouchbase.deleteDocumentWithId(id));
        } catch (CouchbaseLiteException e) {
            result.error("COUCHBASE_ERROR", "Failed to remove document with id", e.getLocalizedMessage());
        }
    }

    /**
     * Passes the argument map through; Couchbase failures become COUCHBASE_ERROR and any other
     * exception becomes QUERY_ERROR.
     */
    private void handleGetUserMeasurements(HashMap<String, Object> arguments, MethodChannel.Result result){
        try {
            result.success(mCouchbase.getUserMeasurements(arguments));
        }catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get user measurements", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "An exception occurred", ex.getLocalizedMessage());
        }
    }

    /**
     * The scheduled and started session handlers differ only in the query they call and their
     * error message; the map arrives already cast by setup.
     */
    private void handleGetScheduledSessionsOverDateRange(HashMap<String, Object> arguments, MethodChannel.Result result) {
        try{
            List<Map<String, Object>> sessions = mCouchbase.getScheduledSessionsOverDateRange(arguments);
            result.success(sessions);
        }catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get scheduled sessions", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "An exception occurred", ex.getLocalizedMessage());
        }
    }

    private void handleGetStartedSessionsOverDateRange(HashMap<String, Object> arguments, MethodChannel.Result result) {
        try{
            List<Map<String, Object>> sessions = mCouchbase.getStartedSessionsOverDateRange(arguments);
            result.success(sessions);
        }catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get started sessions", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "An exception occurred", ex.getLocalizedMessage());
        }
    }
    /**
     * This call is served by getCompletedSessionsOverDateRange, which the error message also
     * names.
     */
    private void handleGetSessionModelsOverDateRange(HashMap<String, Object> arguments, MethodChannel.Result result) {
        try{
            List<Map<String, Object>> models = mCouchbase.getCompletedSessionsOverDateRange(arguments);
            result.success(models);
        }catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get completed sessions over date range", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "An exception occurred", ex.getLocalizedMessage());
        }
    }

    /**
     * Only the general Exception clause exists, so Couchbase failures are also reported as
     * QUERY_ERROR.
     */
    private void handleGetAllTests(MethodChannel.Result result){
        try {
            List<Map<String, Object>> tests = mCouchbase.getTests();
            result.success(tests);
        }catch (Exception ex){
            result.error("QUERY_ERROR", "Couldn't get all tests", ex.getLocalizedMessage());
        }
    }

    /**
     * Here and in handleGetAllTestStartedModels, the cast runs inside the try, so a non-map
     * argument is answered as QUERY_ERROR rather than escaping.
     */
    private void handleGetTestResults(MethodCall call,  MethodChannel.Result result){
        try {
            Map<String, Object> arguments = (Map<String, Object>) call.arguments;
            List<Map<String, Object>> testResults = mCouchbase.getTestResults(arguments);
            result.success(testResults);
        } catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get test result", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "LIST CONVERSION FAILED", ex.getLocalizedMessage());
        }
    }

    private void handleGetAllTestStartedModels(MethodCall call, MethodChannel.Result result){
        try {
            Map<String, Object> arguments = (Map<String, Object>) call.arguments;
            List<Map<String, Object>> testStartedModels = mCouchbase.getTestStartedModels(arguments);
            result.success(testStartedModels);
        } catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get test started models", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "LIST CONVERSION FAILED", ex.getLocalizedMessage());
        }
    }

    private void handleGetAllTeams(MethodChannel.Result result){
        try {
            List<Map<String, Object>> teams = mCouchbase.getAllTeams();
            result.success(teams);
        } catch (CouchbaseLiteException e){
            result.error("COUCHBASE_ERROR", "Failed to get teams", e.getLocalizedMessage());
        }catch (Exception ex){
            result.error("QUERY_ERROR", "LIST CONVERSION FAILED", ex.getLocalizedMessage());
        }
    }

    private void handleGetAppLibrarySessions(MethodChannel.Result result) {
        try {
            List<Map<String, Object>> sessions = mCouchbase.getAppLibrarySessions();
            result.success(sessions);
        } catch (CouchbaseLiteException e) {
            result.error("COUCHBASE_ERROR", "Failed to get app library sessions", e.getLocalizedMessage());
        } catch (Exception ex) {
            result.error("QUERY_ERROR", "LIST CONVERSION FAILED", ex.getLocalizedMessage());
        }
    }

    /**
     * Wraps the status code as the only key of a map with a null value, so Flutter reads the
     * status from the map's key. The null check runs inside the posted task, when the sink field
     * is read on the main looper.
     */
    void onPullReplicationStatusChange(int status){
        handler.post(()->
        {
            HashMap<Object, Object> map = new HashMap<>();
            map.put(status, null);
            // As for every sink here, events sent before Flutter listens are dropped.
            if (pullReplicationEventSink != null) pullReplicationEventSink.success(map);
        });

    }

    /**
     * Here and in the senders below, the sink is checked before posting, and the lambda reads the
     * field again when it runs on the main looper.
     */
    void onPushReplicationStatusChange(int errorCode){
        if (pushReplicationEventSink != null) handler.post(()-> pushReplicationEventSink.success(errorCode));
    }

    void onAppNotifyUpdated(Map<String, Object> arguments){
        if (appNotifyEventSink != null) handler.post(()->appNotifyEventSink.success(arguments));
    }

    void onUserOrTeamUpdated( Map<String, Object> arguments){if (userOrTeamUpdatedEventSink != null) handler.post(()->userOrTeamUpdatedEventSink.success(arguments));}

    /**
     * numDocs is sent as a plain int, not wrapped in a map as the pull status is.
     */
    void onNumDocsReplicatedChange(int numDocs){
        if (pullReplicationNumDocsEventSink != null){
            handler.post(()->pullReplicationNumDocsEventSink.success(numDocs));
        }
    }

    /**
     * Converts a replication state to the integer sent to Flutter. For example,
     * REPLICATION_COMPLETE gives 6, and null gives -1, a value no state uses.
     */
    static int statusResponseFactory(CouchbaseEnums.ReplicationState status){
        return status != null ? status.getIntValue() : -1;
    }
}
