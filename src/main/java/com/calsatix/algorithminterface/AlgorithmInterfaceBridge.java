/*
 * Exposes the shared AlgorithmInterface to a Flutter app through one method channel and one event
 * channel. setupMethodChannels builds both channels on a messenger. Each incoming call is routed
 * by method name in setup to a handle* method, which unpacks call.arguments, calls the shared
 * AlgorithmInterface instance (or one of its static methods) and answers through the Result. Rep
 * events go the other way: onListen stores the event sink, and onRepDetected posts each rep map to
 * it on the main thread. The bridge is a lazily created singleton, so
 * getSharedAlgorithmInterfaceBridge returns null until initSharedAlgorithmInterfaceBridge has run.
 */
package com.calsatix.algorithminterface;

import android.os.Handler;
import android.os.Looper;

import com.calsatix.helpers.Utils;
import com.calsatix.models.Recommendation;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implements StreamHandler so the rep-detected event channel can hand its sink to this object in
 * onListen.
 */
public class AlgorithmInterfaceBridge implements EventChannel.StreamHandler {

    /**
     * The Dart side must use these channel names exactly, including the trailing slash on the
     * method channel name.
     */
    private static final String ALGORITHM_INTERFACE_CHANNEL = "calsatix.com/algorithmInterface/";
    private static final String ALGORITHM_INTERFACE_REP_DETECTED = "calsatix.com/algorithmInterface/repDetected";

    /**
     * Matched against call.method in setup, so the Dart caller must send exactly these strings;
     * any other name gets notImplemented.
     */
    private static final String GET_POST_SET_RECOMMENDATIONS = "getPostSetRecommendations";
    private static final String GET_ON_TARGET_PERCENTAGE = "getOnTargetPercentage";
    private static final String GET_DERIVATIVE_ONE_RM = "getDerivativeOneRm";
    private static final String GET_DERIVATIVE_EXERCISE_PARENT = "getDerivativeExerciseParent";
    private static final String GET_SUPPORTED_GOALS_FOR_EXERCISE = "getSupportedGoalsForExercise";
    private static final String GET_EXERCISES = "getExercises";
    private static final String END_SET = "endSet";
    private static final String STOP_COLLECTING = "stopCollecting";
    private static final String RUN_TEST = "runTest";
    private static final String GET_ROUTINE = "getRoutine";
    private static final String PREDICT_ONE_RM = "predictOneRm";
    private static final String GET_TRACKABLE_EXERCISE_LIST = "getTrackableExerciseList";
    private static final String GET_IS_DEVICE_ORIENTATION_CORRECT = "getIsDeviceOrientationCorrect";
    private static final String GET_VELOCITY_LOSS_PERCENT = "getVelocityLossPercent";

    private static final String GET_REAL_TIME_EXERCISE_LIST = "getRealTimeExerciseList";
    private static final String GET_FREE_MOVEMENT_EXERCISE_LIST = "getFreeMovementExerciseList";
    private static final String GET_PUSHCORE_VERSION = "getPushCoreVersion";
    private static final String MANUAL_ENTRY_UPDATE = "manualEntryUpdate";
    private static final String GET_RECOMMENDATION = "getRecommendation";
    private static final String IS_PUSH_BAND_HEALTHY = "isPUSHBandHealthy";

    /**
     * Holds the one bridge instance; it stays null until initSharedAlgorithmInterfaceBridge
     * creates it.
     */
    private static AlgorithmInterfaceBridge mSharedAlgorithmInterfaceBridge = null;
    /**
     * Bound to the main looper, so rep events raised on another thread are delivered to the event
     * sink on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onListen and null until the Dart side starts listening; onRepDetected drops events
     * while it is null.
     */
    private EventChannel.EventSink repDetectedEventSink;

    private AlgorithmInterfaceBridge() {
    }

    /**
     * Creates the instance on the first call only; every later call returns that same instance.
     */
    public static AlgorithmInterfaceBridge initSharedAlgorithmInterfaceBridge() {

        if(mSharedAlgorithmInterfaceBridge == null) {
            mSharedAlgorithmInterfaceBridge = new AlgorithmInterfaceBridge();
        }

        return mSharedAlgorithmInterfaceBridge;
    }

