/*
 * Returns a Bundle of capabilities for the printer at a URL.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface IPrinterCapabilities {	
	Bundle getPrinterCapabilities( String url, Boolean firmwareSupport );
}
