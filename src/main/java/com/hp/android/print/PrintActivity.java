package com.hp.android.print;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.hp.eprint.job.PrintJob;

/**
 * Base class for activities that connect to the HP print service.
 * 
 * This class handles the resources that got created and destroyed in onCreate and onDestroy,
 * and provides utility functions for subclasses.
 */
public abstract class PrintActivity extends Activity
{
    static final String logTag = PrintActivity.class.getSimpleName();

    /**
     * Bound in onCreate and unbound in onDestroy only if the connection reports that it is bound.
     */
    private PrintServiceConnection serviceConnection = new PrintServiceConnection();

    /**
     * Displays a message on the UI thread.
     * 
     * @param message   the message to display
     */
    private void showMessage(String message)
    {
        if (message != null)
            runOnUiThread(new ShowMessageTask(this, message));
    }

    /**
     * Returns true if it looks like the print service is missing (i.e., couldn't get the
     * package version).
     */
    private boolean isPrintServiceMissing()
    {
        PackageInfo info = null;

        try
        {
            // A missing package throws, leaves info null and is reported as missing.
            info = this.getPackageManager().getPackageInfo(IntentKeys.PRINT_SERVICE_PACKAGE, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        if (info != null)
        {
            String message = "Print service version code: " + info.versionCode + "; name: " + info.versionName;
            return (false);
        }
        return (true);
    }

    /**
     * Shows a message for the given print status.
     * 
     * @param status    the print status
     */
    public final void showStatus(PrintStatus status)
    {
        if (status != null)
	        showMessageResource(status.messageResId);
    }

    /**
     * Returns the print status associated with print job.
     * 
     * @param printJob  the print job
     */
    public final PrintStatus getPrintStatus(PrintJob printJob)
    {
    	// Sends the job through the service connection and returns its resulting status.
    	return (this.serviceConnection.submitJob(printJob));
    }

    /**
     * Displays a message on the UI thread.
     * 
     * @param messageResId  the message ID for the message to display
     */
    public final void showMessageResource(int messageResId)
    {
        this.showMessage(this.getString(messageResId));
    }

    /**
     * Creates needed resources.
     * 
     * @param savedInstanceState    the bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        ComponentName name;

        super.onCreate(savedInstanceState);

        intent = new Intent(IntentKeys.PRINT_SERVICE_ACTION);
        // The service is started before binding, so it keeps running apart from this binding; flag
        // 0 means binding does not create the service.
        name = this.startService(intent);
        if (name == null)
        {
        	Log.e(logTag, "Could not start the PrintingService!!!");
        	if (this.isPrintServiceMissing() == true)
        	    this.showMessage("Print service not installed.");
        }
        else
        {
            if (this.bindService(intent, this.serviceConnection, 0) == false)
            {
               // When the package is missing the activity stays open and shows the message; other
               // binding failures also close it.
               if (this.isPrintServiceMissing() == true)
               {
                  Log.e(logTag, "Print service not installed.");
                  this.showMessage("Print service not installed.");
               }
               
               else
               {
                  Log.e(logTag, "Connection to print service failed.");
                  this.showMessage("Connection to print service failed.");
                  finish();
               }
            }
        }
    }

    /**
     * Cleans up resources.
     */
    @Override
    protected void onDestroy()
    {
        // Unbinding a connection that was never bound would throw, hence the check.
        if (this.serviceConnection.bound == true)
            super.unbindService(this.serviceConnection);

        super.onDestroy();
    }
}