    /**
     * Does not create the bridge, so it returns null if initSharedAlgorithmInterfaceBridge has not
     * been called.
     */
    public static AlgorithmInterfaceBridge getSharedAlgorithmInterfaceBridge() {

        return mSharedAlgorithmInterfaceBridge;
    }

    public void setupMethodChannels(BinaryMessenger messenger) {

        // Every method call on this channel is dispatched by setup; rep events use a separate
        // event channel with this object as its stream handler.
        MethodChannel algorithmInterfaceChannel = new MethodChannel(messenger, ALGORITHM_INTERFACE_CHANNEL);

        setup(algorithmInterfaceChannel);

        EventChannel algorithmInterfaceSummaryChannel = new EventChannel(messenger, ALGORITHM_INTERFACE_REP_DETECTED);
        algorithmInterfaceSummaryChannel.setStreamHandler(this);
    }

    private void setup(MethodChannel channel) {
        // Each case returns after its handler, so result.notImplemented below is reached only for
        // unknown method names. The casts of call.arguments follow the shape each handler expects
        // (map, string or list); if Dart sends another shape, the cast throws ClassCastException.
        channel.setMethodCallHandler((call, result) -> {

            switch (call.method) {
                case GET_REAL_TIME_EXERCISE_LIST:
                    this.handleGetRealTimeExerciseList(result);
                    return;
                case GET_FREE_MOVEMENT_EXERCISE_LIST:
                    this.handleGetFreeMovementExerciseList(result);
                    return;
                case MANUAL_ENTRY_UPDATE:
                    this.handleManualEntryUpdate((HashMap<String, Object>) call.arguments, result);
                    return;
                case GET_PUSHCORE_VERSION:
                    this.handleGetPushCoreVersion(result);
                    return;
                case GET_RECOMMENDATION:
                    this.handleGetRecommendation((HashMap<String, Object>) call.arguments, result);
                    return;
                case GET_EXERCISES:
                    this.handleGetExercises((Map<String, Object>) call.arguments, result);
                    return;
                case END_SET:
                    this.handleEndSet((Map<String, Object>) call.arguments, result);
                    return;
                case STOP_COLLECTING:
                    this.handleStopCollecting(result);
                    return;
                case RUN_TEST:
                    this.handleRunTest((Map<String, Object>) call.arguments, result);
                    return;
                case GET_ROUTINE:
                    this.handleGetRoutine((HashMap<String, Object>) call.arguments, result);
                    return;
                case PREDICT_ONE_RM:
                    this.handlePredictOneRm((HashMap<String, Object>) call.arguments, result);
                    return;
                case GET_IS_DEVICE_ORIENTATION_CORRECT:
                    this.handleGetIsDeviceOrientationCorrect((HashMap<String, Object>) call.arguments, result);
                    return;
                case GET_TRACKABLE_EXERCISE_LIST:
                    this.handleGetTrackableExerciseList(result);
                    return;

                case GET_ON_TARGET_PERCENTAGE:
                    this.handleGetOnTargetPercentage((HashMap<String, Object>) call.arguments, result);
                    return;

                case GET_POST_SET_RECOMMENDATIONS:
                    this.handleGetPostSetRecommendations(result);
                    return;

                case GET_DERIVATIVE_EXERCISE_PARENT:
                    this.handleGetDerivativeExerciseParent((String) call.arguments, result);
                    return;

                case GET_DERIVATIVE_ONE_RM:
                    this.handleGetDerivativeOneRm((HashMap<String, Object>) call.arguments, result);
                    return;

                case GET_SUPPORTED_GOALS_FOR_EXERCISE:
                    this.handleGetSupportedGoalsForExercise((String) call.arguments, result);
                    return;

                case GET_VELOCITY_LOSS_PERCENT:
                    this.handleGetVelocityLossPercent((ArrayList<Double>) call.arguments, result);
                    return;

                case IS_PUSH_BAND_HEALTHY:
                    this.handleIsPUSHBandHealthy((String) call.arguments, result);
                    return;
            }
            // Tells the Dart caller that no handler exists for this method name.
            result.notImplemented();
        });
    }

