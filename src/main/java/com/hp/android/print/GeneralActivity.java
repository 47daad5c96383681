/*
 * Base activity that reports itself to UsageTracker once per logical instance and shares its error
 * dialogs and options menu handling with subclasses. The "tracked" flag is saved in the instance
 * state, so an activity recreated after, for example, rotation does not report again.
 */
package com.hp.android.print;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.hp.android.print.ui.DialogFactory;

public class GeneralActivity extends Activity
{

   private boolean isTracked=false;
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // A fresh launch has no saved state, so isTracked stays false and tracking happens.
      if(savedInstanceState!=null)
         isTracked=savedInstanceState.getBoolean("tracked",false);
      //Do the tracking if this is not a restore of the activity
      if(isTracked==false)
      {
         UsageTracker.trackActivity(this.getClass());
         isTracked=true;//Mark the tracking since it's been done.
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch(id)
      {
         // Communication and database errors produce the same dialog; unknown ids fall through to
         // the platform default.
         case R.integer.DIALOG_COMMUNICATION_ERROR:
            return DialogFactory.createErrorDialog(this, id, R.string.ePCCommunicationError, getString(R.string.ePCUnableToConnect));
         case R.integer.DIALOG_DATABASE_ERROR:
            return DialogFactory.createErrorDialog(this, id, R.string.ePCCommunicationError, getString(R.string.ePCUnableToConnect));
         case R.integer.DIALOG_NO_CONNECTION_ERROR:
            return DialogFactory.createErrorDialog(this, id, R.string.networkErrorTitle, getString(R.string.networkErrorConnectionRequired));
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
