/*
 * Drives MainActivity under Robolectric from a text script, standing in for both the Dart code and
 * the band. play builds the service, registers its binder for bindService and starts the activity.
 * It then reads the file named by the calls system property line by line. Each line is echoed with
 * "> ", dispatched, and followed by running the main looper, so posted work and replies print
 * before the next line. Method calls and event listens go straight to the handlers registered on
 * the engine's messenger. Band lines drive the shadowed adapter, scanner and GATT objects the
 * service uses. Replies and events print in the script's own notation.
 */
package com.calsatix.start;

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
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.calsatix.bluetooth.BluetoothLeService;
import com.calsatix.pushflutter.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs MainActivity under Robolectric (the Android host) and plays the Dart side and
 * the band from the calls file named by -Dcalls, printing every reply and every event. Lines:
 * <pre>
 * call CHANNEL METHOD [JSON]        a method call; {"$bytes":"HEX"} stands for a byte array
 * listen CHANNEL ARGUMENT           listens on an event channel
 * band advertise NAME ADDRESS       a band is seen by the running scan
 * band connect ADDRESS VERSION BATTERY   the band accepts the connection the app asked for
 * band notify ADDRESS HEX           a data packet (60 bytes) from the band
 * band battery ADDRESS LEVEL        a battery level notification
 * band reps ADDRESS COUNT          the packets of COUNT lifts (see repPackets)
 * grant PERMISSION                  the user granted a permission (e.g. ACCESS_FINE_LOCATION)
 * permission-result CODE granted|denied   the system answers a permission request
 * location on|off                   the phone's location service
 * wait MILLIS                       lets background work (live queries, replication) go on
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private BinaryMessenger messenger;

    @Test
    public void play() throws Exception {
        // Bluetooth is reported on before the service or activity asks the adapter for anything.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The host's part of bindService: the bridge gets the service's own binder.
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        // Registering the binder before the activity is built lets the activity's bindService
        // receive this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later call and listen lines find their handlers through this messenger.
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        idle();
        // A missing calls property makes Paths.get throw NullPointerException before any line
        // runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // Call lines split into at most four words, so the JSON argument may contain
                // spaces. Other lines split on every run of whitespace.
                play(line.startsWith("call") ? line.split("\\s+", 4) : line.split("\\s+"));
            } catch (Throwable e) {
                // What would crash the app is printed, and the calls go on.
                System.out.println("crash " + e);
            }
            // Runs main-looper work after every line, whether or not the line crashed.
            idle();
        }
    }

    private void play(String[] word) throws Exception {
        // Missing words throw ArrayIndexOutOfBoundsException, which the caller prints as a crash.
        switch (word[0]) {
            case "call":
                // The handler is invoked directly, with no message codec in between. Arguments are
                // exactly what fromJson builds: "call CH M 5" passes the Integer 5.
                MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getMessageHandler(word[1]);
                // A call line without JSON passes null arguments.
                Object arguments = word.length > 3 ? fromJson(new JSONTokener(word[3]).nextValue()) : null;
                handler.onMethodCall(new MethodCall(word[2], arguments), new MethodChannel.Result() {
                    public void success(Object result) {
                        System.out.println("reply " + word[2] + ": success " + show(result));
                    }

                    public void error(String code, String message, Object details) {
                        System.out.println("reply " + word[2] + ": error " + code + " " + message + " " + show(details));
                    }

                    public void notImplemented() {
                        System.out.println("reply " + word[2] + ": notImplemented");
                    }
                });
                break;
            case "listen":
                // Events print with both the channel and the argument, so two listens on one
                // channel stay apart.
                String name = word[1] + " " + word[2];
                ((EventChannel.StreamHandler) messenger.getMessageHandler(word[1])).onListen(word[2], new EventChannel.EventSink() {
                    public void success(Object event) {
                        System.out.println("event " + name + ": " + show(event));
                    }

                    public void error(String code, String message, Object details) {
                        System.out.println("event " + name + ": error " + code + " " + message);
                    }

                    public void endOfStream() {
                        System.out.println("event " + name + ": end");
                    }
                });
                break;
            case "band":
                playBand(word);
                break;
            case "grant":
                // The word is appended to the permission prefix, so the line names the permission
                // without it.
                shadowOf(app).grantPermissions("android.permission." + word[1]);
                break;
            case "permission-result":
                // The request code comes from the line, but the result always names
                // ACCESS_FINE_LOCATION with a single answer. Any word other than "granted" counts
                // as denied.
                activity.onRequestPermissionsResult(Integer.parseInt(word[1]), new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                        new int[]{"granted".equals(word[2]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "wait":
                // Sleeps the test thread so background threads can run; main-looper work still
                // waits for the idle after the line.
                Thread.sleep(Long.parseLong(word[1]));
                break;
            case "location":
                // Only the GPS provider is switched, and the service counts location as on when
                // GPS or network is enabled.
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, "on".equals(word[1]));
                break;
            default:
                System.out.println("unknown line");
        }
    }

    private void playBand(String[] word) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Advertise lines carry the address third, after the name; every other band line carries
        // it second.
        BluetoothDevice device = adapter.getRemoteDevice(word[word[1].equals("advertise") ? 3 : 2]);
        switch (word[1]) {
            case "advertise":
                shadowOf(device).setName(word[2]);
                // Only scan callbacks registered at this moment get the result, so an advertise
                // line before the app starts scanning reaches nobody.
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
                }
                break;
            case "connect":
                // Takes the newest GATT for this address, so a connect line belongs after the
                // app's own connect call.
                BluetoothGatt gatt = lastGatt(device);
                BluetoothGattService band = new BluetoothGattService(BluetoothLeService.PUSH_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                addCharacteristic(band, BluetoothLeService.PUSH_DATA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                addCharacteristic(band, BluetoothLeService.PUSH_MODE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
                BluetoothGattService information = new BluetoothGattService(BluetoothLeService.DEVICE_INFORMATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // VERSION goes in as its characters, which the service trims and parses as a
                // decimal.
                addCharacteristic(information, BluetoothLeService.FIRMWARE_REVISION_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ, word[3].getBytes());
                BluetoothGattService battery = new BluetoothGattService(BluetoothLeService.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                addCharacteristic(battery, BluetoothLeService.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) Integer.parseInt(word[4])});
                // The services are registered before connect so the discovery started on
                // connection finds all three.
                shadowOf(gatt).addDiscoverableService(band);
                shadowOf(gatt).addDiscoverableService(information);
                shadowOf(gatt).addDiscoverableService(battery);
                gatt.connect();
                break;
            case "notify":
            case "battery":
                BluetoothGatt connected = lastGatt(device);
                // Both kinds look the characteristic up among the newest GATT's services, so they
                // belong after a connect line.
                BluetoothGattCharacteristic characteristic = "notify".equals(word[1])
                        ? connected.getService(BluetoothLeService.PUSH_SERVICE_UUID).getCharacteristic(BluetoothLeService.PUSH_DATA_CHARACTERISTIC_UUID)
                        : connected.getService(BluetoothLeService.BATTERY_SERVICE_UUID).getCharacteristic(BluetoothLeService.BATTERY_LEVEL_CHARACTERISTIC_UUID);
                byte[] value = "notify".equals(word[1]) ? hex(word[3]) : new byte[]{(byte) Integer.parseInt(word[3])};
                // The value is stored on the characteristic before the callback, because the
                // service reads packets and levels from the characteristic object.
                characteristic.setValue(value);
                shadowOf(connected).getGattCallback().onCharacteristicChanged(connected, characteristic, value);
                break;
            case "reps":
                for (byte[] packet : repPackets(Integer.parseInt(word[3]))) {
                    // Each packet is replayed as its own notify line through its hex text.
                    playBand(new String[]{"band", "notify", word[2], hexText(packet)});
                }
                break;
            default:
                System.out.println("unknown band line");
        }
    }

    /**
     * Band packets of whole reps, 10 ms a sample: rest (accZ 1000 milli-g), down and back (800
     * then 1200), up and back (1300 then 700); 4 samples a packet, quaternions left zero. The band
     * goes on streaming rest until the packets fill batches of 8.
     */
    static List<byte[]> repPackets(int reps) {
        List<Integer> samples = new ArrayList<>();
        // Each rep adds 100 samples (10+20+20+25+25). Afterwards rest is added 4 samples at a time
        // until the count is a multiple of 32. For 1 rep, 100 samples pad to 128, giving 32
        // packets; 0 reps give none.
        while (samples.size() < reps * 100 || samples.size() % 32 != 0) {
            // The phase table is picked on each pass. Whole reps are added until reps*100 samples
            // exist, and single rest chunks after that.
            int[][] phases = samples.size() < reps * 100 ? new int[][]{{10, 1000}, {20, 800}, {20, 1200}, {25, 1300}, {25, 700}} : new int[][]{{4, 1000}};
            for (int[] phase : phases) {
                for (int i = 0; i < phase[0]; i++) {
                    samples.add(phase[1]);
                }
            }
        }
        List<byte[]> packets = new ArrayList<>();
        for (int start = 0; start + 4 <= samples.size(); start += 4) {
            // Each sample takes 7 bytes, little-endian: a byte 10, two zero shorts and the accZ
            // short. Skipping 16 bytes after samples 0 and 2 puts the samples at offsets 0, 23, 30
            // and 53, so the fourth ends at byte 60.
            ByteBuffer packet = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 4; i++) {
                packet.put((byte) 10).putShort((short) 0).putShort((short) 0).putShort((short) (int) samples.get(start + i));
                packet.position(packet.position() + (i % 2 == 0 ? 16 : 0));
            }
            packets.add(packet.array());
        }
        return packets;
    }

    private static String hexText(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, with negative bytes shown unsigned: -1 gives ff.
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static BluetoothGatt lastGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT opened for this device is the service's newest connection; an empty list
        // throws.
        return gatts.get(gatts.size() - 1);
    }

    private static void addCharacteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        // Every characteristic gets a client configuration descriptor so the service's
        // enableNotifications finds one. A null value leaves the value unset.
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where posted work and callbacks wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] hex(String text) {
        // Reads two hex digits per byte, in either case: "0aff" gives 10 and -1. An odd final
        // digit is dropped, and non-hex text throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** JSON as the standard codec hands it over: maps, lists, Integer/Long/Double, byte[]. */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // Only an object whose single key is $bytes becomes a byte array. An object with
            // $bytes beside other keys becomes a HashMap like any other.
            if (object.length() == 1 && object.has("$bytes")) {
                return hex(object.getString("$bytes"));
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; strings, booleans and numbers pass through as the tokener
        // produced them.
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        // Maps print as {key: value}, lists and object arrays as [...], and byte arrays in the
        // $bytes form. Strings print in double quotes, double arrays through Arrays.toString, and
        // anything else through String.valueOf.
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A separator is added only once the builder holds more than the opening brace, so
                // the first entry has no leading comma.
                text.append(text.length() > 1 ? ", " : "").append(show(entry.getKey())).append(": ").append(show(entry.getValue()));
            }
            return text.append("}").toString();
        }
        if (value instanceof Collection) {
            // Collections go through their array form, so lists and sets print like object arrays.
            return show(((Collection<?>) value).toArray());
        }
        if (value instanceof byte[]) {
            return "{\"$bytes\": \"" + hexText((byte[]) value) + "\"}";
        }
        if (value instanceof Object[]) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                text.append(text.length() > 1 ? ", " : "").append(show(item));
            }
            return text.append("]").toString();
        }
        if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        }
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
