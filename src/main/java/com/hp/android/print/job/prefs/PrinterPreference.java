/*
 * Shows the chosen printer as a non-persistent preference row and, when tapped, opens the
 * printer-selection activity for a result. The constructor takes the title and summary from the
 * printer Bundle's model and network-name extras, or uses placeholder strings when the Bundle is
 * null.
 */
package com.hp.android.print.job.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.hp.android.print.R;
import com.hp.android.print.printer.MapsSupportHelper;
import com.hp.android.print.utils.ActivityUtils;

public class PrinterPreference extends Preference {
    private final String TAG = PrinterPreference.class.getName();

    private final Activity mActivity;
    /**
     * Holds the request code passed to the constructor; the hosting activity gets it back in its
     * result callback and must match on it there.
     */
    private final int mResultCode;
    private final Intent mDiscoveryIntent;

    public PrinterPreference(Activity activity, int requestCode, Bundle printer) {
        super(activity, null, android.R.attr.dialogPreferenceStyle);
        mActivity = activity;
        mResultCode = requestCode;
        mDiscoveryIntent = new Intent(mActivity, new MapsSupportHelper(activity).getPrintersActivityClass());

        String title;
        String summary;

        if (printer != null) {
            title = printer.getString("org.ralvino.intent.extra.PRINTER_MODEL");
            summary = printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
        } else {
            title = mActivity.getString(R.string.cNoPrinterFound);
            summary = mActivity.getString(R.string.cTapToSelectPrinter);
        }

        setWidgetLayoutResource(R.layout.right_arrow);
        setTitle(title);
        setSummary(summary);
        // Nothing is saved to shared preferences; the row only shows text and launches the
        // selection screen.
        setPersistent(false);
    }

    @Override
    public void onClick() {
        ActivityUtils.startActivityForResult(mActivity, mDiscoveryIntent, mResultCode);
    }
}
