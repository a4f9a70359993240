/*
 * Wraps a session summary read from a map. Numeric totals are kept as Number, so the map may hold
 * any boxed numeric type, and they are converted to int or double only when a getter is called.
 */
package com.calsatix.models;

import java.util.HashMap;

public class SessionData {
    private String sessionId;
    private Number totalNumberOfReps;
    private Number totalWorkKj;
    private Number totalTonnageKg;
    private Number totalActiveTimeS;
    private Number totalSessionTimeS;
    private HashMap<String, Object> exerciseStatsForSession;

    /**
     * A missing key stores null without error, and the matching numeric getter then throws
     * NullPointerException. A non-numeric value, or an exercise-stats map that is not a HashMap,
     * throws ClassCastException here.
     */
    public SessionData(HashMap<String, Object> sessionData) {
        sessionId = (String) sessionData.get("sessionId");
        totalNumberOfReps = (Number) sessionData.get("totalNumberOfReps");
        totalWorkKj = (Number) sessionData.get("totalWorkKj");
        totalTonnageKg = (Number) sessionData.get("totalTonnageKg");
        totalActiveTimeS = (Number) sessionData.get("totalActiveTimeS");
        totalSessionTimeS = (Number) sessionData.get("totalSessionTimeS");
        exerciseStatsForSession = (HashMap<String, Object>) sessionData.get("exerciseStatsForSession");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * intValue truncates toward zero, so a stored 12.9 reads back as 12. The time getters do the
     * same.
     */
    public int getTotalNumberOfReps() {
        return totalNumberOfReps.intValue();
    }

    public void setTotalNumberOfReps(Number totalNumberOfReps) {
        this.totalNumberOfReps = totalNumberOfReps;
    }

    public double getTotalWorkKj() {
        return totalWorkKj.doubleValue();
    }

    public void setTotalWorkKj(Number totalWorkKj) {
        this.totalWorkKj = totalWorkKj;
    }

    public double getTotalTonnageKg() {
        return totalTonnageKg.doubleValue();
    }

    public void setTotalTonnageKg(Number totalTonnageKg) {
        this.totalTonnageKg = totalTonnageKg;
    }

    public int getTotalActiveTimeS() {
        return totalActiveTimeS.intValue();
    }

    public void setTotalActiveTimeS(Number totalActiveTimeS) {
        this.totalActiveTimeS = totalActiveTimeS;
    }

    public int getTotalSessionTimeS() {
        return totalSessionTimeS.intValue();
    }

    public void setTotalSessionTimeS(Number totalSessionTimeS) {
        this.totalSessionTimeS = totalSessionTimeS;
    }

    /**
     * Returns the stored map itself, not a copy, so changes by the caller alter this object.
     */
    public HashMap<String, Object> getExerciseStatsForSession() {
        return exerciseStatsForSession;
    }

    public void setExerciseStatsForSession(HashMap<String, Object> exerciseStatsForSession) {
        this.exerciseStatsForSession = exerciseStatsForSession;
    }
}
