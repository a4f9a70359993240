package com.calsatix.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Represents an incident log.
 */
public class PushLogModel {
    /**
     * Every log built by this class carries this type value under the "type" key.
     */
    private static final String LOG_TYPE = "log";

    private String userId;
    private Date createdAt; // set to the construction time
    private String type; // always LOG_TYPE
    private String incidentType;
    private HashMap<String, Object> logs;

    public PushLogModel(String userId, HashMap<String, Object> logs, String incidentType) {
        this.userId = userId;
        this.logs = logs;
        this.incidentType = incidentType;
        this.type = LOG_TYPE;
        this.createdAt = new Date(System.currentTimeMillis());
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> pushLogModel = new HashMap<>();
        pushLogModel.put("type", this.type);
        pushLogModel.put("incidentType", this.incidentType);
        // The user id is written under the key "owner", not "userId".
        pushLogModel.put("owner", this.userId);
        pushLogModel.put("logs", this.logs);
        // The timestamp is formatted at each call with Latin digits and an offset like +0100;
        // the object itself stores the raw Date.
        pushLogModel.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(this.createdAt));

        return pushLogModel;
    }
}
