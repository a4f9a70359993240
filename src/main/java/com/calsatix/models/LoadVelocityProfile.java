/*
 * Holds a load–velocity profile: arrays of loads with their average and peak velocities, a oneRmKg
 * load, and, for each velocity kind, a threshold, a zero-load velocity, a load at zero velocity, a
 * slope and an r value. A profile is either built with defaults or read from a string-keyed map,
 * and getHashMap writes the same fourteen keys back out. Nothing is computed here. Every slope,
 * intercept and r value is only stored and returned as given.
 */
package com.calsatix.models;

import com.calsatix.helpers.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadVelocityProfile {
    /**
     * The three arrays are set independently. Nothing in this class checks that they have the same
     * length, or that index i of one array matches index i of another.
     */
    private double[] loadsKg;
    private double[] averageVelocitiesMetersPerSecond;
    private double[] peakVelocitiesMetersPerSecond;
    private double oneRmKg;
    private double minimumAverageVelocityThresholdMetersPerSecond;
    /**
     * The zero-load velocity, the load at zero velocity, the slope and the r value for both the
     * average and peak series are never derived from the arrays here. They keep whatever the
     * constructor or a setter put in.
     */
    private double zeroLoadAverageVelocityKgMetersPerSecond;
    private double loadAtZeroAverageVelocityKg;
    private double slopeAverage;
    private double minimumPeakVelocityThresholdMetersPerSecond;
    private double zeroLoadPeakVelocityMetersPerSecond;
    private double loadAtZeroPeakVelocityKg;
    private double slopePeak;
    private double rValueAverage;
    private double rValuePeak;

    /**
     * Each array starts with one element of 0.0 rather than empty, so reading index 0 gives 0.0
     * instead of throwing. Every number is 0 except the two thresholds: 1.5 for average and 3.0
     * for peak.
     */
    public LoadVelocityProfile() {
        loadsKg = new double[1];
        averageVelocitiesMetersPerSecond = new double[1];
        peakVelocitiesMetersPerSecond = new double[1];
        oneRmKg = 0;
        minimumAverageVelocityThresholdMetersPerSecond = 1.5;
        zeroLoadAverageVelocityKgMetersPerSecond = 0;
        loadAtZeroAverageVelocityKg = 0;
        slopeAverage = 0;
        minimumPeakVelocityThresholdMetersPerSecond = 3.0;
        zeroLoadPeakVelocityMetersPerSecond = 0;
        loadAtZeroPeakVelocityKg = 0;
        slopePeak = 0;
        rValueAverage = 0;
        rValuePeak = 0;
    }

    /**
     * Every key must be present. Each (double) cast first casts to Double and then unboxes, so a
     * missing key throws NullPointerException, and a value boxed as another type, such as Integer
     * 60, throws ClassCastException.
     */
    public LoadVelocityProfile(Map<String, Object> loadVelocityProfile) {
        // The cast to List<Double> is unchecked, so a list holding other element types is not
        // rejected at this cast.
        this.loadsKg = Utils.arrayListToArrayDouble((List<Double>)loadVelocityProfile.get("loadsKg"));
        this.averageVelocitiesMetersPerSecond = Utils.arrayListToArrayDouble((List<Double>)loadVelocityProfile.get("averageVelocitiesMetersPerSecond"));
        this.oneRmKg = (double)loadVelocityProfile.get("oneRMKg");
        this.minimumAverageVelocityThresholdMetersPerSecond = (double)loadVelocityProfile.get("minimumAverageVelocityThresholdMetersPerSecond");
        // The map key is zeroLoadAverageVelocityMetersPerSecond, while the field and its accessors
        // add Kg to the name. getHashMap writes the same key, so the two methods agree.
        this.zeroLoadAverageVelocityKgMetersPerSecond = (double)loadVelocityProfile.get("zeroLoadAverageVelocityMetersPerSecond");
        this.loadAtZeroAverageVelocityKg = (double)loadVelocityProfile.get("loadAtZeroAverageVelocityKg");
        this.slopeAverage = (double)loadVelocityProfile.get("slopeAverage");
        this.peakVelocitiesMetersPerSecond = Utils.arrayListToArrayDouble((List<Double>)loadVelocityProfile.get("peakVelocitiesMetersPerSecond"));
        this.minimumPeakVelocityThresholdMetersPerSecond = (double)loadVelocityProfile.get("minimumPeakVelocityThresholdMetersPerSecond");
        this.zeroLoadPeakVelocityMetersPerSecond = (double)loadVelocityProfile.get("zeroLoadPeakVelocityMetersPerSecond");
        this.loadAtZeroPeakVelocityKg = (double) loadVelocityProfile.get("loadAtZeroPeakVelocityKg");
        this.slopePeak = (double) loadVelocityProfile.get("slopePeak");
        this.rValueAverage = (double)loadVelocityProfile.get("rValueAverage");
        this.rValuePeak = (double)loadVelocityProfile.get("rValuePeak");
    }

    /**
     * Writes all fourteen fields under the same keys the map constructor reads, boxing each
     * double. The arrays go in as the double[] references themselves, not as lists and not as
     * copies, so changing an array in the returned map also changes this profile.
     */
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> loadVelocityProfile = new HashMap<>();
        loadVelocityProfile.put("loadsKg", this.loadsKg);
        loadVelocityProfile.put("averageVelocitiesMetersPerSecond", this.averageVelocitiesMetersPerSecond);
        // The key spells oneRMKg with a capital M, unlike the field oneRmKg.
        loadVelocityProfile.put("oneRMKg", this.oneRmKg);
        loadVelocityProfile.put("minimumAverageVelocityThresholdMetersPerSecond", this.minimumAverageVelocityThresholdMetersPerSecond);
        loadVelocityProfile.put("zeroLoadAverageVelocityMetersPerSecond", this.zeroLoadAverageVelocityKgMetersPerSecond);
        loadVelocityProfile.put("loadAtZeroAverageVelocityKg", this.loadAtZeroAverageVelocityKg);
        loadVelocityProfile.put("slopeAverage", this.slopeAverage);
        loadVelocityProfile.put("peakVelocitiesMetersPerSecond", this.peakVelocitiesMetersPerSecond);
        loadVelocityProfile.put("minimumPeakVelocityThresholdMetersPerSecond", this.minimumPeakVelocityThresholdMetersPerSecond);
        loadVelocityProfile.put("zeroLoadPeakVelocityMetersPerSecond", this.zeroLoadPeakVelocityMetersPerSecond);
        loadVelocityProfile.put("loadAtZeroPeakVelocityKg", this.loadAtZeroPeakVelocityKg);
        loadVelocityProfile.put("slopePeak", this.slopePeak);
        loadVelocityProfile.put("rValueAverage", this.rValueAverage);
        loadVelocityProfile.put("rValuePeak", this.rValuePeak);
        return loadVelocityProfile;
    }

    public double[] getLoadsKg() {
        return loadsKg;
    }

    /**
     * Stores the caller's array reference, so later writes by the caller show up in this profile.
     * The array getters likewise hand out the internal reference.
     */
    public void setLoadsKg(double[] loadsKg) {
        this.loadsKg = loadsKg;
    }

    public double[] getAverageVelocitiesMetersPerSecond() {
        return averageVelocitiesMetersPerSecond;
    }

    public void setAverageVelocitiesMetersPerSecond(double[] averageVelocitiesMetersPerSecond) {
        this.averageVelocitiesMetersPerSecond = averageVelocitiesMetersPerSecond;
    }

    public double getOneRmKg() {
        return oneRmKg;
    }

    public void setOneRmKg(double oneRmKg) {
        this.oneRmKg = oneRmKg;
    }

    public double getMinimumAverageVelocityThresholdMetersPerSecond() {
        return minimumAverageVelocityThresholdMetersPerSecond;
    }

    public void setMinimumAverageVelocityThresholdMetersPerSecond(double minimumAverageVelocityThresholdMetersPerSecond) {
        this.minimumAverageVelocityThresholdMetersPerSecond = minimumAverageVelocityThresholdMetersPerSecond;
    }

    public double getZeroLoadAverageVelocityKgMetersPerSecond() {
        return zeroLoadAverageVelocityKgMetersPerSecond;
    }

    public void setZeroLoadAverageVelocityKgMetersPerSecond(double zeroLoadAverageVelocityKgMetersPerSecond) {
        this.zeroLoadAverageVelocityKgMetersPerSecond = zeroLoadAverageVelocityKgMetersPerSecond;
    }

    public double getLoadAtZeroAverageVelocityKg() {
        return loadAtZeroAverageVelocityKg;
    }

    public void setLoadAtZeroAverageVelocityKg(double loadAtZeroAverageVelocityKg) {
        this.loadAtZeroAverageVelocityKg = loadAtZeroAverageVelocityKg;
    }

    public double getSlopeAverage() {
        return slopeAverage;
    }

    public void setSlopeAverage(double slopeAverage) {
        this.slopeAverage = slopeAverage;
    }

    public double[] getPeakVelocitiesMetersPerSecond() {
        return peakVelocitiesMetersPerSecond;
    }

    public void setPeakVelocitiesMetersPerSecond(double[] peakVelocitiesMetersPerSecond) {
        this.peakVelocitiesMetersPerSecond = peakVelocitiesMetersPerSecond;
    }

    public double getMinimumPeakVelocityThresholdMetersPerSecond() {
        return minimumPeakVelocityThresholdMetersPerSecond;
    }

    public void setMinimumPeakVelocityThresholdMetersPerSecond(double minimumPeakVelocityThresholdMetersPerSecond) {
        this.minimumPeakVelocityThresholdMetersPerSecond = minimumPeakVelocityThresholdMetersPerSecond;
    }

    public double getZeroLoadPeakVelocityMetersPerSecond() {
        return zeroLoadPeakVelocityMetersPerSecond;
    }

    public void setZeroLoadPeakVelocityMetersPerSecond(double zeroLoadPeakVelocityMetersPerSecond) {
        this.zeroLoadPeakVelocityMetersPerSecond = zeroLoadPeakVelocityMetersPerSecond;
    }

    public double getLoadAtZeroPeakVelocityKg() {
        return loadAtZeroPeakVelocityKg;
    }

    public void setLoadAtZeroPeakVelocityKg(double loadAtZeroPeakVelocityKg) {
        this.loadAtZeroPeakVelocityKg = loadAtZeroPeakVelocityKg;
    }

    public double getSlopePeak() {
        return slopePeak;
    }

    public void setSlopePeak(double slopePeak) {
        this.slopePeak = slopePeak;
    }

    /**
     * Accessor names keep the field's lower-case r, giving getrValueAverage and setrValueAverage.
     */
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
