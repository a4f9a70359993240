/*
 * Collects the per-rep metrics and the performance profiles for one result and flattens them into
 * a map for the Flutter channel. Each metric setter appends one value to that metric's list
 * instead of replacing it, so the lists grow by one entry per call, and each getter returns its
 * live list. getHashMap builds the reply: it fills in default profiles when none is set, puts each
 * list under its key, and reports errors only as a hasErrorHappened flag derived from
 * onErrorMessage.
 */
package com.calsatix.algorithminterface;

import com.calsatix.models.LoadForceProfile;
import com.calsatix.models.LoadPowerProfile;
import com.calsatix.models.LoadVelocityProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class PushCoreResultObject {

    /**
     * Kept only for isRepFound; getHashMap does not put it in the reply map.
     */
    private boolean isRepFound = false;
    private LoadVelocityProfile loadVelocityProfile = null;
    private LoadPowerProfile loadPowerProfile = null;
    private LoadForceProfile loadForceProfile = null;
    /**
     * Stays -1 until setNumOfRealReps is called, and -1 is what getHashMap reports in that case.
     */
    private int numOfRealReps = -1;
    /**
     * A null or empty message both count as no error in hasErrorHappened.
     */
    private String onErrorMessage;

    /**
     * Sent to Dart under the key "averageVelocity" rather than "velocity".
     */
    private ArrayList<Double> velocity = new ArrayList<Double>();
    private ArrayList<Double> peakVelocity = new ArrayList<Double>();
    private ArrayList<Double> repDurationS = new ArrayList<Double>();
    private ArrayList<Double> repDurationConcentricS = new ArrayList<Double>();
    private ArrayList<Double> repDurationEccentricS = new ArrayList<Double>();
    private ArrayList<Double> peakAccel = new ArrayList<Double>();
    private ArrayList<Double> averageAccel = new ArrayList<Double>();
    private ArrayList<Double> averagePower = new ArrayList<Double>();
    private ArrayList<Double> peakPower = new ArrayList<Double>();
    private ArrayList<Double> peakForce = new ArrayList<Double>();
    private ArrayList<Double> averageForce =  new ArrayList<Double>();
    private ArrayList<Double> totalWork =  new ArrayList<Double>();
    private ArrayList<Double> displacementVerticalM =  new ArrayList<Double>();
    private ArrayList<Double> displacementLateralM =  new ArrayList<Double>();
    private ArrayList<Double> displacementFrontalM =  new ArrayList<Double>();
    private ArrayList<Double> averagePropulsiveVelocityMperS =  new ArrayList<Double>();



    /**
     * Each list is put into the map by reference, not copied, so values appended after this call
     * also appear in the returned map. This method can also change the object's profile fields, as
     * shown below.
     */
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> repDataMap = new HashMap<>();

        // Only the load-velocity profile is checked. When it is null, all three profiles are
        // replaced with defaults, including a power or force profile that was already set. After
        // this call the profile getters return those defaults instead of null.
        if(this.loadVelocityProfile == null) {
            // no profiles set yet, fall back to defaults
            this.loadVelocityProfile = new LoadVelocityProfile();
            this.loadPowerProfile = new LoadPowerProfile();
            this.loadForceProfile = new LoadForceProfile();
        }
        // The three profiles are nested under "performanceProfile", each one flattened through its
        // own getHashMap.
        HashMap<String, Object> performanceProfile = new HashMap<>();
        performanceProfile.put("loadVelocityProfile", this.loadVelocityProfile.getHashMap());
        performanceProfile.put("loadPowerProfile", this.loadPowerProfile.getHashMap());
        performanceProfile.put("loadForceProfile", this.loadForceProfile.getHashMap());



        repDataMap.put("averageVelocity", this.velocity);
        repDataMap.put("peakVelocity", this.peakVelocity);
        repDataMap.put("repDurationS", this.repDurationS);
        repDataMap.put("repDurationConcentricS", this.repDurationConcentricS);
        repDataMap.put("repDurationEccentricS", this.repDurationEccentricS);
        repDataMap.put("peakAccel", this.peakAccel);
        repDataMap.put("averageAccel", this.averageAccel);
        repDataMap.put("averagePower", this.averagePower);
        repDataMap.put("peakPower", this.peakPower);
        repDataMap.put("peakForce", this.peakForce);
        repDataMap.put("averageForce", this.averageForce);
        repDataMap.put("totalWork", this.totalWork);
        repDataMap.put("displacementVerticalM", this.displacementVerticalM);
        repDataMap.put("displacementLateralM", this.displacementLateralM);
        repDataMap.put("displacementFrontalM", this.displacementFrontalM);
        repDataMap.put("averagePropulsiveVelocityMperS", this.averagePropulsiveVelocityMperS);
        repDataMap.put("performanceProfile", performanceProfile);
        // Reports -1 when setNumOfRealReps was never called.
        repDataMap.put("numOfRealReps", this.numOfRealReps);

        // Only this boolean is sent; the error text itself stays out of the map.
        repDataMap.put("hasErrorHappened", hasErrorHappened());

        return repDataMap;
    }

    public ArrayList<Double> getVelocity() {
        return this.velocity;
    }

    /**
     * Appends rather than overwrites: two calls add two entries. The same holds for every
     * list-backed setter below.
     */
    public void setVelocity(double averageVelocity) {
        this.velocity.add(averageVelocity);
    }

    public ArrayList<Double> getPeakVelocity() {
        return this.peakVelocity;
    }

    public void setPeakVelocity(double peakVelocity) {
        this.peakVelocity.add(peakVelocity);
    }

    public ArrayList<Double> getRepDurationS() {
        return this.repDurationS;
    }

    public void setRepDurationS(double repDurationS) {
        this.repDurationS.add(repDurationS);
    }

    public ArrayList<Double> getRepDurationConcentricS() {
        return this.repDurationConcentricS;
    }

    public void setRepDurationConcentricS(double repDurationConcentricS) {
        this.repDurationConcentricS.add(repDurationConcentricS);
    }

    public ArrayList<Double> getRepDurationEccentricS() {
        return this.repDurationEccentricS;
    }

    public void setRepDurationEccentricS(double repDurationEccentricS) {
        this.repDurationEccentricS.add(repDurationEccentricS);
    }

    public ArrayList<Double> getPeakAcceleration() {
        return this.peakAccel;
    }

    public void setPeakAcceleration(double peakAcceleration) {
        this.peakAccel.add(peakAcceleration);
    }

    public ArrayList<Double> getAverageAcceleration() {
        return this.averageAccel;
    }

    public void setAverageAcceleration(double averageAcceleration) {
        this.averageAccel.add(averageAcceleration);
    }

    public ArrayList<Double> getAveragePower() {
        return this.averagePower;
    }

    public void setAveragePower(double averagePower) {
        this.averagePower.add(averagePower);
    }

    public ArrayList<Double> getPeakPower() {
        return this.peakPower;
    }

    public void setPeakPower(double peakPower) {
        this.peakPower.add(peakPower);
    }

    public ArrayList<Double> getPeakForce() {
        return this.peakForce;
    }

    public void setPeakForce(double peakForce) {
        this.peakForce.add(peakForce);
    }

    public ArrayList<Double> getAverageForce() {
        return this.averageForce;
    }

    public void setAverageForce(double averageForce) {
        this.averageForce.add(averageForce);
    }

    public ArrayList<Double> getTotalWork() {
        return this.totalWork;
    }

    public void setTotalWork(double totalWork) {
        this.totalWork.add(totalWork);
    }

    public ArrayList<Double> getDisplacementVerticalM() {
        return this.displacementVerticalM;
    }

    public void setDisplacementVerticalM(double displacementVerticalM) {
        this.displacementVerticalM.add(displacementVerticalM);
    }

    public ArrayList<Double> getDisplacementLateralM() {
        return this.displacementLateralM;
    }

    public void setDisplacementLateralM(double displacementLateralM) {
        this.displacementLateralM.add(displacementLateralM);
    }

    public ArrayList<Double> getDisplacementFrontalM() {
        return this.displacementFrontalM;
    }

    public void setDisplacementFrontalM(double displacementFrontalM) {
        this.displacementFrontalM.add(displacementFrontalM);
    }

    public ArrayList<Double> getAveragePropulsiveVelocityMperS() {
        return this.averagePropulsiveVelocityMperS;
    }

    public void setAveragePropulsiveVelocityMperS(double averagePropulsiveVelocityMperS) {
        this.averagePropulsiveVelocityMperS.add(averagePropulsiveVelocityMperS);
    }

    public boolean isRepFound() {
        return this.isRepFound;
    }

    /**
     * Sets a plain flag; unlike the metric setters it does not append.
     */
    public void setIsRepFound(boolean isRepFound) {
        this.isRepFound = isRepFound;
    }

    public LoadVelocityProfile getLoadVelocityProfile() {
        return this.loadVelocityProfile;
    }

    public void setLoadVelocityProfile(LoadVelocityProfile loadVelocityProfile) {
        this.loadVelocityProfile = loadVelocityProfile;
    }

    public LoadPowerProfile getLoadPowerProfile() {
        return this.loadPowerProfile;
    }

    public void setLoadPowerProfile(LoadPowerProfile loadPowerProfile) {
        this.loadPowerProfile = loadPowerProfile;
    }

    public LoadForceProfile getLoadForceProfile() {
        return this.loadForceProfile;
    }

    public void setLoadForceProfile(LoadForceProfile loadForceProfile) {
        this.loadForceProfile = loadForceProfile;
    }

    /**
     * Returns -1 when setNumOfRealReps has never been called.
     */
    public int getNumOfRealReps() {
        return this.numOfRealReps;
    }

    public void setNumOfRealReps(int numberOfRealReps) {
        this.numOfRealReps = numberOfRealReps;
    }

    public String getOnErrorMessage() {
        return this.onErrorMessage;
    }

    public void setOnErrorMessage(String message) {
        this.onErrorMessage = message;
    }

    /**
     * Returns false for both null and "", and true for any other message, including whitespace
     * only.
     */
    public boolean hasErrorHappened() {
        return this.onErrorMessage != null && !this.onErrorMessage.equals("");
    }
}
