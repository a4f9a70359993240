/*
 * Checks the Bluetooth method channel against Robolectric's shadow adapter, scanner, GATT,
 * location manager and activity. Each test registers event listeners first, then calls a channel
 * method and simulates band traffic through the advertise and connect helpers. It then asserts on
 * the recorded events and on the shadow state. Together the tests cover scanning and its reports,
 * connecting and disconnecting, mode switching, location permission and service checks, and
 * handing a set over to the algorithm singleton.
 */
package com.calsatix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.calsatix.App;
import com.calsatix.algorithminterface.AlgorithmInterface;
import com.calsatix.pushflutter.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceBridgeTest extends App {

    @Test
    public void scanReportsBandsOnlyAndClearsThePeripheralsAfterEachReport() {
        // The scan runs from scanForPushBands onward; each advertisement below may or may not
        // produce an onBandsFound event.
        List<Object> found = listen(BLUETOOTH + "/onBandsFound", "onBandsFound");
        assertEquals("Success", call(BLUETOOTH, "scanForPushBands", null).value);
        advertise("PUSH-1", BAND);
        advertise("Headphones", "AA:BB:CC:DD:EE:02");
        advertise("PUSH-2", "AA:BB:CC:DD:EE:03");
        // Headphones is never reported. Each report holds only the band found since the previous
        // one: PUSH-2's report does not repeat PUSH-1, so the list is emptied after every report.
        assertEquals(List.of(List.of(Map.of("name", "PUSH-1", "address", BAND)),
                List.of(Map.of("name", "PUSH-2", "address", "AA:BB:CC:DD:EE:03"))), found);
    }

    @Test
    public void stopScanEndsTheScan() {
        call(BLUETOOTH, "scanForPushBands", null);
        assertEquals("success", call(BLUETOOTH, "stopScanningForPushBands", null).value);
        // Stopping the scan removes its callback from the shadow scanner, so no further results
        // can arrive.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void clearPeripheralsArrayForgetsBandsFoundWithoutAListener() {
        call(BLUETOOTH, "scanForPushBands", null);
        advertise("PUSH-1", BAND);
        assertEquals("success", call(BLUETOOTH, "clearPeripheralsArray", null).kind);
        // PUSH-1 was found while nobody listened and was then cleared, so the first report after
        // listening holds PUSH-2 alone.
        List<Object> found = listen(BLUETOOTH + "/onBandsFound", "onBandsFound");
        advertise("PUSH-2", "AA:BB:CC:DD:EE:03");
        assertEquals(List.of(List.of(Map.of("name", "PUSH-2", "address", "AA:BB:CC:DD:EE:03"))), found);
    }

    @Test
    public void connectReportsConnectionVersionAndBatteryAndDisconnectReportsTheLoss() {
        List<Object> connected = listen(BLUETOOTH + "/onBandConnected", "onBandConnected");
        List<Object> version = listen(BLUETOOTH + "/onBandVersion", "onBandVersion");
        List<Object> battery = listen(BLUETOOTH + "/onBatteryPercentageChanged", "onBatteryPercentageChanged");
        // connect simulates a band that answers with version 7 and battery 88.
        BluetoothGatt gatt = connect("7", 88);
        assertEquals(List.of(true), connected);
        assertEquals(List.of(7), version);
        assertEquals(List.of(Map.of("batteryPercentage", 88)), battery);
        assertEquals("Success", call(BLUETOOTH, "disconnectFromPushBand", null).value);
        // Disconnecting sends a second onBandConnected event carrying false, and the GATT is
        // closed, not only disconnected.
        assertEquals(List.of(true, false), connected);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void modeChangesAreConfirmedByTheBandAndFailWithoutOne() {
        List<Object> modes = listen(BLUETOOTH + "/onModeChanged", "onModeChanged");
        // With no band connected nothing can confirm the mode, so the call fails with this code.
        assertEquals("MODE CHANGE FAILURE", call(BLUETOOTH, "turnOnCommandMode", null).code);
        connect("7", 88);
        assertEquals("Success", call(BLUETOOTH, "turnOnCommandMode", null).value);
        assertEquals("Success", call(BLUETOOTH, "turnOnStreamMode", null).value);
        // The onModeChanged events carry the confirmed mode values in the order the calls were
        // made.
        assertEquals(List.of(BluetoothLeService.COMMAND_MODE_VALUE, BluetoothLeService.STREAM_MODE_VALUE), modes);
    }

    @Test
    public void locationPermissionIsCheckedAndRequestedWithCode99() {
        // Robolectric grants no permissions by default, so the check starts out false.
        assertEquals(false, call(BLUETOOTH, "checkLocationPermissions", null).value);
        assertEquals("success", call(BLUETOOTH, "requestLocationPermission", null).kind);
        // The request goes through the activity with request code 99.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        assertEquals(true, call(BLUETOOTH, "checkLocationPermissions", null).value);
        // After a rotation the request goes to the new activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The messenger must come from the new engine so that the following call reaches the new
        // activity's channels.
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        call(BLUETOOTH, "requestLocationPermission", null);
        // Request code 99 on the new activity shows the request follows the latest activity
        // instead of staying with the first one.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationServiceIsCheckedAndItsSettingsOpened() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the service is reported as off.
        assertEquals(false, call(BLUETOOTH, "checkIsLocationServiceOn", null).value);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Turning on the network provider alone is enough for the service to be reported as on.
        assertEquals(true, call(BLUETOOTH, "checkIsLocationServiceOn", null).value);
        call(BLUETOOTH, "requestLocationServiceActivation", null);
        // Activation opens the system location settings screen rather than enabling anything
        // itself.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startSetHandsTheSetInformationOverAndStartsCollecting() {
        // The algorithm singleton is idle before startSet. Afterwards it is collecting, and it is
        // in real-time mode as setInformation(true) asked.
        assertFalse(AlgorithmInterface.getSharedAlgorithmInterfaceInstance().isCollectingData());
        assertEquals("Success", call(BLUETOOTH, "startSet", setInformation(true)).value);
        assertTrue(AlgorithmInterface.getSharedAlgorithmInterfaceInstance().isCollectingData());
        assertTrue(AlgorithmInterface.getSharedAlgorithmInterfaceInstance().isRealTime());
    }
}
