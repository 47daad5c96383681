/*
 * Shows two tabs, recently viewed documents and all files, each hosting its own activity. It opens
 * on the tab that RecentDocumentsPolicy chooses and records the screen view once.
 */
package com.hp.ij.ereader.bookshelf;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.android.print.photo.WhatsNewActivity;

public class DocumentPickerActivity extends TabActivity {
	private boolean tracked = false;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			TabHost tabHost = getTabHost();

			Resources res = getResources();
			Drawable iconRecv = res.getDrawable(R.drawable.recent_documents);


			// Tab content is an Intent, so each tab runs its activity embedded in this
			// TabActivity.
			tabHost.addTab(tabHost
				.newTabSpec("recentpdf")
				.setIndicator(super.getString(R.string.recently_viewed_tab_title), iconRecv)
				.setContent(new Intent()
					.setClass(this, RecentDocumentsActivity.class)));

			Drawable iconFiles = res.getDrawable(R.drawable.all_documents);

			tabHost.addTab(tabHost
				.newTabSpec("pdf")
				.setIndicator(super.getString(R.string.files_tab_title), iconFiles)
				.setContent(new Intent()
					.setClass(this, AllDocumentsActivity.class)));

			// These tags must match those given to newTabSpec above.
			if (RecentDocumentsPolicy.shouldShowRecent(this)) {
				tabHost.setCurrentTabByTag("recentpdf");
			}
			else
			{
				tabHost.setCurrentTabByTag("pdf");
			}
			// Restoring the flag stops a recreated activity from tracking the view again;
			// getBoolean falls back to the current value, false.
			if(savedInstanceState != null){
				tracked = savedInstanceState.getBoolean("tracked", tracked);
			}
			if(!tracked){
				UsageTracker.trackActivity(getClass());
				tracked = true;
			}

			WhatsNewActivity.startIfNeeded(this, "ORIGIN_IPRINT_PDF");
		}

}
