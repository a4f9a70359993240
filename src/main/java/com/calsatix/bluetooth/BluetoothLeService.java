/*
 * Runs the phone's side of a Bluetooth LE link to a band as a bound Android service. Scan results
 * pass a name filter into an address-keyed map, and the whole map goes to BluetoothLeServiceBridge
 * after each hit. connectToPushBand opens one GATT connection. Its callback then walks a fixed
 * chain: firmware read, battery read, data notifications, battery notifications. Data
 * notifications go to the shared AlgorithmInterface. Versions, battery levels, connection changes
 * and mode confirmations go to the bridge. initialize must run before scanning, connecting or the
 * location check, which use the context and adapter it stores.
 */
package com.calsatix.bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.calsatix.algorithminterface.AlgorithmInterface;
import com.calsatix.helpers.BLEUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Talks Bluetooth LE to the PUSH band: scans for bands, connects over GATT, reads the band's
 * version and battery level, switches its mode and hands its data notifications to the
 * AlgorithmInterface. Results go to the BluetoothLeServiceBridge.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /** A scanned device is a band when its advertised name starts with this prefix. */
    public static final String PUSH_BAND_NAME_PREFIX = "PUSH";

    /** The band's own service, with its data (notify) and mode (write) characteristics. */
    public static final UUID PUSH_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc0001");
    public static final UUID PUSH_DATA_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dc0001");
    public static final UUID PUSH_MODE_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dc0001");

    /** Standard Device Information (firmware revision) and Battery services. */
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The mode strings the bridge passes to setMode, and the mode byte written for each. */
    public static final String COMMAND_MODE = "com.example.bluetooth.COMMAND_MODE";
    public static final String STREAM_MODE = "com.example.bluetooth.STREAM_MODE";
    public static final int COMMAND_MODE_VALUE = 1;
    public static final int STREAM_MODE_VALUE = 2;

    /** Key of the battery level in the map sent to onBatteryPercentageChanged. */
    public static final String BATTERY_PERCENTAGE_KEY = "batteryPercentage";

    private final IBinder binder = new LocalBinder();
    /**
     * Bands seen by the scan, keyed by address, so repeat advertisements of one band overwrite its
     * entry. Insertion order is kept, so a band stays where it first appeared in the list sent to
     * the bridge.
     */
    private final Map<String, BluetoothDevice> peripherals = new LinkedHashMap<>();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The one open connection. connectToPushBand sets it and the disconnected callback clears it;
     * setMode writes through it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * True between the connected and disconnected callbacks; setMode refuses to write while it is
     * false.
     */
    private boolean isConnected = false;

    /**
     * Returned by onBind; getService hands back this instance, so a local client calls the methods
     * below directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Calling it again replaces both the stored context and the adapter.
     */
    public void initialize(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices with no name, or with a name not starting with the prefix, are dropped. The
            // test is case-sensitive, so "push-1" is ignored.
            if (name == null || !name.startsWith(PUSH_BAND_NAME_PREFIX)) {
                return;
            }
            peripherals.put(device.getAddress(), device);
            // On every hit the bridge receives the full list of bands seen so far, not just the
            // new one. Two bands seen give a list of two maps, each with a name and an address.
            ArrayList<HashMap<String, String>> bands = new ArrayList<>();
            for (BluetoothDevice band : peripherals.values()) {
                HashMap<String, String> bandInfo = new HashMap<>();
                bandInfo.put("name", band.getName());
                bandInfo.put("address", band.getAddress());
                bands.add(bandInfo);
            }
            BluetoothLeServiceBridge.getSharedInstance().onBandsFound(bands);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
        }
    };

    /**
     * Scans with no filters or settings; the name test in onScanResult picks out bands. The scan
     * runs until cancelScanningForPushBands stops this same callback.
     */
    public void scanForPushBands() {
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void cancelScanningForPushBands() {
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Forgets earlier bands, so the next list sent to the bridge holds only bands seen after this
     * call.
     */
    public void clearPeripherals() {
        peripherals.clear();
    }

    public void connectToPushBand(String address) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection. The GATT object is stored at once, but
        // isConnected turns true only when onConnectionStateChange reports the connection.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnectFromPushBand() {
        if (bluetoothGatt != null) {
            // Only asks for the disconnection; closing the GATT and clearing the field wait for
            // the disconnected callback.
            bluetoothGatt.disconnect();
        }
    }

    public void setMode(String mode) {
        // STREAM_MODE writes 2, and any other string, COMMAND_MODE included, writes 1. It throws
        // when no band is connected, when the band lacks the band service, or when the write
        // cannot be started. The band's acceptance arrives later in onCharacteristicWrite.
        BluetoothGattService service = bluetoothGatt == null || !isConnected ? null : bluetoothGatt.getService(PUSH_SERVICE_UUID);
        if (service == null) {
            throw new IllegalStateException("No band connected");
        }
        BluetoothGattCharacteristic modeCharacteristic = service.getCharacteristic(PUSH_MODE_CHARACTERISTIC_UUID);
        modeCharacteristic.setValue(new byte[]{(byte) (STREAM_MODE.equals(mode) ? STREAM_MODE_VALUE : COMMAND_MODE_VALUE)});
        if (!bluetoothGatt.writeCharacteristic(modeCharacteristic)) {
            throw new IllegalStateException("Mode write failed");
        }
    }

    public boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void requestLocationServiceActivation(Activity activity) {
        // Only opens the system's location settings screen; callers learn the outcome by calling
        // isLocationServiceEnabled again.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        // Returns null when the service is absent as well as when the characteristic is, so
        // callers test a single value.
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Turns on notifications of a characteristic; false when the band lacks it. */
    private boolean enableNotifications(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        // Notifications are enabled locally first, then in the band through its client
        // configuration descriptor. The result says whether that descriptor write was started; its
        // completion arrives in onDescriptorWrite.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    // GATT requests run one at a time: version read, battery read, data notifications, battery
    // notifications, each started from the callback of the one before.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only the new state decides what happens.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                // A high connection priority is requested only when BLEUtils says this
                // manufacturer needs it.
                if (BLEUtils.doesRequireConnectionPriorityChange(Build.MANUFACTURER)) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // The bridge hears of the connection before service discovery starts, so the
                // version and battery level reach it after this.
                BluetoothLeServiceBridge.getSharedInstance().onBandConnected(true);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                // The GATT is closed and the field cleared here. A later setMode then throws, and
                // a new connectToPushBand starts from a fresh object.
                gatt.close();
                bluetoothGatt = null;
                BluetoothLeServiceBridge.getSharedInstance().onBandConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery status is not checked. Without a firmware revision characteristic nothing
            // is read, the chain stops here, and battery reads and notifications stay off.
            BluetoothGattCharacteristic firmware = getCharacteristic(gatt, DEVICE_INFORMATION_SERVICE_UUID, FIRMWARE_REVISION_CHARACTERISTIC_UUID);
            if (firmware != null) {
                gatt.readCharacteristic(firmware);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is logged and starts no next step, so the chain ends at that read.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Read failed: " + characteristic.getUuid());
            } else if (FIRMWARE_REVISION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                try {
                    // The version text is trimmed and read as a decimal, so "12\n" gives 12. Text
                    // like "1.2" fails, is logged, and no version is sent; the battery read
                    // follows either way.
                    BluetoothLeServiceBridge.getSharedInstance().onBandVersion(Integer.parseInt(characteristic.getStringValue(0).trim()));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Unreadable band version: " + characteristic.getStringValue(0));
                }
                BluetoothGattCharacteristic battery = getCharacteristic(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID);
                if (battery != null) {
                    gatt.readCharacteristic(battery);
                }
            } else if (BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // The level is reported before data notifications are enabled; that enabling
                // starts the next step.
                onBatteryLevel(characteristic);
                enableNotifications(gatt, PUSH_SERVICE_UUID, PUSH_DATA_CHARACTERISTIC_UUID);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the data characteristic's descriptor write leads on. The battery descriptor's
            // write also arrives here but ends the chain, and write status is not checked.
            if (PUSH_DATA_CHARACTERISTIC_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableNotifications(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful mode write is reported, passing the byte setMode wrote: 1 or 2.
            if (status == BluetoothGatt.GATT_SUCCESS && PUSH_MODE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                BluetoothLeServiceBridge.getSharedInstance().onModeChanged(characteristic.getValue()[0]);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (PUSH_DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                AlgorithmInterface algorithmInterface = AlgorithmInterface.getSharedAlgorithmInterfaceInstance();
                // The real-time flag is read on each packet, so a change in AlgorithmInterface
                // takes effect from the next notification.
                if (algorithmInterface.isRealTime()) {
                    algorithmInterface.handleRealTimePushCoreEvent(characteristic);
                } else {
                    algorithmInterface.handleNonRealTimePushCoreEvent(characteristic);
                }
            } else if (BATTERY_LEVEL_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // Arrives once battery notifications were enabled at the end of the chain, and
                // each level is reported just like the first read.
                onBatteryLevel(characteristic);
            }
        }
    };

    private void onBatteryLevel(BluetoothGattCharacteristic characteristic) {
        HashMap<String, Integer> batteryInfo = new HashMap<>();
        // Byte 0 is read as unsigned, so values run from 0 to 255 and a stored 88 reports 88.
        batteryInfo.put(BATTERY_PERCENTAGE_KEY, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        BluetoothLeServiceBridge.getSharedInstance().onBatteryPercentageChanged(batteryInfo);
    }
}
