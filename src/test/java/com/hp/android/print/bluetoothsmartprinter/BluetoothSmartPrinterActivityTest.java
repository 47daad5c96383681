/*
 * Checks how BluetoothSmartPrinterActivity handles its location permission request. Clicking the
 * grant button asks for fine location with request code 10, and the screen finishes only when the
 * result grants it. Denied and interrupted results are fed straight into
 * onRequestPermissionsResult with the same code and leave the screen open.
 */
package com.hp.android.print.bluetoothsmartprinter;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.hp.android.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test builds the activity with setup(), so it is created, started and resumed before any
 * permission step.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSmartPrinterActivityTest {

    @Test
    public void asksForTheLocationAndClosesOnceItIsGranted() {
        BluetoothSmartPrinterActivity activity = Robolectric.buildActivity(BluetoothSmartPrinterActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        // The request is read back through the shadow's last requested permission; no system
        // dialog appears.
        activity.findViewById(R.id.button_grant_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // The app's permission state is set to granted before the result is delivered, so it
        // agrees with the granted result passed in.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staysOpenWhenTheLocationIsDenied() {
        BluetoothSmartPrinterActivity activity = Robolectric.buildActivity(BluetoothSmartPrinterActivity.class).setup().get();

        activity.onRequestPermissionsResult(10, new String[] {ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void staysOpenWhenTheRequestIsInterrupted() {
        BluetoothSmartPrinterActivity activity = Robolectric.buildActivity(BluetoothSmartPrinterActivity.class).setup().get();

        // an interrupted request comes back with no permissions and no results
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }
}
