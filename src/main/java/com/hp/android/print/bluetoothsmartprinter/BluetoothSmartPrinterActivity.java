/*
 * Shows a screen that asks for fine location permission and closes itself once that permission is
 * held. onCreate wires the grant button and the done text to onClick. The grant button asks
 * PermissionHelper for the permission, and the answer comes back through
 * onRequestPermissionsResult, which passes the first result to the helper and finishes the screen
 * on a grant. onResume checks the permission again, so coming back to the screen with it already
 * granted also closes it.
 */
package com.hp.android.print.bluetoothsmartprinter;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hp.android.print.PageChangeListener;
import com.hp.android.print.R;
import com.hp.android.print.utils.PermissionHelper;

public class BluetoothSmartPrinterActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate, before onResume or any click can use it.
     */
    PermissionHelper permissionHelper;

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.button_grant_permission:
                // Request code REQUEST_LOCATION comes back to onRequestPermissionsResult.
                permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.cAccessFineLocationBLE, PermissionHelper.REQUEST_LOCATION);
                break;
            case R.id.txt_btn_done_du:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the listeners are attached, so no click can reach a null helper.
        permissionHelper = new PermissionHelper(this);

        setContentView(R.layout.bluetooth_smart_printer);

        Button enableLocationTurnOnButton = (Button) findViewById(R.id.button_grant_permission);
        enableLocationTurnOnButton.setOnClickListener(this);

        TextView doneTv = (TextView) findViewById(R.id.txt_btn_done_du);
        doneTv.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads only the first entry; an empty result array, as from an interrupted request, is
        // ignored.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        permissionHelper.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0], new PageChangeListener() {
            @Override
            public void onPermissionResult(int requestCode, boolean granted) {
                if (granted) {
                    // Only a grant closes the screen; after a denial it stays open so the user can
                    // tap the grant button again or press done.
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean hasPermision = permissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasPermision) {
            finish();
        }
    }

}
