/*
 * Contract for looking up a printer's capabilities as a Bundle from a string and a Boolean
 * argument.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface PrinterCapabilitiesProvider {
    Bundle getPrinterCapabilities(String str, Boolean bool);
}
