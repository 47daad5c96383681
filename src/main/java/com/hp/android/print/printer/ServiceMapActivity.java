/*
 * Shows PPL service printers as markers on a map and lets the user pick one through a details
 * screen. The map arrives asynchronously from the fragment. onMapReady then wires the info-window
 * adapter and click listener, places a marker at the user's location and registers a local
 * receiver for ACTION_SERVICE_SELECTED. While resumed, the activity observes the DiscoveryManager.
 * Each update removes all existing markers and creates one PrinterMarker per printer, but only
 * once the map exists. Tapping an info window opens ServiceMapDetailsActivity with the serialized
 * printer; when that screen broadcasts a selection, the receiver copies the extras into this
 * activity's intent, sets the current printer and finishes.
 */
package com.hp.android.print.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.hp.android.print.R;
import com.hp.android.print.printer.map.PrinterMarker;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.CombinedPrinterList;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ServiceMapActivity extends FragmentActivity implements EprintObserver {

	private static final String TAG = ServiceMapActivity.class.getName();
	private static final String PACKAGE_NAME = ServiceMapActivity.class.getPackage().getName();
    /**
     * Action of the local broadcast that ServiceMapDetailsActivity sends when a printer is chosen.
     * The sender and this receiver both use this constant, so the two always match.
     */
    public static final String ACTION_SERVICE_SELECTED =  PACKAGE_NAME + ".action.SERVICE_SELECTED_MAP";
    /**
     * Zoom level used when centring the camera on the last known location.
     */
    private static final int DEFAULT_ZOOM = 17;
	/**
	 * Null until the asynchronous map callback runs; updateUserMarker and update skip their map
	 * work while it is null.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment;
    /**
     * Only one user marker is kept; updateUserMarker removes the previous one before adding the
     * next.
     */
    private Marker userMarker;
	private final PrinterSelectedReceiver selectionReceiver = new PrinterSelectedReceiver();
	/**
	 * Links each map Marker to its printer, so listeners can get from a tapped marker back to the
	 * printer data. It is rebuilt on every discovery update.
	 */
	private ArrayList<PrinterMarker> printers = new ArrayList<PrinterMarker>();
	private DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
	private GoogleMap.OnInfoWindowClickListener markerClickListener = new GoogleMap.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick(Marker marker) {
            Intent intent = new Intent(ServiceMapActivity.this, ServiceMapDetailsActivity.class);
            CombinedPrinter printer = null;

            // A marker missing from the list, such as the user marker, yields null, and the click
            // is ignored.
            PrinterMarker printerMarker = findPrinterByMarker(marker, printers);
            printer = (printerMarker != null) ? printerMarker.getPrinter() : null;
            if (printer != null){
                Bundle printerExtras = new Bundle();
                printerExtras.putSerializable("com.hpeprint.intent.extra.PRINTER_SERIALIZED", printer);
                Intent mapIntent = getIntent();
                // Any DATA_ARRAY extra this activity was started with is passed on to the details
                // screen alongside the printer.
                ArrayList<Parcelable> data = (mapIntent == null) ? null : mapIntent
                        .<Parcelable>getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
                if(data != null){
                    printerExtras.putParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY",data);
                }
                intent.putExtras(printerExtras);
                ActivityLauncher.launch(ServiceMapActivity.this, intent);
            }
        }
    };

    /**
     * A RelativeLayout that caps its measured width at the ppl_remote_printer_width dimension and
     * keeps the parent's measure mode.
     */
    private class MaxWidthLayout extends RelativeLayout {
        public MaxWidthLayout(Context context) {
            super(context);
        }

        public MaxWidthLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.ppl_remote_printer_width);
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
            int specSize = MeasureSpec.getSize(widthMeasureSpec);
            int controlMax = maxWidth;
            // For example, a 900px spec with a 600px dimension is measured as 600px in the same
            // mode, while a 400px spec stays 400px.
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(specSize, controlMax), specMode), heightMeasureSpec);
        }

    }

	/**
	 * Builds a custom info window for each marker. When getInfoWindow returns null, the map asks
	 * getInfoContents, and since that also returns null, the default window is drawn.
	 */
	private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {

            LayoutInflater inflater = LayoutInflater.from(ServiceMapActivity.this);
            // Inflating into a MaxWidthLayout root makes the width cap apply. Because a root is
            // given, inflate returns that root, and its layout params are then replaced with
            // wrap-content ones.
            View view = inflater.inflate(R.layout.balloon_overlay, new MaxWidthLayout(ServiceMapActivity.this));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.NO_GRAVITY;
            view.setLayoutParams(params);

            // A marker with no matching printer returns null here, so it gets the map's default
            // window.
            PrinterMarker printerMarker = findPrinterByMarker(marker, printers);
            if(printerMarker!=null){
                fillBalloon(view, printerMarker);
            }else{
                view = null;
            }
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // null returned to use default information window rendering
            return null;
        }

        // A null model or network name hides that line. Null distance values are only cleared to
        // empty text, so the distance row keeps its place.
        private void fillBalloon(View view, PrinterMarker printerMarker){
            TextView itemTitle = (TextView) view.findViewById(R.id.balloon_item_title);
            TextView itemSnippet = (TextView) view.findViewById(R.id.balloon_item_snippet);
            ImageView serviceIcon  = (ImageView) view.findViewById(R.id.balloonServiceIcon);
            TextView netName = (TextView) view.findViewById(R.id.ballon_second_address);
            TextView distanceTextView = (TextView) view.findViewById(R.id.balloon_distance);
            TextView distanceUnitTextView = (TextView) view.findViewById(R.id.balloon_distance_type);

            if (printerMarker.getModel() != null) {
                itemTitle.setVisibility(View.VISIBLE);
                itemTitle.setText(printerMarker.getModel());
            } else {
                itemTitle.setText("");
                itemTitle.setVisibility(View.GONE);
            }

            if (printerMarker.getNetName() != null) {
                itemSnippet.setVisibility(View.VISIBLE);
                itemSnippet.setText(printerMarker.getNetName());
            } else {
                itemSnippet.setText("");
                itemSnippet.setVisibility(View.GONE);
            }
            String iconUrl = printerMarker.getIcon();
            // The default icon is set first, so it shows when the URL is null and until a remote
            // image is displayed.
            serviceIcon.setImageResource(R.drawable.list_icon);
            if (iconUrl != null) {
                ImageLoader.getInstance().displayImage(iconUrl, serviceIcon);
            }
            netName.setText(printerMarker.getAddress());

            if (printerMarker.getDistance() != null) {
                distanceTextView.setText(printerMarker.getDistance());
            } else {
                distanceTextView.setText("");
            }

            if (printerMarker.getDistanceUnit() != null) {
                distanceUnitTextView.setText(printerMarker.getDistanceUnit());
            } else {
                distanceUnitTextView.setText("");
            }
        }

    };


    /**
     * Linear search by Marker.equals that returns the first match or null. It runs on every
     * info-window render and click, so its cost grows with the number of printers.
     */
    private PrinterMarker findPrinterByMarker(Marker marker, List<PrinterMarker> list) {
        PrinterMarker printerMarker = null;

        for (PrinterMarker pMarker : list) {
            if (pMarker.getMarker().equals(marker)) {
                printerMarker = pMarker;
                break;
            }
        }

        return printerMarker;
    }

    /**
     * Does nothing until the map is ready. Otherwise it replaces the old user marker with one
     * using the ic_location icon.
     */
    private void updateUserMarker(Location location) {
        if (map != null) {
            if (userMarker != null) {
                userMarker.remove();
            }

            userMarker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.ic_location)));
        }
    }

    private void onMapReady(@Nullable GoogleMap googleMap) {
        map = googleMap;

        // With no map, none of the listeners, markers or the selection receiver below are set up.
        if(map==null) {
            Logger.warning(TAG, "Couldn't get the Map from the fragment");
            return;
        }

        map.setOnInfoWindowClickListener(markerClickListener);
        map.setInfoWindowAdapter(infoWindowAdapter);

        // Each location change reported by the map moves the user marker; the camera is not moved.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                updateUserMarker(location);
            }
        });

        // The camera is centred once, on the last known location at DEFAULT_ZOOM. A null location
        // leaves the camera where the map starts.
        Location userLocation = LocationUtils.getLastKnownLocation();

        if (userLocation != null) {
            updateUserMarker(userLocation);
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(userLocation.getLatitude(), userLocation.getLongitude()),
                    DEFAULT_ZOOM);
            map.animateCamera(update);
        }

        // The selection receiver is registered only once a map was obtained; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(selectionReceiver, new IntentFilter(ACTION_SERVICE_SELECTED));
    }

    private final class PrinterSelectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle printerResult = intent.getExtras();
            // Copies the chosen printer's extras onto the intent that started this activity, then
            // makes that printer current before finishing.
            ServiceMapActivity.this.getIntent().putExtras(printerResult);
            CombinedPrinter selectedPrinter = (CombinedPrinter) intent.getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED");
            // A missing extra passes null as the current printer.
            PrintersManager.getInstance().setCurrentPrinter(selectedPrinter);
            finish();
        }

    }

    /**
     * Observes only the PPL print category.
     */
    private PrintCategory[] getPrinterTypes() {
        return new PrintCategory[] { PrintCategory.PPL };
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so the Calligraphy library can apply its fonts to views inflated
		// here.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.service_map);

        // Maps must be initialized before BitmapDescriptorFactory and CameraUpdateFactory are used
        // in the callbacks.
        MapsInitializer.initialize(getApplicationContext());

        initMapFragment();
    }

    private void initMapFragment() {
        // The fragment is declared in the service_map layout, so this lookup has to follow
        // setContentView.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.serviceMapView);
        if (mapFragment != null) {
        	mapFragment.getMapAsync(new OnMapReadyCallback() {
				
				@Override
				public void onMapReady(GoogleMap googleMap) {
					ServiceMapActivity.this.onMapReady(googleMap);
				}
			});
        }else{
        	Logger.warning(TAG, "Couldn't find the MapFragment");
        }
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no discovery updates reach the activity
        // while it is paused.
        discoveryManager.deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for the PPL categories again on every resume.
        discoveryManager.addObserverWithArgumentsAndNotify(this, getPrinterTypes(), true);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, while the context is still fully
        // alive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectionReceiver);
        super.onDestroy();
    }

    /**
     * Removes each printer marker from the map before emptying the list, so no markers are left on
     * the map without an entry. The user marker is not touched.
     */
    private void clearPrinters(){
    	for(PrinterMarker printerMarker : printers){
    		printerMarker.getMarker().remove();
    	}
    	printers.clear();
    }

    @Override
    public void update(EprintObservable observable, Object data) {
        // The marker list is rebuilt from scratch on every event rather than merged with the old
        // one.
        clearPrinters();
        // The data must be a PrinterEvent whose payload is a CombinedPrinterList, or these casts
        // throw.
        PrinterEvent e = (PrinterEvent) data;
        CombinedPrinterList printerList = (CombinedPrinterList) e.payload;

        for (CombinedPrinter printer : printerList.getPrinterList()) {
        	// Without a map no markers are made, so events that arrive before onMapReady leave the
        	// list empty until the next update.
        	if(map!=null){
            	PrinterMarker printerMarker = new PrinterMarker(printer, map);
        		printers.add(printerMarker);
        	}
        }
    }
}
