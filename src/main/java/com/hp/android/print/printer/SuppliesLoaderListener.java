/*
 * Reports the result of a supplies-state load for one printer as a broadcast. On success it
 * divides each supply's current level by its high level, collects those below the 0.20 threshold
 * into a nested bundle keyed by supply name, and sends it with a success flag and the printer
 * name. On failure it sends the same action with a fail flag instead. The context is held weakly,
 * and nothing is broadcast once it has been collected.
 */
package com.hp.android.print.printer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.utils.Log;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SuppliesStateLoader;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class SuppliesLoaderListener implements SuppliesStateLoader.ILoadingEventListener {

    /**
     * Fraction of the high level; for example 15 of 100 gives 0.15 and is reported, while 20 of
     * 100 gives exactly 0.20 and is not.
     */
    final double LOW_LEVEL = .20;

    /**
     * A weak reference, so a pending load does not keep the context alive.
     */
    private final WeakReference<Context> mRefContext;
    private final String mPrinter;

    private static final String TAG = SuppliesLoaderListener.class.getName();

    public SuppliesLoaderListener(Context act, String printer) {

        this.mRefContext = new WeakReference<Context>(act);
        this.mPrinter = printer;

        Log.d(TAG, "SuppliesLoaderListener context = " + mRefContext.getClass().getName());
        Log.d(TAG, "\n\tprinter = " + mPrinter);
    }

    @Override
    public void suppliesStateLoaderDidFinishLoadingState(SuppliesState aState) {
        Log.d(TAG, "Entering listener success");
        final Context context = mRefContext.get();
        if (context == null) {

            Log.e(TAG, "Context is null; cannot proceed");
        } else {

            final Intent mIntent = new Intent("com.hpeprint.intent.extra.SURE_SUPPLY");
            final Bundle inkInfo = new Bundle();

            mIntent.putExtra("com.hpeprint.intent.extra.SUPPLY_SUCCESS", true);
            mIntent.putExtra("com.hpeprint.intent.extra.SUPPLY_PRINTER", mPrinter);

            final Collection<? extends SupplyLevelInfo> supplies = aState.getLevelsInfo();

            if (supplies.isEmpty()) {
                Log.i(TAG, "No supplies for " + mPrinter);
            } else {
                Log.i(TAG, "Supplies for " + mPrinter);
            }

            for (final SupplyLevelInfo info : supplies) {
                // The double cast avoids integer division. A high level of 0 yields Infinity or
                // NaN, and neither passes the low-level check.
                final double percentage = info.getCurrentLevel() / (double)info.getHighLevel();

                // The percentage is truncated for the log, so 0.157 logs as 15%.
                Log.i(TAG, "   " + info.getSupplyName() + ": " +
                        String.valueOf((int)(percentage * 100)) + "%");

                // If the level is low then add it to the bundle
                if (percentage < LOW_LEVEL) {
                    inkInfo.putDouble(info.getSupplyName(), percentage);
                }
            }

            // If the bundle isn't empty then add it to the intent
            if (!inkInfo.isEmpty()) {
                mIntent.putExtra("com.hpeprint.intent.extra.SUPPLY_INK_LEVEL", inkInfo);
            }

            Log.d(TAG, "leaving listener success ?" + String.valueOf(mIntent.getExtras() != null));
            context.sendBroadcast(mIntent);
        }
    }

    @Override
    public void suppliesStateLoaderDidFailLoadingState() {
        Log.d(TAG, "Sent message to supplies handler worked");

        Log.d(TAG, "Entering listener fail");
        final Context context = mRefContext.get();
        if (context == null) {

            Log.e(TAG, "Context is null; cannot proceed");
        } else {

            // Uses the same action as the success path; receivers tell the two apart by the
            // success and fail boolean extras.
            final Intent mIntent = new Intent("com.hpeprint.intent.extra.SURE_SUPPLY");
            final Bundle bundle = new Bundle();
            bundle.putBoolean("com.hpeprint.intent.extra.SUPPLY_FAIL", true);
            bundle.putString("com.hpeprint.intent.extra.SUPPLY_PRINTER", mPrinter);
            mIntent.putExtras(bundle);
            Log.d(TAG, "exiting listener failure bundle: " +
                    bundle.getBoolean("com.hpeprint.intent.extra.SUPPLY_FAIL"));

            context.sendBroadcast(mIntent);
        }
    }
}
