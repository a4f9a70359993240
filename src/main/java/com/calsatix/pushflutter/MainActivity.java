/*
 * Flutter host activity that loads the native AlgorithmInterface library when the class loads. It
 * then registers the generated plugins in configureFlutterEngine and sets up method channels for
 * the Bluetooth LE, algorithm, Couchbase and Crashlytics bridges on the engine's binary messenger.
 * The system's location permission results are passed on to the Bluetooth bridge.
 */
package com.calsatix.pushflutter;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.calsatix.algorithminterface.AlgorithmInterfaceBridge;
import com.calsatix.bluetooth.BluetoothLeServiceBridge;
import com.calsatix.couchbase.CouchbaseBridge;
import com.calsatix.crashlyticsinterface.CrashlyticsInterfaceBridge;
import com.calsatix.helpers.BLEUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    static {
        // Runs once when the class is loaded, before any engine configuration, so the native
        // library is in place before any bridge is set up.
        System.loadLibrary("AlgorithmInterface");
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // The Bluetooth bridge gets this activity as well as the application context;
        // onRequestPermissionsResult later reaches it through getSharedInstance.
        BluetoothLeServiceBridge.initNewInstance(this, getApplicationContext()).setupMethodChannels(flutterEngine.getDartExecutor().getBinaryMessenger());

        AlgorithmInterfaceBridge.initSharedAlgorithmInterfaceBridge().setupMethodChannels(flutterEngine.getDartExecutor().getBinaryMessenger());

        CouchbaseBridge.initSharedCouchbaseBridge(getApplicationContext()).setupMethodChannels(flutterEngine.getDartExecutor().getBinaryMessenger());

        CrashlyticsInterfaceBridge.initSharedCrashlyticsInterfaceBridgeInstance().setupMethodChannels(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only the result of the location permission request is handled; other codes are
            // ignored here.
            if (requestCode == BLEUtils.PERMISSION_REQUEST_LOCATION){
                // An empty result array, as Android returns for an interrupted request, counts as
                // denied; only the first entry is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BluetoothLeServiceBridge.getSharedInstance().onLocationPermissionChanged(true);
                } else {
                    BluetoothLeServiceBridge.getSharedInstance().onLocationPermissionChanged(false);
                }
            }
        }
}
