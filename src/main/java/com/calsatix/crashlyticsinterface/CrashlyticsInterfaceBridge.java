/*
 * Bridges a Flutter method channel to Firebase Crashlytics, so Dart code can record non-fatal
 * errors, set the user identifier and set custom keys. A single shared instance comes from
 * initSharedCrashlyticsInterfaceBridgeInstance, and setupMethodChannels must be called with a
 * messenger before Dart calls can reach it. The channel handler picks a case by method name, calls
 * into Crashlytics and then replies with a success string. For a non-fatal event, typed keys are
 * set first and a Java exception is built whose stack trace is rebuilt from frames sent by Dart.
 * Only then is the exception recorded, so the keys and log go with that report.
 */
package com.calsatix.crashlyticsinterface;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrashlyticsInterfaceBridge {
    private static final String CrashlyticsInterfaceBridgeTAG = CrashlyticsInterfaceBridge.class.getSimpleName();
    private static CrashlyticsInterfaceBridge mCrashlyticsInterfaceBridge = null;
    /**
     * Returns the one shared bridge, creating it on the first call; later calls return the same
     * object.
     */
    public static CrashlyticsInterfaceBridge initSharedCrashlyticsInterfaceBridgeInstance () {
        if (mCrashlyticsInterfaceBridge == null) mCrashlyticsInterfaceBridge = new CrashlyticsInterfaceBridge() ;
        return mCrashlyticsInterfaceBridge;
    };

    /**
     * Private so that instances come only from initSharedCrashlyticsInterfaceBridgeInstance.
     */
    private CrashlyticsInterfaceBridge() {
    }

    private static final String LOG_NON_FATAL_EVENT = "logNonFatalEvent";
    private static final String SET_USER_IDENTIFIER = "setUserIdentifier";
    private static final String SET_CUSTOM_KEYS = "setCustomKeys";
    /**
     * The channel name must match the Dart side exactly, trailing slash included, or calls never
     * arrive here.
     */
    private static final String CRASHLYTICS_INTERFACE_CHANNEL = "calsatix.com/crashlyticsInterface/";

    /**
     * Register the specified {@link BinaryMessenger} for the dart calsatix.com/crashlyticsInterface/ method channel
     */
    public void setupMethodChannels(BinaryMessenger binaryMessenger) {
        setup(new MethodChannel(binaryMessenger, CRASHLYTICS_INTERFACE_CHANNEL));
    }

    private void setup(final MethodChannel methodChannel) {

        // Setting the handler replaces any handler already on this channel; each case replies only
        // after its Crashlytics calls have returned.
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case LOG_NON_FATAL_EVENT:
                    handleNonFatalEvent(call);
                    result.success("Event uploaded successfully");
                    break;
                case SET_USER_IDENTIFIER:
                    // setUserIdentifier arguments arrive as a map, and the id is read from its
                    // identifier entry.
                    Map params = (Map) call.arguments;
                    String userId = (String) params.get("identifier");
                    FirebaseCrashlytics.getInstance().setUserId(userId);
                    result.success("User Identifier set");
                    break;
                case SET_CUSTOM_KEYS:
                    handleSetCustomKeysEvent(call);
                    result.success("Keys set success");
                    break;
            }
        });

    }

    /**
     * Expects the arguments keys (a list of maps with type, key and value), exception and
     * stackTraceElements, and optionally context and information.
     */
    private void handleNonFatalEvent(MethodCall call) {

        List keys = call.argument("keys");

        for (Object k : keys) {
            Map keyDetail = (Map) k;
            String keyType = (String) keyDetail.get("type");
            // Only the four type strings below set a key; any other type string is passed over
            // with no key set and nothing logged.
            switch (keyType) {
                case "boolean":
                    FirebaseCrashlytics.getInstance().setCustomKey((String) keyDetail.get("key"), (Boolean) keyDetail.get("value"));
                    break;
                case "double":
                    FirebaseCrashlytics.getInstance().setCustomKey((String) keyDetail.get("key"), (Double) keyDetail.get("value"));
                    break;
                case "int":
                    FirebaseCrashlytics.getInstance().setCustomKey((String) keyDetail.get("key"), (Integer) keyDetail.get("value"));
                    break;
                case "string":
                    FirebaseCrashlytics.getInstance().setCustomKey((String) keyDetail.get("key"), (String) keyDetail.get("value"));
                    break;
            }
        }

        String exceptionType = call.argument("exception");

        // Create a non-fatal exception/error
        Exception exception = new Exception(exceptionType);

        List<Map<String, String>> stackTraceElements = call.argument("stackTraceElements");

        List<StackTraceElement> eventStackTrace = new ArrayList<>();

        StackTraceElement stackTraceElement;

        // Frames that fail to convert come back null and are dropped, so the stack keeps the Dart
        // order but may be shorter than the list sent.
        for (Map<String, String> element : stackTraceElements) {
            stackTraceElement = generateStackTraceElement(element);
            if (stackTraceElement != null) eventStackTrace.add(stackTraceElement);
        }

        // Replaces the trace captured where the exception was built; without it the report would
        // point at this method instead of the Dart frames.
        exception.setStackTrace(eventStackTrace.toArray(new StackTraceElement[eventStackTrace.size()]));

        FirebaseCrashlytics.getInstance().setCustomKey("exception", (String) call.argument("exception"));
        String context = call.argument("context");
        // Custom keys persist, so an event without context clears the "reason" of an earlier one.
        FirebaseCrashlytics.getInstance().setCustomKey("reason", context != null ? "thrown " + context : "");
        String info = call.argument("information");

        // Empty or absent information writes no log line; a non-empty one is logged before
        // recordException so it goes with this report.
        if (info != null && !info.isEmpty()) {
            FirebaseCrashlytics.getInstance().log(info);
        }

        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private StackTraceElement generateStackTraceElement(Map<String, String> stackElement) {
        StackTraceElement stackTraceElement;
        try {
            String filename = stackElement.get("file");
            String lineNumber = stackElement.get("line");
            String className = stackElement.get("class");
            String methodName = stackElement.get("method");

            stackTraceElement = new StackTraceElement(className == null ? "" : className, methodName, filename, Integer.parseInt(lineNumber));
        } catch (Exception e) {
            Log.e("CRASHLYTICS_INTERFACE", "Unable to generate stack trace element from Dart side error.");
            stackTraceElement = null;
        }
        return stackTraceElement;
    }

    /**
     * Sets one custom key per entry of the keys map, choosing the Crashlytics overload by the
     * value's runtime type. A value of any other type, null included, is logged and skipped, and a
     * missing map is logged as an error.
     */
    private void handleSetCustomKeysEvent(MethodCall call) {

        Map<String, Object> keyValues = call.argument("keys");

        if (keyValues != null) {
            for (String key : keyValues.keySet()) {
                Object value = keyValues.get(key);
                if (value instanceof String) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (String) value);
                } else if (value instanceof Integer) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (int) value);
                } else if (value instanceof Long) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (Long) value);
                } else if (value instanceof Float) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (float) value);
                } else if (value instanceof Double) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (double) value);
                } else if (value instanceof Boolean) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, (boolean) value);
                } else {
                    Log.d(CrashlyticsInterfaceBridgeTAG, "handleSetCustomKeysEvent: added value for key " + key + " must be in correct type");
                }

            }

        } else {
            Log.e(CrashlyticsInterfaceBridgeTAG, "handleSetCustomKeysEvent: method params must not be null");
        }
    }

}
