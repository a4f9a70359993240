/*
 * Holds a load–power profile: arrays of loads with average and peak powers, plus the loads and
 * powers at the average and peak maxima, two leading coefficients and two r values. It is built
 * from a map whose arrays arrive as lists and written back by getHashMap as primitive arrays,
 * which the map constructor can't read again. The array objects are shared with callers through
 * getters, setters and getHashMap rather than copied.
 */
package com.calsatix.models;

import com.calsatix.helpers.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadPowerProfile {

    /**
     * Nothing ties the lengths of the three arrays together; each is set on its own.
     */
    private double[] loadsKg;

    private double[] averagePowers;

    private double[] peakPowers;

    private double loadAtMaxAveragePowerKg;

    private double loadAtMaxPeakPowerKg;

    private double maxAveragePowerW;

    private double maxPeakPowerW;

    private double leadingCoefficientAverage;

    private double leadingCoefficientPeak;

    private double rValueAverage;

    private double rValuePeak;

    /**
     * Arrays start as one element of 0.0 and scalars as 0.0, except both leading coefficients,
     * which start at -1.0.
     */
    public LoadPowerProfile() {
        loadsKg = new double[1];
        averagePowers = new double[1];
        peakPowers = new double[1];
        loadAtMaxAveragePowerKg = 0.0;
        loadAtMaxPeakPowerKg = 0.0;
        maxAveragePowerW = 0.0;
        maxPeakPowerW = 0.0;
        leadingCoefficientAverage = -1.0;
        leadingCoefficientPeak = -1.0;
        rValueAverage = 0.0;
        rValuePeak = 0.0;
    }

    /**
     * A missing list, or a null inside one, makes the conversion throw NullPointerException.
     */
    public LoadPowerProfile(Map<String, Object> dicLF) {
        // Lists arriving over the channel are converted to primitive double arrays
        loadsKg = Utils.arrayListToArrayDouble((List<Double>) dicLF.get("loadsKg"));
        averagePowers = Utils.arrayListToArrayDouble((List<Double>) dicLF.get("averagePowers"));
        peakPowers = Utils.arrayListToArrayDouble((List<Double>) dicLF.get("peakPowers"));
        // Values must be boxed Double: a missing key throws NullPointerException on unboxing, and
        // a whole number sent as Integer throws ClassCastException.
        loadAtMaxAveragePowerKg = (double) dicLF.get("loadAtMaxAveragePowerKg");
        loadAtMaxPeakPowerKg = (double) dicLF.get("loadAtMaxPeakPowerKg");
        maxAveragePowerW = (double) dicLF.get("maxAveragePowerW");
        maxPeakPowerW = (double) dicLF.get("maxPeakPowerW");
        leadingCoefficientAverage = (double) dicLF.get("leadingCoefficientAverage");
        leadingCoefficientPeak = (double) dicLF.get("leadingCoefficientPeak");
        rValueAverage = (double) dicLF.get("rValueAverage");
        rValuePeak = (double) dicLF.get("rValuePeak");
    }

    /**
     * Returns a fresh map keyed as the constructor expects, with scalars boxed as Double and
     * arrays placed as the same double[] objects this profile holds.
     */
    public HashMap<String, Object> getHashMap(){

        HashMap<String, Object> lfHM = new HashMap<>();
        lfHM.put("loadsKg", loadsKg);
        lfHM.put("averagePowers", averagePowers);
        lfHM.put("peakPowers", peakPowers);
        lfHM.put("loadAtMaxAveragePowerKg", loadAtMaxAveragePowerKg);
        lfHM.put("loadAtMaxPeakPowerKg", loadAtMaxPeakPowerKg);
        lfHM.put("maxAveragePowerW", maxAveragePowerW);
        lfHM.put("maxPeakPowerW", maxPeakPowerW);
        lfHM.put("leadingCoefficientAverage", leadingCoefficientAverage);
        lfHM.put("leadingCoefficientPeak", leadingCoefficientPeak);
        lfHM.put("rValueAverage", rValueAverage);
        lfHM.put("rValuePeak", rValuePeak);

        return lfHM;
    }

    public double[] getLoadsKg() {
        return loadsKg;
    }

    public void setLoadsKg(double[] loadsKg) {
        this.loadsKg = loadsKg;
    }

    public double[] getAveragePowers() {
        return averagePowers;
    }

    public void setAveragePowers(double[] averagePowers) {
        this.averagePowers = averagePowers;
    }

    public double[] getPeakPowers() {
        return peakPowers;
    }

    /**
     * Takes the caller's array itself, so later changes by the caller show up here and in
     * getHashMap output.
     */
    public void setPeakPowers(double[] peakPowers) {
        this.peakPowers = peakPowers;
    }

    public double getLoadAtMaxAveragePowerKg() {
        return loadAtMaxAveragePowerKg;
    }

    public void setLoadAtMaxAveragePowerKg(double loadAtMaxAveragePowerKg) {
        this.loadAtMaxAveragePowerKg = loadAtMaxAveragePowerKg;
    }

    public double getLoadAtMaxPeakPowerKg() {
        return loadAtMaxPeakPowerKg;
    }

    public void setLoadAtMaxPeakPowerKg(double loadAtMaxPeakPowerKg) {
        this.loadAtMaxPeakPowerKg = loadAtMaxPeakPowerKg;
    }

    public double getMaxAveragePowerW() {
        return maxAveragePowerW;
    }

    public void setMaxAveragePowerW(double maxAveragePowerW) {
        this.maxAveragePowerW = maxAveragePowerW;
    }

    public double getMaxPeakPowerW() {
        return maxPeakPowerW;
    }

    public void setMaxPeakPowerW(double maxPeakPowerW) {
        this.maxPeakPowerW = maxPeakPowerW;
    }

    public double getLeadingCoefficientAverage() {
        return leadingCoefficientAverage;
    }

    public void setLeadingCoefficientAverage(double leadingCoefficientAverage) {
        this.leadingCoefficientAverage = leadingCoefficientAverage;
    }

    public double getLeadingCoefficientPeak() {
        return leadingCoefficientPeak;
    }

    public void setLeadingCoefficientPeak(double leadingCoefficientPeak) {
        this.leadingCoefficientPeak = leadingCoefficientPeak;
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
