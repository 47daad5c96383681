/*
 * Tracks device location through one static location manager and two listeners, one for the
 * network provider and one for GPS, all created from the application context when the class loads.
 * initialize registers the listeners for whichever providers are enabled, getLocation reads the
 * newest fix they hold and falls back to last-known fixes, and finish unregisters both, so
 * listener fixes only exist between initialize and finish. supportsMaps caches its answer for the
 * whole process, and the dialog helpers prompt the user to turn location on.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

public class GeoLocationHelper {
	
	private static final String TAG = GeoLocationHelper.class.getName();
	private static final String NAME = GeoLocationHelper.class.getSimpleName();

	public final static int LOCATION_SETTINGS_CODE = 7000;

	/**
	 * Set at class load, so the application context must already be available the first time any
	 * member of this class is touched.
	 */
	private static Context sContext = EprintApplication.getAppContext();

	private static LocationManager sLocationManager = (LocationManager) sContext
			.getSystemService(Context.LOCATION_SERVICE);

	private static GeoLocationListener sNetworkListener = new GeoLocationListener();
	private static GeoLocationListener sGpsListener = new GeoLocationListener();
	
	/**
	 * Null means not yet checked; after the first supportsMaps call the cached value is returned
	 * for every later call, whatever context is passed.
	 */
	private static Boolean mapsSupported = null;
	    
	 /**
     * Initialize service to receive service requests.
     * 
     * @param context
     */
    public static void initialize(Context context) {
    	if (supportsMaps(context)) {
	        Log.d(TAG, NAME + " initialized");
	
	        // A minimum time of 0 ms and a minimum distance of 1000 metres mean updates come
	        // whenever the device moves at least 1000 metres; a provider enabled later gets no
	        // listener until initialize runs again.
	        if (sLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	            sLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1000, sNetworkListener);
	        }
	
	        if (sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	            sLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000, sGpsListener);
	        }
    	}
    }
    
    /**
     * Gets location from all the available providers.
     * 
     * @return the current location.
     */
    public static Location getLocation() {
        Location location = null;
        if (sLocationManager == null) {
            sLocationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        }
        // A GPS fix held by the listener wins over the network one.
        if (sGpsListener.getLocation() != null) {
        	location = sGpsListener.getLocation();
        }
        else {
        	location = sNetworkListener.getLocation();
        }
        
        // The last-known fallback runs only when the device lists a GPS provider; with no GPS
        // provider and no network listener fix yet, the result stays null.
        if (location == null && hasProvider(LocationManager.GPS_PROVIDER)) {
            if(sLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                location = sLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            else {
                location = sLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        	
        Log.d(TAG, "Retrieving current location: " + location);
        return location;
    }
    
    public static boolean hasProvider(String providerName) {
        // getAllProviders lists providers whether enabled or not, so this checks presence rather
        // than whether the provider is switched on.
        return sLocationManager.getAllProviders().contains(providerName);
    }
    
    /**
     * @return true if the device supports maps and location api
     */
    public static boolean supportsMaps(Context context) {
        if (mapsSupported != null) {
            return mapsSupported;
        }
        // Class.forName throws when the maps library is absent; the catch below then caches false.
        try {
            // check if google maps map activity is installed on device and if location is supported
            Class mapActivity = Class.forName("com.google.android.maps.MapActivity"); 
            PackageManager pm = context.getPackageManager(); 
            boolean hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
            
            if (mapActivity == null || !hasGps) { 
                mapsSupported = false;
            }
            else { 
               mapsSupported = true;
            }
            
        } catch (Exception e) { 
            Log.e(TAG, "Device does not support geolocation (likely there is no GPS hardware) and Google " +
                  "Maps", e); 
            mapsSupported = false;
        }
        
        return mapsSupported;
            
    }
    
	/**
	 * Used to check if the user has disable the GPS and WIFI.
	 * 
	 * @return boolean
	 */
	public static boolean isLocationDisabled() {
		// Stays true when the context or the setting is null, or when the setting names neither
		// gps nor network.
		boolean isDisabled = true;
		Context context = EprintApplication.getAppContext();
		if (context != null) {
			String allowedLocationProviders = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (allowedLocationProviders != null) {
				if (allowedLocationProviders.contains("gps")
						|| allowedLocationProviders.contains("network")) {
					isDisabled = false;
				}
			}
		}
		return isDisabled;
	}
	
	/**
	 * Used to warn the user that the GPS and WIFI are disable.
	 * 
	 * @param activity
	 * @param callFinish
	 */
	public static void showLocationDialog(final Activity activity, final boolean callFinish) {
		// The first button opens the system location settings for a result, so the calling
		// activity receives LOCATION_SETTINGS_CODE; the second only dismisses the dialog, and
		// finishes the activity when callFinish is true.
		UiUtils.showTwoButtonDialog(activity, R.string.cLocation,
				R.string.cLocationText, R.string.cOK, R.string.cDontAllow,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						ActivityUtils.startActivityForResult(activity, intent,
								LOCATION_SETTINGS_CODE);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (callFinish) {
							activity.finish();
						}
					}
				});
	}

    
    /**
     * Shutdown the service.
     */
    public static void finish() {
        sLocationManager.removeUpdates(sNetworkListener);
        sLocationManager.removeUpdates(sGpsListener);
        Log.d(TAG, NAME + " finalized");
    }
    
}
