/*
 * Checks internet access off the main thread for the first Context given to execute, and reports
 * false when that context is null. The result comes back on the main thread through postResult,
 * which subclasses override to use it.
 */
package com.hp.eprint.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;

public class ConnectionCheckTask extends AsyncTask<Context, Void, Boolean> {

    private static final String TAG = ConnectionCheckTask.class.getName();

    /**
     * Reads only params[0], so execute must be given at least one argument.
     */
    protected Boolean isInternetAvailable(Context... params) {
        Context ctx = params[0];
        Boolean connected;

        if (ctx == null) {
            Logger.info(TAG, "Invalid context to test the internet connection");
            connected = Boolean.FALSE;
        } else {
            connected = NetworkConnectivity.hasInternetConnection(ctx);
        }

        return connected;
    }

    /**
     * By default this only calls AsyncTask's onPostExecute, which does nothing.
     */
    protected void postResult(final Boolean result) {
    	super.onPostExecute(result);
    };

    @Override
    protected Boolean doInBackground(Context... params) {
        return isInternetAvailable(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        postResult(result);
    }

}
