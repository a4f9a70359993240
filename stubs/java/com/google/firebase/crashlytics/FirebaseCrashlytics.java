// Stand-in for Firebase Crashlytics (not served here): each call writes what it received to
// android.util.Log under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Arrays;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "userId=" + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + " String=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "key " + key + " boolean=" + value);
    }

    public void setCustomKey(String key, double value) {
        Log.i(TAG, "key " + key + " double=" + value);
    }

    public void setCustomKey(String key, float value) {
        Log.i(TAG, "key " + key + " float=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "key " + key + " int=" + value);
    }

    public void setCustomKey(String key, long value) {
        Log.i(TAG, "key " + key + " long=" + value);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    /**
     * A null throwable throws NullPointerException here, whereas Crashlytics logs a warning and
     * ignores it; nothing is recorded for upload.
     */
    public void recordException(Throwable throwable) {
        Log.i(TAG, "exception " + throwable.getMessage() + " at " + Arrays.toString(throwable.getStackTrace()));
    }
}
