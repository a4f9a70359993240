/*
 * Groups a velocity, a power and a force profile, each built from its own sub-map under
 * loadVelocityProfile, loadPowerProfile and loadForceProfile.
 */
package com.calsatix.models;

import java.util.Map;

public class PerformanceProfile {
    public LoadVelocityProfile loadVelocityProfile;
    public LoadPowerProfile loadPowerProfile;
    public LoadForceProfile loadForceProfile;

    public PerformanceProfile(Map<String, Object> performanceProfile) {
        Map<String, Object> loadVelocityMap = (Map<String, Object>) performanceProfile.get("loadVelocityProfile");
        Map<String, Object> loadPowerMap = (Map<String, Object>) performanceProfile.get("loadPowerProfile");
        Map<String, Object> loadForceMap = (Map<String, Object>) performanceProfile.get("loadForceProfile");

        // The profiles are built in this order. A missing loadVelocityProfile key yields a null
        // map, the velocity constructor's first get throws NullPointerException, and the later two
        // are never built.
        this.loadVelocityProfile = new LoadVelocityProfile(loadVelocityMap);
        this.loadPowerProfile = new LoadPowerProfile(loadPowerMap);
        this.loadForceProfile = new LoadForceProfile(loadForceMap);
    }
}
