/*
 * Lists the files RecentDocumentsPolicy returns and rebuilds the list from scratch each time
 * onFilesReady is called. When showSdCardError is called it hides the list and shows an SD-card
 * message instead.
 */
package com.hp.ij.ereader.bookshelf;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.DebugLog;
import com.hp.android.print.R;

import java.io.File;

public class RecentDocumentsActivity extends BookshelfBaseActivity {
	@SuppressWarnings("unused")
	private static final String tag = RecentDocumentsActivity.class.getSimpleName();
	private static final boolean LOG_ENABLED = DebugLog.isLoggable(tag, Log.DEBUG);

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		super.loadFiles();
	}
	@Override
	protected final int getLayoutResId(){
		return R.layout.recent_file_list;
	}

	/**
	 * No footer is added here, unlike the all-documents list with its search footer.
	 */
	@Override
	protected final void addFooter(){
	}

	@Override
	public final void onFilesReady() {
		getListView().setVisibility(ListView.VISIBLE);
		findViewById(R.id.error_message).setVisibility(TextView.GONE);
		// Clearing first keeps repeated calls from adding the same files twice.
		super.getListAdapter().clear();

		for(File file : RecentDocumentsPolicy.listFiles(this)){
			super.getListAdapter().add(file);
		}
	}

	@Override
	public final void showSdCardError(){
		// The adapter is emptied as well as hidden, so no stale files stay in it while the card is
		// missing.
		super.getListAdapter().clear();
		getListView().setVisibility(ListView.GONE);

		TextView errorMessage = (TextView) findViewById(R.id.error_message);
		errorMessage.setText(R.string.sdcard_unmounted);
		errorMessage.setVisibility(TextView.VISIBLE);
	}
}
