// Stand-in for com.google.android.maps.MapActivity of the old Google Maps add-on library, which no registry serves.
// The app only looks the class up by name (utils/GeoLocationHelper.supportsMaps) to tell that the maps library is on the device.
package com.google.android.maps;

import android.app.Activity;

/** The screen that hosts a MapView. */
public abstract class MapActivity extends Activity {
}