    private void handleGetVelocityLossPercent(ArrayList<Double> inReps, MethodChannel.Result result) {
        // The Dart list of rep velocities is turned into a primitive double array, which is the
        // form getVelocityLossPercent takes.
        double[] inRepVelocities = Utils.arrayListToArrayDouble(inReps);

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        double velocityLossPercent = algorithmInterface.getVelocityLossPercent(inRepVelocities);

        result.success(velocityLossPercent);
    }

    /**
     * The argument arrives as a bare string rather than a map, and the string reply is passed back
     * unchanged.
     */
    private void handleGetDerivativeExerciseParent(String pushCoreName, MethodChannel.Result result) {


        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();
        String response = algorithmInterface.getDerivativeExerciseParent(pushCoreName);

        result.success(response);
    }

    private void handleGetDerivativeOneRm(HashMap<String, Object> map, MethodChannel.Result result) {

        String exerciseName = (String)map.get("exerciseName");
        String parentExerciseName = (String)map.get("parentExerciseName");
        // This unboxing cast needs a non-null Double under "parentOneRm"; a missing value or a
        // boxed integer makes it throw.
        double parentOneRm = (double)map.get("parentOneRm");

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();
        double response = algorithmInterface.getDerivativeOneRm(exerciseName, parentExerciseName, parentOneRm);

        result.success(response);
    }

    /**
     * Takes no arguments; the Recommendation comes from the shared AlgorithmInterface and is sent
     * as the map its getHashMap returns.
     */
    private void handleGetPostSetRecommendations(MethodChannel.Result result) {


        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        Recommendation postSetRecommendationResultObject = algorithmInterface.getPostSetRecommendation();
        result.success(postSetRecommendationResultObject.getHashMap());

    }

    private void handleGetOnTargetPercentage(HashMap<String, Object> map, MethodChannel.Result result) {
        ArrayList<Double> inRepVelocitiesArrayList = (ArrayList<Double>)map.get("inRepVelocities");
        double upperTargetRange = (double)map.get("upperTargetRange");
        double lowerTargetRange = (double)map.get("lowerTargetRange");

        double[] inRepVelocities = Utils.arrayListToArrayDouble(inRepVelocitiesArrayList);

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        // The target range is passed as a centre and a half-width. For example, upper 0.8 and
        // lower 0.6 give a centre of 0.7 and a half-width of 0.1.
        double onTargetFrequency = algorithmInterface.getOnTargetPercentage(inRepVelocities, (upperTargetRange + lowerTargetRange) / 2, (upperTargetRange - lowerTargetRange) / 2);

        result.success(onTargetFrequency);
    }

    /**
     * The four map values are passed through unchanged, and the boolean answer is the whole reply.
     */
    private void handleGetIsDeviceOrientationCorrect(HashMap<String, Object> map, MethodChannel.Result result) {
        String timestamp = (String)map.get("timestamp");
        String exerciseId = (String)map.get("exerciseId");
        String email = (String)map.get("email");
        String pbFilePath = (String)map.get("pbFilePath");

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        boolean message = algorithmInterface.getIsDeviceOrientationCorrect(timestamp, exerciseId, email, pbFilePath);

        result.success(message);
    }

    private void handleStopCollecting(MethodChannel.Result result) {
        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();
        algorithmInterface.stopCollecting();
        // The reply carries no value; it only signals that stopCollecting has returned.
        result.success(null);
    }

    private void handleEndSet(Map<String, Object> map, MethodChannel.Result result) {
        // Only "pbFilePath" is read from the arguments, and the map returned by endSet is sent
        // back as is.
        String pbFilePath = (String)map.get("pbFilePath");
        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        Map<String, Object> response = algorithmInterface.endSet(pbFilePath);
        result.success(response);
    }

    /**
     * Any exception thrown while reading the arguments or running the test becomes an error reply,
     * with the exception message as its details.
     */
    private void handleRunTest(Map<String, Object> map, MethodChannel.Result result)
    {
        try
        {
            String testType = (String) map.get("testType");
            // String.valueOf accepts either a number or a string under "timeStamp"; a missing key
            // yields the text "null" rather than an exception.
            String timestamp = String.valueOf(map.get("timeStamp"));
            String userEmail = (String) map.get("userEmail");
            String exerciseId = (String) map.get("exerciseId");
            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            double response = algorithmInterface.runTest(userEmail, exerciseId, testType, timestamp);


            result.success(response);
        }
        catch(Exception e)
        {
            result.error("handleRunTest", "Error running Test", e.getMessage());
        }
        
    }

