/*
 * Starts the app's activity through App and checks that the native library and every channel
 * answer, and how permission results are forwarded as events.
 */
package com.calsatix.pushflutter;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import com.calsatix.App;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends App {

    @Test
    public void startsWithTheNativeLibraryAndAllFourChannelsAnswering() {
        // The native library answers through the algorithm channel.
        assertEquals("success", call(ALGORITHM, "getPushCoreVersion", null).kind);
        // An unknown method answering notImplemented shows that a handler is registered on that
        // channel.
        assertEquals("notImplemented", call(ALGORITHM, "noSuchMethod", null).kind);
        assertEquals("notImplemented", call(BLUETOOTH, "noSuchMethod", null).kind);
        assertEquals("notImplemented", call(COUCHBASE, "noSuchMethod", null).kind);
        assertEquals("User Identifier set", call(CRASHLYTICS, "setUserIdentifier", map("identifier", "user-1")).value);
    }

    @Test
    public void onlyTheLocationRequestCodeReachesTheLocationPermissionEvent() {
        List<Object> events = listen(BLUETOOTH + "/onLocationPermissionChanged", "onLocationPermissionChanged");
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
        // Request code 98 produces no event; only 99 does, a granted result giving true and an
        // empty result array giving false.
        activity.onRequestPermissionsResult(98, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(99, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(99, permissions, new int[0]);
        idle();
        assertEquals(List.of(true, false), events);
    }
}
