/*
 * Carries one recommendation's values and turns them into a map keyed by the field names.
 */
package com.calsatix.models;

import java.util.HashMap;

/**
 * There is no constructor or setter, so fields start as false and 0.0. Because the fields are
 * package-private, only code in the same package can set them.
 */
public class Recommendation {
    boolean isRecommendable;
    double loadChangeKg;
    double loadChangeLbs;
    boolean terminate;
    double repMinRange;
    double repMaxRange;
    double velocityMinRange;
    double velocityMaxRange;
    double restTimeInS;
    double loadRangePercentMax;
    double loadRangePercentMin;
    double velocityLossCutoffPercentage;

    /**
     * Each value is boxed, booleans as Boolean and numbers as Double, under a key spelled exactly
     * like its field. A new map is built on every call.
     */
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> recommendation = new HashMap<>();
        recommendation.put("isRecommendable", this.isRecommendable);
        recommendation.put("loadChangeKg", this.loadChangeKg);
        recommendation.put("loadChangeLbs", this.loadChangeLbs);
        recommendation.put("terminate", this.terminate);
        recommendation.put("repMinRange", this.repMinRange);
        recommendation.put("repMaxRange", this.repMaxRange);
        recommendation.put("velocityMinRange", this.velocityMinRange);
        recommendation.put("velocityMaxRange", this.velocityMaxRange);
        recommendation.put("restTimeInS", this.restTimeInS);
        recommendation.put("loadRangePercentMax", this.loadRangePercentMax);
        recommendation.put("loadRangePercentMin", this.loadRangePercentMin);
        recommendation.put("velocityLossCutoffPercentage", this.velocityLossCutoffPercentage);
        return recommendation;
    }

}