    private void handleGetExercises(Map<String, Object> map, MethodChannel.Result result) {


        String trainingGoalType = (String)map.get("trainingGoalType");
        String testType = (String)map.get("testType");

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();
        // The String array is wrapped as a List before it is sent back to Dart.
        String[] response = algorithmInterface.getExercises(trainingGoalType, testType);
        // Arrays.asList wraps the array without copying it.
        List<String> responseList = Arrays.asList(response);

        result.success(responseList);
    }

    private void handleGetTrackableExerciseList(MethodChannel.Result result) {

        // Called statically, so this handler does not use the shared AlgorithmInterface instance.
        String[] response = AlgorithmInterface.getTrackableExerciseList();
        List<String> responseList = Arrays.asList(response);
        result.success(responseList);
    }

    private void handleGetRoutine(HashMap<String, Object> map, MethodChannel.Result result) {
        // The map keys differ from the local names: "bodyMassKg" becomes weight and
        // "oneRmEstimate" becomes maxLift. Both values must arrive as non-null Doubles.
        double weight = (double)map.get("bodyMassKg");
        String gender = (String)map.get("gender");
        double maxLift = (double)map.get("oneRmEstimate");
        String pushCoreName = (String)map.get("pushCoreName");
        boolean isImperial = (boolean)map.get("isImperial");

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        double[] algorithmRoutines = algorithmInterface.getRoutine(weight, gender, maxLift, pushCoreName, isImperial);

        // Boxes the primitive array into a List<Double>, so Dart receives an ordinary list instead
        // of a typed numeric array.
        List<Double> routines = Arrays.stream( algorithmRoutines ).boxed().collect( Collectors.toList() );


        result.success(routines);
    }

    private void handlePredictOneRm(HashMap<String, Object> map, MethodChannel.Result result) {

        // Loads and velocities come as two parallel lists under "loadKgs" and "velocities" and are
        // converted to primitive arrays.
        ArrayList<Double>  loadsArrayList = (ArrayList<Double> )map.get("loadKgs");
        ArrayList<Double>  velocityArrayList = (ArrayList<Double> )map.get("velocities");
        double[] loadsDouble = Utils.arrayListToArrayDouble(loadsArrayList);
        double[] velocityDouble = Utils.arrayListToArrayDouble(velocityArrayList);
        String gender = (String)map.get("gender");
        // Body mass is read from the key "mass", not "bodyMassKg" as in getRoutine.
        double bodyMassKg =  (double)map.get("mass");
        String exerciseId = (String)map.get("exerciseId");

        AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

        // Velocities are passed before loads, the reverse of the order in which they were read
        // above.
        double oneRmEstimate = algorithmInterface.predictOneRm(velocityDouble,
                loadsDouble, gender, bodyMassKg, exerciseId);

        result.success(oneRmEstimate);
    }

    private void handleGetPushCoreVersion(MethodChannel.Result result) {

        // Failures are reported with the code ALGORITHM_INTERFACE_ERROR and the exception's
        // localized message as details.
        try {
            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            String response = algorithmInterface.getPushCoreVersion();

            result.success(response);

        } catch (Exception exception) {
            result.error("ALGORITHM_INTERFACE_ERROR", "Failed to retrieve PUSHcore Version:\n", exception.getLocalizedMessage());
        }
    }

    private void handleGetFreeMovementExerciseList(MethodChannel.Result result) {

        try {

            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            String[] responseList = algorithmInterface.getFreeMovementExerciseList();

            // Convert the String array to a String ArrayList
            ArrayList<String> responseArrayList = new ArrayList<String>();
            // If getFreeMovementExerciseList returns null, Collections.addAll throws and the catch
            // below sends the error reply instead.
            Collections.addAll(responseArrayList, responseList);

            result.success(responseArrayList);

        } catch (Exception exception) {

            result.error("ALGORITHM_INTERFACE_ERROR", "Failed to retrieve free movement exercise list:\n", exception.getLocalizedMessage());
        }
    }

