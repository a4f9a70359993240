/*
 * Connects a Flutter app to an Android bound `BluetoothLeService` through one method channel and
 * six event channels. `initNewInstance` creates a single shared bridge whose constructor binds the
 * service; the service reference becomes usable only once `onServiceConnected` stores and
 * initializes it. `setupMethodChannels` routes Dart method calls to the service, to `BLEUtils` or
 * to the shared `AlgorithmInterface`. All six event channels share this object as their stream
 * handler, and `onListen` stores each sink according to the string argument Dart sends. The `on*`
 * notification methods post values to the main looper for whichever sink is stored and drop them
 * when none is.
 */
package com.calsatix.bluetooth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.calsatix.algorithminterface.AlgorithmInterface;
import com.calsatix.helpers.BLEUtils;
import com.calsatix.models.DeviceInfo;
import com.calsatix.models.PerformanceProfile;
import com.calsatix.models.PhoneInfo;
import com.calsatix.models.RecommendationInfo;
import com.calsatix.models.SessionData;
import com.calsatix.models.SetInfoModel;
import com.calsatix.models.UserModel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance handles every event channel, so `onListen` cannot tell channels apart by handler
 * and relies on the listen argument instead.
 */
public class BluetoothLeServiceBridge implements EventChannel.StreamHandler  {
    /**
     * Channel names must match the names the Dart side opens, since Flutter pairs platform and
     * Dart channels by name.
     */
    private static final String BLUETOOTH_CHANNEL = "calsatix.com/bluetoothInterface";
    private static final String BLUETOOTH_INTERFACE_ON_MODE_CHANGED = "calsatix.com/bluetoothInterface/onModeChanged";
    private static final String BLUETOOTH_INTERFACE_ON_BANDS_FOUND = "calsatix.com/bluetoothInterface/onBandsFound";
    private static final String BLUETOOTH_INTERFACE_ON_BAND_CONNECTED = "calsatix.com/bluetoothInterface/onBandConnected";
    private static final String BLUETOOTH_INTERFACE_ON_BAND_VERSION = "calsatix.com/bluetoothInterface/onBandVersion";
    private static final String BLUETOOTH_INTERFACE_ON_BATTERY_PERCENTAGE_CHANGED = "calsatix.com/bluetoothInterface/onBatteryPercentageChanged";
    private static final String BLUETOOTH_INTERFACE_LOCATION_PERMISSION_CHANGED = "calsatix.com/bluetoothInterface/onLocationPermissionChanged";

    /**
     * Each sink stays null until Dart listens with the matching argument, and `onCancel` never
     * clears it afterwards.
     */
    private EventChannel.EventSink modeChangeEventSink;
    private EventChannel.EventSink bandsFoundEventSink;
    private EventChannel.EventSink bandConnectedEventSink;
    private EventChannel.EventSink bandVersionEventSink;
    private EventChannel.EventSink batteryPercentageChangedSink;
    private EventChannel.EventSink locationPermissionChangedSink;

    /**
     * Method names are the keys of the switch in `setup`; a Dart call with any other name receives
     * `notImplemented`.
     */
    private final static String START_SET = "startSet";
    private final static String SCAN_FOR_PUSHCOREBANDS = "scanForPushBands";
    private final static String STOP_SCAN_FOR_PUSHCOREBANDS = "stopScanningForPushBands";
    private final static String CONNECT_TO_PUSHCOREBAND = "connectToPushBand";
    private final static String DISCONNECT_FROM_PUSHCOREBAND = "disconnectFromPushBand";
    private final static String TURN_ON_COMMAND_MODE = "turnOnCommandMode";
    private final static String TURN_ON_STREAM_MODE = "turnOnStreamMode";
    private final static String CHECK_LOCATION_PERMISSIONS = "checkLocationPermissions";
    private final static String CHECK_IS_LOCATION_SERVICE_ON = "checkIsLocationServiceOn";
    private final static String REQUEST_LOCATION_PERMISSION = "requestLocationPermission";
    private final static String REQUEST_LOCATION_SERVICE_ACTIVATION = "requestLocationServiceActivation";
    private final static String CLEAR_PERIPHERALS_ARRAY = "clearPeripheralsArray";
    /**
     * These are listen arguments, not channel names. For example, `onListen` with the argument
     * "onBandsFound" stores its sink in `bandsFoundEventSink`, whichever channel carried the
     * request.
     */
    private final static String ON_MODE_CHANGED = "onModeChanged";
    private final static String ON_BANDS_FOUND = "onBandsFound";
    private final static String ON_BAND_CONNECTED = "onBandConnected";
    private final static String ON_BAND_VERSION = "onBandVersion";
    private final static String ON_BATTERY_LIFE_UPDATED = "onBatteryPercentageChanged";
    private final static String ON_LOCATION_PERMISSION_CHANGED = "onLocationPermissionChanged";

