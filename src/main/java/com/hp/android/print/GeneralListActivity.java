/*
 * List-based counterpart of GeneralActivity with the same once-per-instance usage tracking and
 * shared options menu, plus a dialog that asks the user to enable Wi-Fi. The "tracked" flag is
 * saved in the instance state so a recreated activity does not report again.
 */
package com.hp.android.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.hp.android.print.ui.DialogFactory;

public class GeneralListActivity extends ListActivity
{
   private boolean isTracked=false;
   /**
    * One enable listener is built per activity and reused by every Wi-Fi dialog it creates, while
    * each dialog gets its own cancel listener.
    */
   private final DialogInterface.OnClickListener wifiEnableListener = new WifiEnableListener(this);
  
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // Only a restored instance carries the flag, so a fresh launch always tracks.
      if (savedInstanceState != null)
          isTracked = savedInstanceState.getBoolean("tracked", false);
 
      //Do the tracking if this is not a restore of the activity
      if(isTracked==false)
      {
         UsageTracker.trackActivity(this.getClass());
         isTracked=true; // Mark the tracking since it's been done.
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
       switch(id)
       {
           // Communication and database errors show identical dialogs.
           case R.integer.DIALOG_COMMUNICATION_ERROR:
               return DialogFactory.createErrorDialog(this, id, R.string.ePCCommunicationError, getString(R.string.ePCUnableToConnect));
           case R.integer.DIALOG_DATABASE_ERROR:
                   return DialogFactory.createErrorDialog(this, id, R.string.ePCCommunicationError, getString(R.string.ePCUnableToConnect));
           case R.integer.DIALOG_NO_CONNECTION_ERROR:
               return DialogFactory.createErrorDialog(this, id, R.string.networkErrorTitle, getString(R.string.networkErrorConnectionRequired));
           // Reached through showDialog, which caches the created dialog per id, so this builder
           // normally runs once per id for the activity.
           case R.integer.dialog_wifi_disabled:
           {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(R.string.enable_wifi) .
                      setMessage(R.string.why_enable_wifi) .
                      setPositiveButton(R.string.yes, wifiEnableListener) .
                      setNegativeButton(R.string.no, new WifiCancelListener(this));

               return builder.create();
           }

           default:
               return super.onCreateDialog(id);
       }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      return OptionsMenuHelper.createOptionsMenu(this, menu);
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      outState.putBoolean("tracked", isTracked);
      super.onSaveInstanceState(outState);
   }
   
   @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   return OptionsMenuHelper.handleOptionsItem(this, item);
	}
}
