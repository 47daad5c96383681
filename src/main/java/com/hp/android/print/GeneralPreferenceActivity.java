/*
 * Preference-screen counterpart of GeneralActivity: it reports itself to UsageTracker once per
 * logical instance and delegates the options menu to OptionsMenuHelper.
 */
package com.hp.android.print;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

public class GeneralPreferenceActivity extends PreferenceActivity
{
   private boolean isTracked=false;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // The flag saved under "tracked" in onSaveInstanceState keeps a recreated screen from
      // reporting twice.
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
