/*
 * Names the external apps the user can be pointed to, each with an optional package name and an
 * optional store URI. The three printer-control entries share one package and differ only in the
 * campaign value inside their referrer. NONE, PPL and WIRELESS_DIRECT carry neither value, and
 * ESUPPLIES has a package but no URI, so callers must handle null from both getters.
 */
package com.hp.eprint.utils;

import android.net.Uri;

public enum ExternalAppLink {

    NONE(null, null),
    PRINTER_CONTROL("com.hp.printercontrol",
            Uri.parse("market://details?id=com.hp.printercontrol&referrer=utm_source=app%26utm_medium=button%26utm_term=eprint_app%26utm_content=button%26utm_campaign=eprint_app_print_screen")),
    PRINTER_CONTROL_SETTINGS("com.hp.printercontrol",
            Uri.parse("market://details?id=com.hp.printercontrol&referrer=utm_source=app%26utm_medium=button%26utm_term=eprint_app%26utm_content=button%26utm_campaign=eprint_app_settings")),
    PRINTER_CONTROL_NO_PRINTERS("com.hp.printercontrol",
            Uri.parse("market://details?id=com.hp.printercontrol&referrer=utm_source=app%26utm_medium=button%26utm_term=eprint_app%26utm_content=button%26utm_campaign=eprint_app_no_printers")),
    PPL(null, null),
    WIRELESS_DIRECT(null, null),
    ESUPPLIES("com.hp.esupplies", null);

    private String packageName;
    private Uri uri;

    ExternalAppLink(String packageName, Uri uri) {
        this.packageName = packageName;
        this.uri = uri;
    }

    public String getPackageName() {
        return packageName;
    }

    public Uri getUri() {
        return uri;
    }
}
