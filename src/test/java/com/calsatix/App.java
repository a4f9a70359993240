/*
 * Base class for Robolectric tests that start MainActivity and act as both the Dart side and the
 * band. startApp resets the listed static fields, turns on the shadowed adapter, registers the
 * service's binder for bindService and builds the activity, keeping its messenger. Subclasses use
 * call and listen to reach the channel handlers directly. They use advertise and connect to play
 * the band's side of scanning and connecting, and notify with repPackets to stream data. call,
 * advertise, connect and notify run the main looper afterwards, so posted work is done before the
 * test checks results.
 */
package com.calsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calsatix.bluetooth.BluetoothLeService;
import com.calsatix.pushflutter.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity under Robolectric as the host does, and plays the Dart side and the band. */
public abstract class App {
    protected static final String BLUETOOTH = "calsatix.com/bluetoothInterface";
    protected static final String ALGORITHM = "calsatix.com/algorithmInterface/";
    protected static final String COUCHBASE = "calsatix.com/couchbaseInterface/";
    protected static final String CRASHLYTICS = "calsatix.com/crashlyticsInterface/";
    /**
     * The address connect uses; advertise takes its address as an argument instead.
     */
    protected static final String BAND = "AA:BB:CC:DD:EE:01";

    /**
     * Pairs of class name and static field name that startApp sets to null by reflection.
     */
    private static final String[][] SINGLETONS = {
            {"com.calsatix.bluetooth.BluetoothLeServiceBridge", "bluetoothLeServiceBridge"},
            {"com.calsatix.algorithminterface.AlgorithmInterface", "sharedAlgorithmInterfaceInstance"},
            {"com.calsatix.algorithminterface.AlgorithmInterfaceBridge", "mSharedAlgorithmInterfaceBridge"},
            {"com.calsatix.couchbase.CouchbaseBridge", "mCouchbaseBridge"},
            {"com.calsatix.couchbase.Couchbase", "couchbase"},
            {"com.calsatix.crashlyticsinterface.CrashlyticsInterfaceBridge", "mCrashlyticsInterfaceBridge"}};

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity activity;
    protected BinaryMessenger messenger;

    /** Each test starts a new process's worth of singletons, as the app does on launch. */
    @Before
    public void startApp() throws Exception {
        for (String[] singleton : SINGLETONS) {
            // A renamed class or field makes Class.forName or getDeclaredField throw, so every
            // test then fails in setup.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // The receiver is null because the fields are static.
            field.set(null, null);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        // The binder is registered before the activity is built, so the activity's bindService
        // receives this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Runs the work the activity posted while starting.
        idle();
    }

    /** What the Dart side got back: "success", "error" or "notImplemented". */
    protected static class Reply {
        /**
         * kind stays null when the handler has not answered by the time call returns; code and
         * message are set only for errors.
         */
        public String kind;
        public Object value;
        public String code;
        public String message;
    }

    protected Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // A channel with no registered handler gives null here, and the next line then throws
        // NullPointerException.
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getMessageHandler(channel);
        // The handler is invoked directly without a codec, so arguments must already be the Java
        // types the standard codec would produce.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply.kind = "success";
                reply.value = result;
            }

