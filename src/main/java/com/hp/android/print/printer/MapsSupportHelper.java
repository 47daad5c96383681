/*
 * Picks the map-based or map-free printer list activity class and row view, deciding each time by
 * GeoLocationHelper.supportsMaps on the context given at construction.
 */
package com.hp.android.print.printer;

import android.content.Context;

import com.hp.android.print.utils.GeoLocationHelper;

public class MapsSupportHelper {
	
	private final Context mContext;
	
	public MapsSupportHelper(Context context){
		mContext = context;
	}
	
	@SuppressWarnings("unused")
	public Class<? extends PrintersActivity> getPrintersActivityClass(){
		return GeoLocationHelper.supportsMaps(mContext) ? 
				PrintersMapsActivity.class :
				PrintersNoMapsActivity.class;
	}
	
	/**
	 * Builds a new row view object on each call.
	 */
	public ServiceListAdapter.ServiceView createServiceView(){
		return GeoLocationHelper.supportsMaps(mContext) ?
				new ServiceListAdapter.ServiceMapsView() :
				new ServiceListAdapter.ServiceNoMapsView();
	}
}
