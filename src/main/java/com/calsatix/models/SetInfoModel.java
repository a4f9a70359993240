/*
 * Reads one set's settings from a map into nullable boxed fields. The getters for reps, amount,
 * metric, bar mode, real-time and test substitute -1, an empty string or false for null. The other
 * getters unbox directly and throw on null.
 */
package com.calsatix.models;

import java.util.HashMap;

/**
 * SetInfoModel holds the input for a single set of an exercise.
 */
public class SetInfoModel {
    private String exercise;
    private Integer expectedNumReps;
    private Double maxOneRM;
    private Double load;
    private Integer restTime;

    private long startTime;
    private Integer setNumber;
    private String metric;
    private Integer amount;
    private Boolean isBarMode;
    private String type;
    private Boolean isRealTime;
    private Boolean isTest;
    private String testType;

    public SetInfoModel(HashMap<String, Object> setInfoMap) {
        exercise = (String) setInfoMap.get("exerciseName");
        // This value is replaced further down by the entry under reps. expectedNumReps therefore
        // ends as that entry, or as null when reps is absent.
        expectedNumReps = (Integer) setInfoMap.get("expectedNumReps");
        maxOneRM = (Double) setInfoMap.get("maxOneRM");
        load = (Double) setInfoMap.get("loadKg");
        restTime = (Integer) setInfoMap.get("restTime");
        // startTime is a primitive long, so the cast requires a Long. A missing key throws
        // NullPointerException, and an Integer value throws ClassCastException.
        startTime = (long) setInfoMap.get("startTime");
        setNumber = (Integer) setInfoMap.get("setNumber");
        metric = (String) setInfoMap.get("metric");
        amount = (Integer) setInfoMap.get("amount");
        isBarMode = (Boolean) setInfoMap.get("isBarMode");
        type = (String) setInfoMap.get("type");
        isRealTime = (Boolean) setInfoMap.get("isRealTime");
        expectedNumReps = (Integer) setInfoMap.get("reps");
        isTest = (Boolean) setInfoMap.get("isTest");
        testType = (String) setInfoMap.get("testType");
    }

    public String getExercise() {
        return exercise;
    }

    public void setExercise(String exercise) {
        this.exercise = exercise;
    }

    /**
     * Returns -1 when no reps value was given, so callers can tell an unset count from 0.
     */
    public int getExpectedNumReps() {
        return expectedNumReps == null ? -1: expectedNumReps;
    }

    public void setExpectedNumReps(Integer expectedNumReps) {
        this.expectedNumReps = expectedNumReps;
    }

    /**
     * Unboxes with no fallback, so a null maxOneRM throws NullPointerException. getLoad,
     * getRestTime and getSetNumber behave the same for their fields.
     */
    public double getMaxOneRM() {
        return maxOneRM;
    }

    public void setMaxOneRM(Double maxOneRM) {
        this.maxOneRM = maxOneRM;
    }

    public double getLoad() {
        return load;
    }

    public void setLoad(Double load) {
        this.load = load;
    }

    public int getRestTime() {
        return restTime;
    }

    public void setRestTime(Integer restTime) {
        this.restTime = restTime;
    }

    /**
     * Gives the start time as decimal text; for example, 42 becomes "42".
     */
    public String getStartTimestamp() {
        return String.valueOf(this.startTime);
    }

    public int getSetNumber() {
        return setNumber;
    }

    public void setSetNumber(Integer setNumber) {
        this.setNumber = setNumber;
    }

    public String getMetric() {
        return metric == null ? "": metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public int getAmount() {
        return amount == null ? -1 : amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isBarMode() {
        return isBarMode == null ? false : isBarMode;
    }

    public void setBarMode(boolean barMode) {
        isBarMode = barMode;
    }

    public boolean getIsRealTime() {
        return isRealTime != null && isRealTime;
    }

    /**
     * Declared as Boolean but never returns null. A missing flag reads as false.
     */
    public Boolean getIsTest() {
        return isTest == null ? false : isTest;
    }
    /**
     * May return null, since no default is substituted.
     */
    public String getTestType() {
        return testType;
    }
}