    /**
     * Null until `onServiceConnected` runs and again after `onServiceDisconnected`. The
     * method-call handlers and `onBandsFound` dereference it without a check, so they require the
     * service to be connected.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Log entries from this bridge appear under the service's simple class name.
     */
    private String BluetoothLeServiceBridgeTAG = BluetoothLeService.class.getSimpleName();
    private Activity applicationActivity;
    private Context applicationContext;
    /**
     * Flutter event sinks must be used on the platform main thread, so every `on*` method posts
     * through this main-looper handler and can be called from any thread.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The binder is cast to `BluetoothLeService.LocalBinder`, so this connection only works with
     * the service running in the same process.
     */
    final private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is initialized with the context held at connection time, which is the
            // context stored by the constructor.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.initialize(applicationContext);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes later method calls fail until the service reconnects.
            mBluetoothLeService = null;
        }
    };
    /**
     * Process-wide singleton; it is null until the first `initNewInstance` call.
     */
    private static BluetoothLeServiceBridge bluetoothLeServiceBridge;

    /**
     * `BIND_AUTO_CREATE` starts the service if it is not running. Binding is asynchronous, so
     * `mBluetoothLeService` is still null when this constructor returns.
     */
    private BluetoothLeServiceBridge(Activity applicationActivity, Context applicationContext) {
        Intent intent = new Intent(applicationContext, BluetoothLeService.class);
        applicationContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        this.applicationActivity = applicationActivity;
        this.applicationContext = applicationContext;
    }

    /**
     * Only the first call's context is kept, and the service stays bound to it. Later calls return
     * the existing instance with their activity, so a recreated Activity is picked up here.
     */
    public static BluetoothLeServiceBridge initNewInstance(Activity applicationActivity, Context applicationContext) {
        if (bluetoothLeServiceBridge == null) {
            bluetoothLeServiceBridge = new BluetoothLeServiceBridge(applicationActivity, applicationContext);
        }
        bluetoothLeServiceBridge.applicationActivity = applicationActivity;
        return bluetoothLeServiceBridge;
    }

    /**
     * Returns null if `initNewInstance` has not been called yet.
     */
    public static BluetoothLeServiceBridge getSharedInstance() {
        return bluetoothLeServiceBridge;
    }

    public Activity getApplicationActivity() {
        return this.applicationActivity;
    }

    /**
     * Each call builds new channel objects on the given messenger. All six event channels register
     * this same bridge as their handler.
     */
    public void setupMethodChannels(BinaryMessenger messenger) {
        MethodChannel methodChannel = new MethodChannel(messenger, BLUETOOTH_CHANNEL);
        setup(methodChannel);

        final EventChannel modeChangeEventChannel = new EventChannel(messenger, BLUETOOTH_INTERFACE_ON_MODE_CHANGED);
        modeChangeEventChannel.setStreamHandler(this);

        final EventChannel bandsFoundEventChannel = new EventChannel(messenger, BLUETOOTH_INTERFACE_ON_BANDS_FOUND);
        bandsFoundEventChannel.setStreamHandler(this);

        final EventChannel bandConnectedEventChannel = new EventChannel(messenger, BLUETOOTH_INTERFACE_ON_BAND_CONNECTED);
        bandConnectedEventChannel.setStreamHandler(this);

        final EventChannel bandVersionEventChannel = new EventChannel(messenger, BLUETOOTH_INTERFACE_ON_BAND_VERSION);
        bandVersionEventChannel.setStreamHandler(this);

        final EventChannel batteryPercentageChangedEventChannel = new EventChannel(messenger, BLUETOOTH_INTERFACE_ON_BATTERY_PERCENTAGE_CHANGED);
        batteryPercentageChangedEventChannel.setStreamHandler(this);

        final EventChannel locationPermissionChangedEventChannel = new EventChannel(messenger, BLUETOOTH_INTERFACE_LOCATION_PERMISSION_CHANGED);
        locationPermissionChangedEventChannel.setStreamHandler(this);

    }

    private void setup(MethodChannel channel) {
        // Each case replies exactly once, either directly or inside the helper it calls. Calls
        // that go straight to the service report success as soon as the service method returns
        // without throwing.
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case TURN_ON_COMMAND_MODE:
                    handleTurnOnCommandMode(result);
                    break;
                case TURN_ON_STREAM_MODE:
                    handleTurnOnStreamMode(result);
                    break;
                // Arguments arrive as a map of nested maps. The reply is sent only after
                // `startSet` has handed everything to `AlgorithmInterface`.
                case START_SET:
                    HashMap args = (HashMap) call.arguments;
                    startSet(args);
                    result.success("Success");
                    break;
                case SCAN_FOR_PUSHCOREBANDS:
                    mBluetoothLeService.scanForPushBands();
                    result.success("Success");
                    break;
                case STOP_SCAN_FOR_PUSHCOREBANDS:
                    mBluetoothLeService.cancelScanningForPushBands();
                    result.success("success");
                    break;
                case CONNECT_TO_PUSHCOREBAND:
                    // For this call the whole argument is the device address string, not a map.
                    String address = (String) call.arguments;
                    mBluetoothLeService.connectToPushBand(address);
                    result.success("Success");
                    break;
                case DISCONNECT_FROM_PUSHCOREBAND:
                    mBluetoothLeService.disconnectFromPushBand();
                    result.success("Success");
                    break;
                case CLEAR_PERIPHERALS_ARRAY:
                    handleClearPeripheralsArray(result);
                    break;
                case CHECK_LOCATION_PERMISSIONS:
                    handleCheckLocationPermission(result);
                    break;
                case REQUEST_LOCATION_PERMISSION:
                    handleRequestLocationPermission(result);
                    break;
                case CHECK_IS_LOCATION_SERVICE_ON:
                    handleLocationServiceCheck(result);
                    break;
                case REQUEST_LOCATION_SERVICE_ACTIVATION:
                    handleRequestLocationServiceActivation(result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void startSet(HashMap<String, Object> args) {
        UserModel currentUser = new UserModel((HashMap)args.get("user"));
        SessionData currentSession = new SessionData((HashMap)args.get("session"));
        SetInfoModel currentExercise = new SetInfoModel((HashMap)args.get("exercise"));
        DeviceInfo currentDeviceInfo = new DeviceInfo((HashMap)args.get("deviceInfo"));
        PerformanceProfile performanceProfile = new PerformanceProfile((HashMap)args.get("performanceProfile"));
        String pbFilePath = (String) args.get("pbFilePath");
        PhoneInfo phoneInfo = new PhoneInfo((HashMap) args.get("phoneInfo"));
        RecommendationInfo recommendationInfo = new RecommendationInfo((HashMap) args.get("protobufRecommendationInfo"));
        AlgorithmInterface.getSharedAlgorithmInterfaceInstance().setPushCoreSetInformation(currentUser, currentSession, currentExercise, currentDeviceInfo, performanceProfile, pbFilePath, phoneInfo, recommendationInfo);
    }

    private void handleLocationServiceCheck(MethodChannel.Result result) {
        result.success(mBluetoothLeService.isLocationServiceEnabled());
    }

    /**
     * Uses the stored Activity, because the activation request needs one. The reply is null and
     * only confirms the request was issued, not that the user turned the service on.
     */
    private void handleRequestLocationServiceActivation(MethodChannel.Result result) {
        mBluetoothLeService.requestLocationServiceActivation(this.applicationActivity);
        result.success(null);
    }

    /**
     * Failures from the service are turned into a Flutter error, with the exception's localized
     * message as details, instead of propagating out of the handler.
     */
    private void handleClearPeripheralsArray(MethodChannel.Result result) {
        try {
            mBluetoothLeService.clearPeripherals();
            result.success(null);
        } catch (Exception e) {
            result.error("PERIPHERAL CLEARED ERROR", "COULD NOT CLEAR PERIPHERALS", e.getLocalizedMessage());
        }
    }

    /**
     * Also replies null right away. The user's decision is not part of this reply.
     */
    private void handleRequestLocationPermission(MethodChannel.Result result) {
        BLEUtils.requestLocationPermissions(this.applicationActivity);
        result.success(null);
    }

    /**
     * Uses the stored context rather than the Activity, so the check does not depend on which
     * Activity is current.
     */
    private void handleCheckLocationPermission(MethodChannel.Result result) {
        result.success(BLEUtils.isLocationPermissionActive(this.applicationContext));
    }

    /**
     * Any exception from `setMode` is reported as "BAND NOT CONNECTED", whatever its actual cause;
     * the exception text goes in the details.
     */
    private void handleTurnOnCommandMode(MethodChannel.Result result) {
        try {
            mBluetoothLeService.setMode(BluetoothLeService.COMMAND_MODE);
            result.success("Success");
        } catch (Exception e) {
            result.error("MODE CHANGE FAILURE", "BAND NOT CONNECTED", e.getLocalizedMessage());
        }
    }

    /**
     * Mirrors `handleTurnOnCommandMode` but requests `STREAM_MODE`. It reports failures the same
     * way.
     */
    private void handleTurnOnStreamMode(MethodChannel.Result result) {
        try {
            mBluetoothLeService.setMode(BluetoothLeService.STREAM_MODE);
            result.success("Success");
        } catch (Exception e) {
            result.error("MODE CHANGE FAILURE", "BAND NOT CONNECTED", e.getLocalizedMessage());
        }
    }
    
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        String eventChannelName = (String) arguments;

        switch (eventChannelName) {
            case ON_MODE_CHANGED:
                modeChangeEventSink = events;
                break;
            case ON_BANDS_FOUND:
                bandsFoundEventSink = events;
                break;
            case ON_BAND_CONNECTED:
                bandConnectedEventSink = events;
                break;
            case ON_BAND_VERSION:
                bandVersionEventSink = events;
                break;
            case ON_BATTERY_LIFE_UPDATED:
                batteryPercentageChangedSink = events;
                break;
            case ON_LOCATION_PERMISSION_CHANGED:
                locationPermissionChangedSink = events;
                break;
            default:
                Log.e(BluetoothLeServiceBridgeTAG, "No such listener");
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // Do nothing for now
    }

    /**
     * The sink is checked on the caller's thread, and `success` runs later on the main thread.
     */
    public void onModeChanged(int connectionMode) {
        if (modeChangeEventSink != null) {
            handler.post(() -> modeChangeEventSink.success(connectionMode));
        }
    }

    /**
     * Clearing the service's peripherals happens right after the post is queued, and only when a
     * bands-found listener exists. With no listener, `clearPeripherals` is not called.
     */
    void onBandsFound(ArrayList<HashMap<String, String>> keyValueList) {
        if (bandsFoundEventSink != null) {
            handler.post(() -> bandsFoundEventSink.success(keyValueList));
            mBluetoothLeService.clearPeripherals();
        }
    }

    /**
     * Forwards the connection flag unchanged. A null `Boolean` would be sent as is.
     */
    void onBandConnected(Boolean bandConnected) {
        if (bandConnectedEventSink != null) {
            handler.post(() -> bandConnectedEventSink.success(bandConnected));
        }
    }

    /**
     * Forwards the version number as given; the bridge does no parsing or range checking.
     */
    void onBandVersion(int bandVersion) {
        if (bandVersionEventSink != null) {
            handler.post(() -> bandVersionEventSink.success(bandVersion));
        }
    }

    /**
     * The battery map is posted by reference. Changes made to it before the main thread runs the
     * post are included in what Dart receives.
     */
    void onBatteryPercentageChanged(HashMap<String, Integer> batteryInfo) {
        if(batteryPercentageChangedSink != null) {
            handler.post(() -> batteryPercentageChangedSink.success(batteryInfo));
        }
    }

    /**
     * Delivers the permission outcome through its own stream, separate from the null reply of
     * `handleRequestLocationPermission`.
     */
    public void onLocationPermissionChanged(boolean permissionGranted) {
        if(locationPermissionChangedSink != null) {
            handler.post(() -> locationPermissionChangedSink.success(permissionGranted));
        }
    }
}
