package com.calsatix.algorithminterface;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calsatix.bluetooth.BandData;
import com.calsatix.couchbase.Couchbase;
import com.calsatix.models.DeviceInfo;
import com.calsatix.models.LoadForceProfile;
import com.calsatix.models.LoadPowerProfile;
import com.calsatix.models.LoadVelocityProfile;
import com.calsatix.models.PerformanceProfile;
import com.calsatix.models.PhoneInfo;
import com.calsatix.models.PushLogModel;
import com.calsatix.models.Recommendation;
import com.calsatix.models.RecommendationInfo;
import com.calsatix.models.SessionData;
import com.calsatix.models.SetInfoModel;
import com.calsatix.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlgorithmInterface {

    /**
     * The single instance holds the per-set state and the band data buffers shared by all callers.
     */
    private static AlgorithmInterface sharedAlgorithmInterfaceInstance = null;

    private boolean isCollectingData = false;
    private boolean isInitialized = false;
    private int lastTimeStamp = 0;
    private ArrayList<BandData> bandData = new ArrayList<>();
    /**
     * Batch size for real-time processing: this many packets form one native call.
     */
    private static final int NUM_OF_PUSHCORE_CHARACTARISTICS = 8;
    private UserModel userModel;
    private SessionData sessionData;
    private SetInfoModel setInfoModel;
    private DeviceInfo deviceInfo;
    private PerformanceProfile performanceProfile;
    private String pbFilePath;
    private PhoneInfo phoneInfo;
    private RecommendationInfo recommendationInfo;
    private BandData nonRealTimeBandData;

    private AlgorithmInterface() {
    }

    /**
     * Lazy creation without synchronization; exactly one instance exists only if all callers share
     * one thread.
     */
    public static AlgorithmInterface getSharedAlgorithmInterfaceInstance() {
        if (sharedAlgorithmInterfaceInstance == null)
        {
            sharedAlgorithmInterfaceInstance = new AlgorithmInterface();
        }

        return sharedAlgorithmInterfaceInstance;
    }

    public void setPushCoreSetInformation(UserModel userModel, SessionData sessionData, SetInfoModel setInfoModel, DeviceInfo deviceInfo, PerformanceProfile performanceProfile, String pbFilePath, PhoneInfo phoneInfo, RecommendationInfo recommendationInfo)
    {
        // Storing the set information also starts collection, so the next band packet triggers
        // initialize with these values.
        setIsCollectingData(true);
        this.userModel = userModel;
        this.sessionData = sessionData;
        this.setInfoModel = setInfoModel;
        this.deviceInfo = deviceInfo;
        this.performanceProfile = performanceProfile;
        this.pbFilePath = pbFilePath;
        this.phoneInfo = phoneInfo;
        this.recommendationInfo = recommendationInfo;
    }

    public void initialize() {
        // The flag is set before the native call, so a failing native initialize still leaves the
        // object marked as initialized.
        isInitialized = true;
        // performanceProfile must be non-null here, since its three profiles are read directly;
        // setPushCoreSetInformation has to run first with a complete profile.
        initialize(userModel, sessionData, setInfoModel, deviceInfo, performanceProfile.loadPowerProfile, performanceProfile.loadVelocityProfile, performanceProfile.loadForceProfile, pbFilePath, phoneInfo, recommendationInfo);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setIsCollectingData(boolean shouldCollectData) {
        isCollectingData = shouldCollectData;
    }

    public boolean isCollectingData()
    {
        return isCollectingData;
    }

    public void runRealTimePushCore(ArrayList<BandData> bandData, int length)
    {
        PushCoreResultObject resultObject = new PushCoreResultObject();
        runRealTimePushCore(bandData, length, resultObject);
        // The bridge is notified only when the native run reports a rep; batches without a rep
        // produce no callback.
        if (resultObject.isRepFound())
        {
            AlgorithmInterfaceBridge.getSharedAlgorithmInterfaceBridge().onRepDetected(resultObject.getHashMap());
        }
    }

    public PushCoreResultObject runNonRealTimePushCore(BandData bandData)
    {
        PushCoreResultObject resultObject = new PushCoreResultObject();
        LoadVelocityProfile loadVelocityProfile = new LoadVelocityProfile();
        LoadPowerProfile loadPowerProfile = new LoadPowerProfile();
        LoadForceProfile loadForceProfile = new LoadForceProfile();
        // Only data that passes isValidForNonRealTime reaches the native analysis; otherwise the
        // array lengths are logged and the result object is returned without profiles set.
        if (bandData.isValidForNonRealTime())
        {
            // The array length passed as n comes from the time array, so the other channel arrays
            // are expected to have at least that many entries.
            runNonRealTimePushCore(bandData, resultObject, loadVelocityProfile, loadPowerProfile, loadForceProfile, bandData.getTime().length, setInfoModel.getStartTimestamp(), pbFilePath, phoneInfo);
            resultObject.setLoadPowerProfile(loadPowerProfile);
            resultObject.setLoadVelocityProfile(loadVelocityProfile);
            resultObject.setLoadForceProfile(loadForceProfile);
        }
        else
        {
            HashMap<String, Object> pushLogDetails = new HashMap<>();
            pushLogDetails.put("length", bandData.getTime().length);
            pushLogDetails.put("QuatWLength", bandData.getQuatW().length);
            pushLogDetails.put("QuatXLength", bandData.getQuatX().length);
            pushLogDetails.put("QuatYLength", bandData.getQuatY().length);
            pushLogDetails.put("QuatZLength", bandData.getQuatZ().length);
            pushLogDetails.put("AccXLength", bandData.getAccX().length);
            pushLogDetails.put("AccYLength", bandData.getAccY().length);
            pushLogDetails.put("AccZLength", bandData.getAccZ().length);
            PushLogModel pushLogModel = new PushLogModel(userModel.getUserId(), pushLogDetails, "runNonRealTimePushCore");
            Couchbase.getSharedCouchbaseInstance().sendPushLog(pushLogModel);
        }

        if (resultObject.hasErrorHappened())
        {
            HashMap<String, Object> pushLogDetails = new HashMap<>();
            pushLogDetails.put("error", resultObject.getOnErrorMessage());

            // The native error message is matched exactly, including the trailing space in this
            // literal, so these extra details are attached only when the text matches character
            // for character.
            if ("UserModel assertion failed ".equals(resultObject.getOnErrorMessage()))
            {
                pushLogDetails.put("User_givenName", userModel.getGivenName());
                pushLogDetails.put("User_familyName", userModel.getFamilyName());
                pushLogDetails.put("User_weight", userModel.getWeight());
                pushLogDetails.put("User_height", userModel.getHeight());
                pushLogDetails.put("User_userId", userModel.getUserId());
                pushLogDetails.put("User_email", userModel.getEmail());
            }
            else if ("SetExerciseInfo assertion failed".equals(resultObject.getOnErrorMessage()))
            {
                pushLogDetails.put("Exercise_session_id", sessionData.getSessionId());
                pushLogDetails.put("Exercise_name", setInfoModel.getExercise());
                pushLogDetails.put("Exercise_load_kg", setInfoModel.getLoad());
                pushLogDetails.put("Exercise_set_number_in_session", setInfoModel.getSetNumber());

                // The profile array sizes are logged here because the native run fills these same
                // profile objects; the same objects are attached to the result only when the data
                // was valid.
                pushLogDetails.put("loadVelocityProfile_loadsKg_size", loadVelocityProfile.getLoadsKg().length);
                pushLogDetails.put("loadVelocityProfile_averageVelocitiesMetersPerSecond_size", loadVelocityProfile.getAverageVelocitiesMetersPerSecond().length);
                pushLogDetails.put("loadVelocityProfile_peakVelocitiesMetersPerSecond_size", loadVelocityProfile.getPeakVelocitiesMetersPerSecond().length);

                pushLogDetails.put("loadPowerProfile_averagePowers_size", loadPowerProfile.getAveragePowers().length);
                pushLogDetails.put("loadPowerProfile_peakPowers_size", loadPowerProfile.getPeakPowers().length);

                pushLogDetails.put("loadForceProfile_averageForcesN_size", loadForceProfile.getAverageForcesN().length);
                pushLogDetails.put("loadForceProfile_peakForcesN_size", loadForceProfile.getPeakForcesN().length);
            }

            PushLogModel pushLogModel = new PushLogModel(userModel.getUserId(), pushLogDetails, "runNonRealTimePushCore");
            Couchbase.getSharedCouchbaseInstance().sendPushLog(pushLogModel);
        }
        // The accumulated set data is dropped after every non-real-time run, whether it succeeded
        // or not, so the next set starts a fresh BandData.
        nonRealTimeBandData = null;
        return resultObject;
    }

    public void stopCollecting()
    {
        // Clearing isInitialized makes the next collection period run initialize again with fresh
        // set information.
        isCollectingData = false;
        isInitialized = false;
    }

    public HashMap<String, Object> onManualEntryUpdate(String action, double valueUsed, int repNumber) {
        PushCoreResultObject resultObject = new PushCoreResultObject();
        // The native call fills resultObject, whose map is returned as is; the argument order
        // differs from this method's parameters.
        manualEntryUpdate(valueUsed, repNumber, resultObject, action);
        return resultObject.getHashMap();
    }

    double runTest(String exerciseName, String initialOrientation, String currentOrientation, String sensorActivated)
    {
        // The argument order differs from this method's own parameters: sensorActivated is passed
        // before currentOrientation.
        return executeRunTest(exerciseName, initialOrientation, sensorActivated, currentOrientation, pbFilePath);
    }
    public void handleNonRealTimePushCoreEvent(BluetoothGattCharacteristic characteristic){
        if(!isInitialized() && isCollectingData()){
            initialize();
        }
        if(isCollectingData()) {
            byte[] bytes = characteristic.getValue();
            // Non-real-time packets all accumulate into one BandData for the whole set, which is
            // handed to the native analysis in one call at endSet.
            if (nonRealTimeBandData == null) {
                nonRealTimeBandData = new BandData(bytes, lastTimeStamp);
                lastTimeStamp = nonRealTimeBandData.getCurrentTime();
            }
            else {
                // update returns the timestamp to carry into the next packet, keeping time
                // continuous across packets of the same set.
                lastTimeStamp = nonRealTimeBandData.update(bytes, lastTimeStamp);
            }
        }
    }
    public void handleRealTimePushCoreEvent(BluetoothGattCharacteristic characteristic) {
        // Initialization is deferred to the first packet that arrives while collecting, so the
        // native side gets whatever set information setPushCoreSetInformation stored last.
        if(!isInitialized() && isCollectingData()){
            initialize();
        }
        if(isCollectingData()){
            byte[] bytes = characteristic.getValue();
            // Each packet's time base starts from the previous packet's current time, so
            // lastTimeStamp chains packets in arrival order; it is never reset in this class.
            BandData newData = new BandData(bytes, lastTimeStamp);
            lastTimeStamp = newData.getCurrentTime();
            bandData.add(newData);
            // Exactly NUM_OF_PUSHCORE_CHARACTARISTICS packets are buffered before one native
            // real-time call; the list is cleared afterwards, so each batch is processed once and
            // never overlaps the next.
            if(bandData.size() == NUM_OF_PUSHCORE_CHARACTARISTICS){
                runRealTimePushCore(bandData, bandData.size());
                bandData.clear();
            }
        }
        else{
            // Outside a collection period any partially filled batch is discarded, so packets left
            // from a previous set cannot be joined to the first packets of the next one.
            bandData.clear();
        }
    }

    public boolean isRealTime()
    {
        // A missing setInfoModel counts as non-real-time, so endSet then takes the non-real-time
        // path.
        return setInfoModel!= null && setInfoModel.getIsRealTime();
    }

    private Map<String, Object> completeNonRealTimeSet()
    {
        // No band packet arrived since the last set ended: there is nothing to analyse, so the
        // set ends without reps, as invalid band data does.
        if (nonRealTimeBandData == null)
        {
            return new PushCoreResultObject().getHashMap();
        }
        PushCoreResultObject resultObject = runNonRealTimePushCore(nonRealTimeBandData);
        return resultObject.getHashMap();
    }

    private Map<String, Object> completeRealTimeSet(String exerciseName) {
        PushCoreResultObject resultObject = new PushCoreResultObject();

        LoadVelocityProfile loadVelocityProfile = new LoadVelocityProfile();
        LoadPowerProfile loadPowerProfile = new LoadPowerProfile();
        LoadForceProfile loadForceProfile = new LoadForceProfile();

        completeRealTimeSetHelper(resultObject, loadVelocityProfile, loadPowerProfile, loadForceProfile, exerciseName);
        resultObject.setLoadForceProfile(loadForceProfile);
        resultObject.setLoadVelocityProfile(loadVelocityProfile);
        resultObject.setLoadPowerProfile(loadPowerProfile);

        // Only the error message is logged for real-time sets; the profiles are attached to the
        // result either way.
        if (resultObject.hasErrorHappened())
        {
            HashMap<String, Object> pushLogDetails = new HashMap<>();
            pushLogDetails.put("error", resultObject.getOnErrorMessage());

            PushLogModel pushLogModel = new PushLogModel(userModel.getUserId(), pushLogDetails, "completeRealTimeSet");
            Couchbase.getSharedCouchbaseInstance().sendPushLog(pushLogModel);
        }

        return resultObject.getHashMap();
    }

    Map<String, Object> endSet(String exerciseName)
    {
        // Real-time sets already had their reps reported batch by batch and only need whole-set
        // figures; non-real-time sets run the full analysis on the accumulated data here.
        if (!isRealTime())
        {
            return completeNonRealTimeSet();
        }
        else
        {
            return completeRealTimeSet(exerciseName);
        }
    }

    public Recommendation getRecommendation(String currentOrientation, String sensorActivated, String exerciseTime, double rpe)
    {
        Recommendation recommendation = new Recommendation();
        // The rpe value goes to the native parameter documented as seconds since the set ended.
        getRecommendation(currentOrientation, sensorActivated, exerciseTime, recommendation, rpe);
        return recommendation;
    }

    public Recommendation getPostSetRecommendation()
    {
        Recommendation recommendation = new Recommendation();
        getPostSetRecommendation(recommendation);
        return recommendation;
    }

    @Override
    protected void finalize()
    {
        // Falls back to an empty user id when no user was ever set, so the log is still sent.
        String userId = "";
        if (userModel != null)
        {
            userId = userModel.getUserId();
        }
        HashMap<String, Object> pushLogDetails = new HashMap<>();
        pushLogDetails.put("error", "AlgorithmInterface finalized in Android");

        PushLogModel pushLogModel = new PushLogModel(userId, pushLogDetails, "AlgorithmInterface finalized in Android");
        Couchbase.getSharedCouchbaseInstance().sendPushLog(pushLogModel);
    }

    /**
     * This function initializes AlgorithmInterface with the current set information.
     */
    private native void initialize(UserModel user, SessionData session, SetInfoModel setInfo, DeviceInfo device, LoadPowerProfile loadPowerProfile, LoadVelocityProfile loadVelocityProfile, LoadForceProfile loadForceProfile, String pbFilePath, PhoneInfo phoneInfo, RecommendationInfo recommendationInfo);

    /**
     * Runs real time PushCore on a batch of sensor data.
     *
     * @param data Data object from sensor
     * @param n    Number of valid entries in data
     * @param resultObject object to store results in and fill when rep is found
     */
    private native void runRealTimePushCore(ArrayList<BandData> data, int n,  PushCoreResultObject resultObject);

    /**
     * Call this method in non real time setting to get your entire set's analaysis at once.
     *
     * @param bandDataArray Data object from sensor at the end of the set, of length n
     * @param resultObject Object containing data from non-realtime push core run after its performed
     * @param n Number of valid entries in data
     * @param loadVelocityProfile load velocity profile to insert values or relationships into
     * @param loadPowerProfile load power profile to insert values or relationships into
     * @param loadForceProfile load force profile to insert values or relationships into
     * @param startTime at which the set was started
     * @param pbFilePath path to the pb file used by PushCore
     * @param phoneInfo contains the information regarding the phone the user is using
     */
    private native void runNonRealTimePushCore(BandData bandDataArray, PushCoreResultObject resultObject, LoadVelocityProfile loadVelocityProfile, LoadPowerProfile loadPowerProfile, LoadForceProfile loadForceProfile, int n, String startTime, String pbFilePath, PhoneInfo phoneInfo);

    /**
     * Calculates things that pertain to an entire set in realtime.
     *
     * @param resultObject object containing data to be filled out
     * @param loadVelocityProfile velocity profile to be filled out
     * @param loadPowerProfile power profile to be filled out
     * @param loadForceProfile force profile to be filled out
     * @param exerciseName name of the exercise of the set
     */
    public native void completeRealTimeSetHelper(PushCoreResultObject resultObject, LoadVelocityProfile loadVelocityProfile, LoadPowerProfile loadPowerProfile, LoadForceProfile loadForceProfile, String exerciseName);
    /**
     * Checks whether the device orientation is correct for the exercise.
     *
     * @param currentOrientation String representation of the enum orientation in PushCore code
     * @param sensorActivated String representation of the enum sensorActive in PushCore code
     * @return true if the orientation is correct
     */
    public native boolean getIsDeviceOrientationCorrect(String currentOrientation, String sensorActivated, String exerciseTime,
                                                        String exerciseName);
    /**
     * Used to get the PushCore code version.
     *
     * @return string representing the version
     */
    public native String getPushCoreVersion();

    /**
     * Used to get the list of real time exercises.
     *
     * @return array of all real time exercises
     */
    public native String[] getRealTimeExerciseList();

    /**
     * Used to get the list of free movement exercises.
     *
     * @return array of all free movement exercises
     */
    public native String[] getFreeMovementExerciseList();

    /**
     * Used to check whether the band is healthy.
     *
     * @param phoneInfo information about user's phone
     * @return true if healthy
     */
    public native static boolean isPUSHBandHealthy(String phoneInfo);

    /**
     * Used to predict the one rep max.
     *
     * @param repVelocities velocities from all reps of current set
     * @param loads         loads from all reps of current set
     * @param muscleArea    muscleArea of current exercising
     * @param goal          goal of current exercising
     * @param sex           sex of current exercising
     * @return 1RM prediction
     */
    public native double predictOneRm(double[] repVelocities, double[] loads, String muscleArea, double goal, String sex);

    /**
     * Used to get accurate percent loss from the set of repVelocities.
     *
     * @param repVelocities velocities from all reps of current set
     * @return the percent loss
     */
    public static native double getVelocityLossPercent(double[] repVelocities);

    /**
     * Used by the algorithm to update the algorithm's state from manual entry
     *
     * @param valueUsed Can be txr for TUT, RPE, velocity, or weight
     * @param index     index of the entry to update
     * @param action    RPE, TUT or velocity to be updated
     */
    public static native void manualEntryUpdate(double valueUsed, int index, PushCoreResultObject resultObject, String action);

    /**
     * Used to fill in a recommendation object
     *
     * @param currentOrientation String representation of the PushCore currentOrientation
     * @param sensorActivated    String representation of which arm is getting activated
     * @param exerciseTime       String representation of exerciseTime
     * @param recommendation     A recommendation object instance, to be filled in with this function
     * @param timeSinceSetEnd    how many seconds it has been since the set has ended
     */
    public static native void getRecommendation(String currentOrientation, String sensorActivated, String exerciseTime, Recommendation recommendation, double timeSinceSetEnd);

    /**
     * Used to fill in the post set recommendation
     *
     * @param recommendation A recommendation object instance, to be filled in with this function
     */
    public static native void getPostSetRecommendation(Recommendation recommendation);

    public static native double executeRunTest(String name, String yawArray, String actualYawArray, String dataObject, String filepath);
    /**
     * Returns percentage of elements in values that lie on or within tolerance points of target.
     *
     * @param values    array of values to search through
     * @param tolerance threshold for success as long as there is at least 1 value
     * @param target    target to measure results in percent accuracy
     * @return the percent accuracy [0-1] as a double
     */
    public native double getOnTargetPercentage(double[] values, double target, double tolerance);

    /**
     * Returns an array containing correct sets and reps
     *
     * @return the sets and reps
     */
    public native double[] getRoutine(double simpleGoal, String muscleArea, double rawPredictedMax, String timeGiven,
                                      boolean isFirst);

    public native String[] getExercises(String goal, String timeGiven);
    /**
     * Returns the list of trackable exercises
     *
     * @return array of trackable exercises
     */
    public static native String[] getTrackableExerciseList();

    public native String[] getSupportedGoalsForExercise(String exercise);

    public native double getDerivativeOneRm(String exercise, String mainExercise, double trueOneRm);
    public native String getDerivativeExerciseParent(String exercise);
}
