/*
 * Hosts the service tab's child activities: it starts the map activity and then shows the list
 * activity as its content, but only once fine location permission is granted. If the permission is
 * already held this happens in onCreate. Otherwise the permission is requested, and the same two
 * steps run from onRequestPermissionsResult when the first result is a grant. onCreate sets the
 * static instance so other classes in the package can reach the group.
 */
package com.hp.android.print.printer;

import android.Manifest;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.hp.android.print.R;
import com.hp.android.print.utils.PermissionHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ServiceTabActivityGroup extends ActivityGroup {

	public static ServiceTabActivityGroup instance;
	
	protected static ServiceTabActivityGroup getInstance() {
		return instance; 
	}

	/**
	 * Each child gets a copy of the group's intent, so both see its extras. The class name serves
	 * as the child's id in the LocalActivityManager.
	 */
	private Window startTabActivity(Context ctx, Class<?> clazz) {
		ComponentName name = new ComponentName(ctx, clazz);
		
        Intent tempIntent = new Intent(getIntent()).setComponent(name).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return getLocalActivityManager().startActivity(clazz.getName(), tempIntent);
	}
	
	/**
	 * Only the window of the class passed here becomes the group's content.
	 */
	protected void showTab(Context ctx, Class<?> clazz) {
		Window w = startTabActivity(ctx, clazz);
		setContentView(w.getDecorView());
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        instance = this;

        PermissionHelper helper = new PermissionHelper(this);

        // Without fine location, neither child is started here; only the permission request is
        // made, with request code REQUEST_LOCATION.
        if (!PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            helper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.cAccessFineLocationPPL, PermissionHelper.REQUEST_LOCATION);
        } else {
            // The map child is started but not shown; the list's window becomes the visible
            // content.
            startTabActivity(this, ServiceMapActivity.class);
            showTab(this, ServiceListActivity.class);
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial, another request code or an empty result starts no child.
		if (requestCode == PermissionHelper.REQUEST_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startTabActivity(this, ServiceMapActivity.class);
			showTab(this, ServiceListActivity.class);
		}
	}
}
