/*
 * Holds figures about the last set, plus running totals for the current exercise and session. They
 * are read once from a map and then exposed through plain getters and setters. The constructor is
 * the only place with logic: it casts each entry to the exact boxed type its field needs. Fields
 * are package-private, so same-package code can also change them directly.
 */
package com.calsatix.models;

import java.util.Map;

public class RecommendationInfo {
    /**
     * The first five fields describe the last set. The ten below are totals, each kept once for
     * the exercise and once for the session.
     */
    int restTimeBeforeSetS;
    double loadRecommendationOfLastSetKg;
    double setVelocityOfLastSetMPerS;
    int velocityLossPercentageOfTheLastSet;
    int numberOfRepsOfLastSet;

    int totalNumberOfRepsExercise;
    int totalNumberOfRepsSession;
    double totalWorkKjExercise;
    double totalWorkKjSession;
    double volumeLoadKgExercise;
    double volumeLoadKgSession;
    int totalActiveTimeSExercise;
    int totalActiveTimeSession;
    int totalTimeSExercise;
    int totalTimeSSession;

    /**
     * Each key must be present and boxed as the field's type. (int) accepts only Integer and
     * (double) only Double, so a Long such as 90L, or a work total given as Integer 12, throws
     * ClassCastException. A missing key throws NullPointerException.
     */
    public RecommendationInfo(Map<String, Object> recommendationInfo) {
        this.restTimeBeforeSetS = (int)recommendationInfo.get("restTimeBeforeSetS");
        this.loadRecommendationOfLastSetKg = (double)recommendationInfo.get("loadRecommendationOfLastSetKg");
        this.setVelocityOfLastSetMPerS = (double)recommendationInfo.get("setVelocityOfLastSetMPerS");
        // Velocity loss is read as an Integer, so a fractional value such as 12.5 stored as a
        // Double is rejected by the cast, not rounded.
        this.velocityLossPercentageOfTheLastSet = (int)recommendationInfo.get("velocityLossPercentageOfTheLastSet");
        this.numberOfRepsOfLastSet = (int)recommendationInfo.get("numberOfRepsOfLastSet");
        this.totalNumberOfRepsExercise = (int)recommendationInfo.get("totalNumberOfRepsExercise");
        this.totalNumberOfRepsSession = (int)recommendationInfo.get("totalNumberOfRepsSession");
        // Work and volume-load totals are doubles, while rep counts and times are ints. Senders
        // must box each one to match.
        this.totalWorkKjExercise = (double)recommendationInfo.get("totalWorkKjExercise");
        this.totalWorkKjSession = (double)recommendationInfo.get("totalWorkKjSession");
        this.volumeLoadKgExercise = (double)recommendationInfo.get("volumeLoadKgExercise");
        this.volumeLoadKgSession = (double)recommendationInfo.get("volumeLoadKgSession");
        this.totalActiveTimeSExercise = (int)recommendationInfo.get("totalActiveTimeSExercise");
        // The key totalActiveTimeSession has no S before Session, unlike totalActiveTimeSExercise.
        // It must match the sender's key exactly.
        this.totalActiveTimeSession = (int)recommendationInfo.get("totalActiveTimeSession");
        this.totalTimeSExercise = (int)recommendationInfo.get("totalTimeSExercise");
        this.totalTimeSSession = (int)recommendationInfo.get("totalTimeSSession");
    }

    /**
     * The accessors below only read or overwrite single fields. None checks ranges or keeps the
     * exercise totals at or below the session totals.
     */
    public int getRestTimeBeforeSetS() {
        return restTimeBeforeSetS;
    }

    public void setRestTimeBeforeSetS(int restTimeBeforeSetS) {
        this.restTimeBeforeSetS = restTimeBeforeSetS;
    }

    public double getLoadRecommendationOfLastSetKg() {
        return loadRecommendationOfLastSetKg;
    }

    public void setLoadRecommendationOfLastSetKg(double loadRecommendationOfLastSetKg) {
        this.loadRecommendationOfLastSetKg = loadRecommendationOfLastSetKg;
    }

    public double getSetVelocityOfLastSetMPerS() {
        return setVelocityOfLastSetMPerS;
    }

    public void setSetVelocityOfLastSetMPerS(double setVelocityOfLastSetMPerS) {
        this.setVelocityOfLastSetMPerS = setVelocityOfLastSetMPerS;
    }

    public int getVelocityLossPercentageOfTheLastSet() {
        return velocityLossPercentageOfTheLastSet;
    }

    public void setVelocityLossPercentageOfTheLastSet(int velocityLossPercentageOfTheLastSet) {
        this.velocityLossPercentageOfTheLastSet = velocityLossPercentageOfTheLastSet;
    }

    public int getNumberOfRepsOfLastSet() {
        return numberOfRepsOfLastSet;
    }

    public void setNumberOfRepsOfLastSet(int numberOfRepsOfLastSet) {
        this.numberOfRepsOfLastSet = numberOfRepsOfLastSet;
    }

    public int getTotalNumberOfRepsExercise() {
        return totalNumberOfRepsExercise;
    }

    public void setTotalNumberOfRepsExercise(int totalNumberOfRepsExercise) {
        this.totalNumberOfRepsExercise = totalNumberOfRepsExercise;
    }

    public int getTotalNumberOfRepsSession() {
        return totalNumberOfRepsSession;
    }

    public void setTotalNumberOfRepsSession(int totalNumberOfRepsSession) {
        this.totalNumberOfRepsSession = totalNumberOfRepsSession;
    }

    public double getTotalWorkKjExercise() {
        return totalWorkKjExercise;
    }

    public void setTotalWorkKjExercise(double totalWorkKjExercise) {
        this.totalWorkKjExercise = totalWorkKjExercise;
    }

    public double getTotalWorkKjSession() {
        return totalWorkKjSession;
    }

    public void setTotalWorkKjSession(double totalWorkKjSession) {
        this.totalWorkKjSession = totalWorkKjSession;
    }

    public double getVolumeLoadKgExercise() {
        return volumeLoadKgExercise;
    }

    public void setVolumeLoadKgExercise(double volumeLoadKgExercise) {
        this.volumeLoadKgExercise = volumeLoadKgExercise;
    }

    public double getVolumeLoadKgSession() {
        return volumeLoadKgSession;
    }

    public void setVolumeLoadKgSession(double volumeLoadKgSession) {
        this.volumeLoadKgSession = volumeLoadKgSession;
    }

    public int getTotalActiveTimeSExercise() {
        return totalActiveTimeSExercise;
    }

    public void setTotalActiveTimeSExercise(int totalActiveTimeSExercise) {
        this.totalActiveTimeSExercise = totalActiveTimeSExercise;
    }

    /**
     * Named like its field, without the S, matching the map key read in the constructor.
     */
    public int getTotalActiveTimeSession() {
        return totalActiveTimeSession;
    }

    public void setTotalActiveTimeSession(int totalActiveTimeSession) {
        this.totalActiveTimeSession = totalActiveTimeSession;
    }

    public int getTotalTimeSExercise() {
        return totalTimeSExercise;
    }

    public void setTotalTimeSExercise(int totalTimeSExercise) {
        this.totalTimeSExercise = totalTimeSExercise;
    }

    public int getTotalTimeSSession() {
        return totalTimeSSession;
    }

    /**
     * Setters accept any int, including negatives, and store it unchanged.
     */
    public void setTotalTimeSSession(int totalTimeSSession) {
        this.totalTimeSSession = totalTimeSSession;
    }
}
