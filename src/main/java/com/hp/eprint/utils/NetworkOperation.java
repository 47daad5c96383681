/*
 * An AsyncTask that runs NetworkUtils.verifyIntentConnection on a background thread for the first
 * Context passed to execute, and yields its Boolean result. A null context gives false, and
 * onPostExecute adds nothing beyond the superclass.
 */
package com.hp.eprint.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.NetworkUtils;

public class NetworkOperation extends AsyncTask<Context, Void, Boolean>{
	private static final String TAG = NetworkOperation.class.getName();		
	
	
	@Override
	protected Boolean doInBackground(final Context... params) {
		Boolean result = false;
		Context context = params[0];
		 
		if(context==null){
			Log.d(TAG, "Invalid context to test the internet connection");
		}else{		
			result = NetworkUtils.verifyIntentConnection(context);
		}	
			
		return result;
	}	
	
	@Override
	protected void onPostExecute(final Boolean isConnected) {	
		super.onPostExecute(isConnected);
	}
}