            public void error(String code, String message, Object details) {
                reply.kind = "error";
                reply.code = code;
                reply.message = message;
                reply.value = details;
            }

            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        // Replies posted to the main looper are filled in before the Reply is returned.
        idle();
        return reply;
    }

    protected List<Object> listen(String channel, String argument) {
        // The list fills as events arrive, so a test reads it after later steps. Errors appear as
        // "error CODE" strings, and end of stream adds nothing.
        List<Object> events = new ArrayList<>();
        ((EventChannel.StreamHandler) messenger.getMessageHandler(channel)).onListen(argument, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
                events.add("error " + code);
            }

            public void endOfStream() {
            }
        });
        return events;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Keys and values alternate: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A list as the standard codec decodes it. */
    protected static ArrayList<Object> list(Object... values) {
        // Copied into an ArrayList, so the result can grow, unlike the list Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(values));
    }

    /** The band shows up in the running scan. */
    protected static void advertise(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Only scan callbacks registered at this moment get the result, so the app must already be
        // scanning.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
        }
        idle();
    }

    /** Connects to the band through the channel; the band offers its services and accepts. */
    protected BluetoothGatt connect(String version, int battery) {
        // The argument is the address string alone, and after the call the newest GATT for BAND is
        // the one it opened.
        call(BLUETOOTH, "connectToPushBand", BAND);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BAND)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service(BluetoothLeService.PUSH_SERVICE_UUID,
                characteristic(BluetoothLeService.PUSH_DATA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(BluetoothLeService.PUSH_MODE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null)));
        // The version string goes in as its characters, which the service trims and parses, so
        // "12" arrives as 12.
        shadowOf(gatt).addDiscoverableService(service(BluetoothLeService.DEVICE_INFORMATION_SERVICE_UUID,
                characteristic(BluetoothLeService.FIRMWARE_REVISION_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, version.getBytes())));
        shadowOf(gatt).addDiscoverableService(service(BluetoothLeService.BATTERY_SERVICE_UUID,
                characteristic(BluetoothLeService.BATTERY_LEVEL_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) battery})));
        // The services are registered before connecting so the discovery the service starts on
        // connection finds them.
        gatt.connect();
        idle();
        return gatt;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Arrays.stream(characteristics).forEach(service::addCharacteristic);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        // Every characteristic carries a client configuration descriptor so enableNotifications
        // can write to it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        return characteristic;
    }

    /** The band notifies its data characteristic with each packet. */
    protected static void notify(BluetoothGatt gatt, List<byte[]> packets) {
        BluetoothGattCharacteristic data = gatt.getService(BluetoothLeService.PUSH_SERVICE_UUID).getCharacteristic(BluetoothLeService.PUSH_DATA_CHARACTERISTIC_UUID);
        for (byte[] packet : packets) {
            // The value is set before the callback because the service reads the packet from the
            // characteristic object.
            data.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
        }
        // The looper runs once after the whole batch, not after each packet.
        idle();
    }

    /**
     * 60-byte packets of 4 samples at 10 ms: each rep is rest (accZ 1000 milli-g), down and back
     * (800 then 1200), up and back (1300 then 700), 25 packets; then rest packets up to total.
     */
    protected static List<byte[]> repPackets(int reps, int total) {
        List<Integer> samples = new ArrayList<>();
        // Each rep is 100 samples, that is 25 packets. For 2 reps and total 60, 200 samples plus
        // 40 rest samples give 60 packets.
        for (int rep = 0; rep < reps; rep++) {
            for (int[] phase : new int[][]{{10, 1000}, {20, 800}, {20, 1200}, {25, 1300}, {25, 700}}) {
                samples.addAll(java.util.Collections.nCopies(phase[0], phase[1]));
            }
        }
        // Math.max keeps the padding at zero when total is below 25 per rep, so reps stay whole: 1
        // rep with total 10 still gives 25 packets.
        samples.addAll(java.util.Collections.nCopies(Math.max(0, total * 4 - samples.size()), 1000));
        List<byte[]> packets = new ArrayList<>();
        for (int start = 0; start + 4 <= samples.size(); start += 4) {
            // Each packet holds four 7-byte samples at offsets 0, 23, 30 and 53, little-endian.
            // Each sample is a byte 10, two zero shorts and the accZ short, with 16 bytes skipped
            // after the first and third, making 60 bytes.
            ByteBuffer packet = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 4; i++) {
                packet.put((byte) 10).putShort((short) 0).putShort((short) 0).putShort(samples.get(start + i).shortValue());
                packet.position(packet.position() + (i % 2 == 0 ? 16 : 0));
            }
            packets.add(packet.array());
        }
        return packets;
    }

    /** The startSet arguments as the Dart side sends them, for one set of 100 kg back squats. */
    protected static HashMap<String, Object> setInformation(boolean realTime) {
        // One list instance serves as loadsKg in all three profiles.
        List<Object> one = list(60.0);
        // realTime becomes exercise.isRealTime, and numbers use the boxed Integer, Long and Double
        // types the codec yields.
        return map("user", map("userId", "user-1", "age", 30, "weight", 70.0),
                "session", map("sessionId", "session-1"),
                "exercise", map("exerciseName", "Back Squat", "loadKg", 100.0, "startTime", 1700000000000L, "setNumber", 1, "isRealTime", realTime),
                "deviceInfo", map("batteryChargeV", 3.9, "batteryChargeRemainingPercent", 88),
                "performanceProfile", map(
                        "loadVelocityProfile", map("loadsKg", one, "averageVelocitiesMetersPerSecond", list(0.9), "oneRMKg", 0.0,
                                "minimumAverageVelocityThresholdMetersPerSecond", 0.3, "zeroLoadAverageVelocityMetersPerSecond", 0.0,
                                "loadAtZeroAverageVelocityKg", 0.0, "slopeAverage", 0.0, "peakVelocitiesMetersPerSecond", list(1.3),
                                "minimumPeakVelocityThresholdMetersPerSecond", 0.5, "zeroLoadPeakVelocityMetersPerSecond", 0.0,
                                "loadAtZeroPeakVelocityKg", 0.0, "slopePeak", 0.0, "rValueAverage", 0.0, "rValuePeak", 0.0),
                        "loadPowerProfile", map("loadsKg", one, "averagePowers", list(500.0), "peakPowers", list(900.0),
                                "loadAtMaxAveragePowerKg", 60.0, "loadAtMaxPeakPowerKg", 60.0, "maxAveragePowerW", 500.0, "maxPeakPowerW", 900.0,
                                "leadingCoefficientAverage", 0.0, "leadingCoefficientPeak", 0.0, "rValueAverage", 0.0, "rValuePeak", 0.0),
                        "loadForceProfile", map("loadsKg", one, "averageForcesN", list(600.0), "peakForcesN", list(800.0),
                                "zeroLoadAverageForceN", 0.0, "zeroLoadPeakForceN", 0.0, "maxLoadAverageForceN", 600.0, "maxLoadPeakForceN", 800.0,
                                "slopeForAverageForces", 0.0, "slopeForPeakForces", 0.0, "rValueAverage", 0.0, "rValuePeak", 0.0)),
                "pbFilePath", "/tmp/band.pb",
                "phoneInfo", map("manufacturer", "Google", "version", 34),
                "protobufRecommendationInfo", map("restTimeBeforeSetS", 90, "loadRecommendationOfLastSetKg", 95.0, "setVelocityOfLastSetMPerS", 0.6,
                        "velocityLossPercentageOfTheLastSet", 10, "numberOfRepsOfLastSet", 5, "totalNumberOfRepsExercise", 5,
                        "totalNumberOfRepsSession", 10, "totalWorkKjExercise", 2.0, "totalWorkKjSession", 4.0, "volumeLoadKgExercise", 500.0,
                        "volumeLoadKgSession", 1000.0, "totalActiveTimeSExercise", 30, "totalActiveTimeSession", 60, "totalTimeSExercise", 120,
                        "totalTimeSSession", 600));
    }
}
