/*
 * Builds the supplies page address from a string resource whose format takes the make and model,
 * then the product number. Each is Uri-encoded and a null becomes an empty string; for example
 * "Model 100 Pro" is passed as "Model%20100%20Pro".
 */
package com.hp.android.print.utils;

import android.net.Uri;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;

/**
 * Addresses of the online store pages the app links to.
 */
public final class StoreUrls
{
    private StoreUrls()
    {
    }

    /** The supplies page for a printer, found by its make and model and its product number. */
    public static String getSuppliesUrl(String makeAndModel, String productNumber)
    {
        return EprintApplication.getAppContext().getString(R.string.supplies_store_url,
                Uri.encode(makeAndModel != null ? makeAndModel : ""), Uri.encode(productNumber != null ? productNumber : ""));
    }
}