    private void handleGetRealTimeExerciseList(MethodChannel.Result result) {

        try {
            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            // Follows the same pattern as the free-movement list: a null array or any exception
            // ends in the error reply.
            String[] responseList = algorithmInterface.getRealTimeExerciseList();

            // Convert the String array to a String ArrayList
            ArrayList<String> responseArrayList = new ArrayList<String>();
            Collections.addAll(responseArrayList, responseList);

            result.success(responseArrayList);

        } catch (Exception exception) {
            result.error("ALGORITHM_INTERFACE_ERROR", "Failed to retrieve exercise list:\n", exception.getLocalizedMessage());
        }
    }

    private void handleGetSupportedGoalsForExercise(String exerciseId, MethodChannel.Result result) {

        try {
            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            // The exercise id is the bare string argument from Dart, and an empty array gives an
            // empty list reply.
            String[] responseList = algorithmInterface.getSupportedGoalsForExercise(exerciseId);

            // Convert the String array to a String ArrayList
            ArrayList<String> responseArrayList = new ArrayList<String>();
            Collections.addAll(responseArrayList, responseList);

            result.success(responseArrayList);

        } catch (Exception exception) {
            result.error("ALGORITHM_INTERFACE_ERROR", "Failed to retrieve exercise list:\n", exception.getLocalizedMessage());
        }
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {

        // Replaces any earlier sink, so events go only to the most recent listener.
        this.repDetectedEventSink = eventSink;
    }

    @Override
    public void onCancel(Object o) {

    }

    /**
     * The null check runs on the caller's thread, while success runs later on the main thread
     * through the handler. The map is captured by the lambda and sent as it is when the post runs.
     */
    public void onRepDetected(HashMap<String, Object> set) {

        if (repDetectedEventSink != null) {

            handler.post(() -> {
                repDetectedEventSink.success(set);
            });
        }
    }

    private void handleManualEntryUpdate(HashMap<String, Object> map, MethodChannel.Result result) {

        try {

            String pbFilePath = (String)map.get("pbFilePath");
            // The key is "loadKg" and the value must arrive as a non-null Double. A cast failure
            // here, like any other exception, is caught and sent back as an error reply.
            double lastLoadKg = (double)map.get("loadKg");
            // The method channel delivers the rep count as an Integer; unbox it to pass an int.
            int userReportedNumberOfReps = (int)map.get("userReportedNumberOfReps");

            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            // The map returned by onManualEntryUpdate is sent back to Dart unchanged.
            HashMap<String, Object> response = algorithmInterface.onManualEntryUpdate(pbFilePath, lastLoadKg,
                    userReportedNumberOfReps);

            result.success(response);

        } catch(Exception e) {
            result.error("handleManualEntryUpdate", "Error running ManualEntryUpdate", e.getMessage());
        }
    }

    private void handleGetRecommendation(HashMap<String, Object> map, MethodChannel.Result result) {
        try {

            String pushCoreName = (String)map.get("pushCoreName");
            String trainingGoalType = (String)map.get("trainingGoal");
            // String.valueOf lets the skill level arrive as a number or a string; a missing key
            // becomes the text "null".
            String skillLevel = String.valueOf(map.get("skillLevel"));
            // This unboxing cast needs a non-null Double, and a failure lands in the catch below.
            double oneRmKg = (double)map.get("oneRmKg");

            AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();

            Recommendation response = algorithmInterface.getRecommendation(pushCoreName, trainingGoalType, skillLevel, oneRmKg);

            result.success(response.getHashMap());
        } catch (Exception exception) {
            result.error("ALGORITHM_INTERFACE_ERROR", "Failed to get recommendation:\n", exception.getLocalizedMessage());
        }
    }

    private void handleIsPUSHBandHealthy(String pcFilePath, MethodChannel.Result result) {

        try {

            // Called statically with the path string passed straight through from Dart, and its
            // boolean is the whole reply.
            boolean response = AlgorithmInterface.isPUSHBandHealthy(pcFilePath);

            result.success(response);

        } catch (Exception exception) {

            result.error("ALGORITHM_INTERFACE_ERROR", "Failed to check band signal health:\n", exception.getLocalizedMessage());
        }
    }
}
