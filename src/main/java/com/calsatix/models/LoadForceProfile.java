/*
 * Holds a load–force profile: arrays of loads with average and peak forces, plus scalar summary
 * values for zero and maximum load, two slopes and two r values. It is built from a map whose
 * arrays arrive as lists and turned back into a map by getHashMap. getHashMap puts primitive
 * arrays rather than lists, so its output can't be fed to the map constructor again. Getters,
 * setters and getHashMap hand over the array objects themselves, so a caller changing one changes
 * this profile too.
 */
package com.calsatix.models;

import com.calsatix.helpers.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadForceProfile {

    /**
     * The three arrays are set independently; nothing here checks that they have the same length.
     */
    private double[] loadsKg;

    private double[] averageForcesN;

    private double[] peakForcesN;

    private double zeroLoadAverageForceN;

    private double zeroLoadPeakForceN;

    private double maxLoadAverageForceN;

    private double maxLoadPeakForceN;

    private double slopeForAverageForces;

    private double slopeForPeakForces;

    private double rValueAverage;

    private double rValuePeak;

    /**
     * Default arrays hold a single 0.0 rather than being empty, and every scalar starts at zero.
     */
    public LoadForceProfile() {
        loadsKg = new double[1];
        averageForcesN = new double[1];
        peakForcesN = new double[1];
        zeroLoadAverageForceN = 0;
        zeroLoadPeakForceN = 0;
        maxLoadAverageForceN = 0;
        maxLoadPeakForceN = 0;
        slopeForAverageForces = 0;
        slopeForPeakForces = 0;
        rValueAverage = 0;
        rValuePeak = 0;
    }

    /**
     * Every key read here must be present: a missing list makes the conversion throw
     * NullPointerException, as does a null element inside a list.
     */
    public LoadForceProfile(Map<String, Object> dicLF) {
        // Lists arriving over the channel are converted to primitive double arrays
        loadsKg = Utils.arrayListToArrayDouble((List<Double>) dicLF.get("loadsKg"));
        averageForcesN = Utils.arrayListToArrayDouble((List<Double>) dicLF.get("averageForcesN"));
        peakForcesN = Utils.arrayListToArrayDouble((List<Double>) dicLF.get("peakForcesN"));
        // Each cast to double unboxes a Double, so a missing value throws NullPointerException and
        // a value stored as Integer, such as 0 instead of 0.0, throws ClassCastException.
        zeroLoadAverageForceN = (double) dicLF.get("zeroLoadAverageForceN");
        zeroLoadPeakForceN = (double) dicLF.get("zeroLoadPeakForceN");
        maxLoadAverageForceN = (double) dicLF.get("maxLoadAverageForceN");
        maxLoadPeakForceN = (double) dicLF.get("maxLoadPeakForceN");
        slopeForAverageForces = (double) dicLF.get("slopeForAverageForces");
        slopeForPeakForces = (double) dicLF.get("slopeForPeakForces");
        rValueAverage = (double) dicLF.get("rValueAverage");
        rValuePeak = (double) dicLF.get("rValuePeak");
    }

    /**
     * Builds a new map on each call with the same keys the map constructor reads. Scalars are
     * boxed as Double, and arrays go in as double[] and are the same objects this profile holds.
     */
    public HashMap<String, Object> getHashMap(){

        HashMap<String, Object> lfHM = new HashMap<>();
        lfHM.put("loadsKg", loadsKg);
        lfHM.put("averageForcesN", averageForcesN);
        lfHM.put("peakForcesN", peakForcesN);
        lfHM.put("zeroLoadAverageForceN", zeroLoadAverageForceN);
        lfHM.put("zeroLoadPeakForceN", zeroLoadPeakForceN);
        lfHM.put("maxLoadAverageForceN", maxLoadAverageForceN);
        lfHM.put("maxLoadPeakForceN", maxLoadPeakForceN);
        lfHM.put("slopeForAverageForces", slopeForAverageForces);
        lfHM.put("slopeForPeakForces", slopeForPeakForces);
        lfHM.put("rValueAverage", rValueAverage);
        lfHM.put("rValuePeak", rValuePeak);

        return lfHM;
    }

    public double[] getLoadsKg() {
        return loadsKg;
    }

    /**
     * Stores the given array as is, null included; getHashMap would then put null under loadsKg.
     */
    public void setLoadsKg(double[] loadsKg) {
        this.loadsKg = loadsKg;
    }

    public double[] getAverageForcesN() {
        return averageForcesN;
    }

    public void setAverageForcesN(double[] averageForcesN) {
        this.averageForcesN = averageForcesN;
    }

    public double[] getPeakForcesN() {
        return peakForcesN;
    }

    public void setPeakForcesN(double[] peakForcesN) {
        this.peakForcesN = peakForcesN;
    }

    public double getZeroLoadAverageForceN() {
        return zeroLoadAverageForceN;
    }

    public void setZeroLoadAverageForceN(double zeroLoadAverageForceN) {
        this.zeroLoadAverageForceN = zeroLoadAverageForceN;
    }

    public double getZeroLoadPeakForceN() {
        return zeroLoadPeakForceN;
    }

    public void setZeroLoadPeakForceN(double zeroLoadPeakForceN) {
        this.zeroLoadPeakForceN = zeroLoadPeakForceN;
    }

    public double getMaxLoadAverageForceN() {
        return maxLoadAverageForceN;
    }

    public void setMaxLoadAverageForceN(double maxLoadAverageForceN) {
        this.maxLoadAverageForceN = maxLoadAverageForceN;
    }

    public double getMaxLoadPeakForceN() {
        return maxLoadPeakForceN;
    }

    public void setMaxLoadPeakForceN(double maxLoadPeakForceN) {
        this.maxLoadPeakForceN = maxLoadPeakForceN;
    }

    public double getSlopeForAverageForces() {
        return slopeForAverageForces;
    }

    public void setSlopeForAverageForces(double slopeForAverageForces) {
        this.slopeForAverageForces = slopeForAverageForces;
    }

    public double getSlopeForPeakForces() {
        return slopeForPeakForces;
    }

    public void setSlopeForPeakForces(double slopeForPeakForces) {
        this.slopeForPeakForces = slopeForPeakForces;
    }

    public double getrValueAverage() {
        return rValueAverage;
    }

    public void setrValueAverage(double rValueAverage) {
        this.rValueAverage = rValueAverage;
    }

    public double getrValuePeak() {
        return rValuePeak;
    }

    public void setrValuePeak(double rValuePeak) {
        this.rValuePeak = rValuePeak;
    }

}
