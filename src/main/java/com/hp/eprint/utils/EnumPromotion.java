/*
 * Lists promotion targets. PRINTER_CONTROL and ESUPPLIES each carry an app package name and a
 * market URI for its store page, while NONE, PPL and WIRELESS_DIRECT return null from both
 * getters.
 */
package com.hp.eprint.utils;

import android.net.Uri;

public enum EnumPromotion {
	NONE(null, null),
	PRINTER_CONTROL("com.hp.printercontrol", Uri.parse("market://details?id=com.hp.printercontrol")),
	PPL(null, null),
	WIRELESS_DIRECT(null, null),
	ESUPPLIES("com.hp.esupplies", Uri.parse("market://details?id=com.hp.esupplies"));
	
	private String packageName; 
	private Uri uriToMarket;

	EnumPromotion(final String packageName, final Uri uriToMarket){
		this.packageName = packageName;
		this.uriToMarket = uriToMarket;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public Uri getUriToMarket() {
		return uriToMarket;
	}
}
