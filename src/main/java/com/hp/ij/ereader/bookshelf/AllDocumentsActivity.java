/*
 * Lists every document of the supported types that a background file search finds, adding each
 * result to the base class's list adapter as it arrives. Each search is a FileSearchTask whose
 * callbacks run on the task's thread and become messages for a UiHandler. stopSearch and send
 * share the activity's lock, so a stopped search posts nothing that survives. A new search starts
 * when onFilesReady is called or the refresh button is pressed, and each one clears the list
 * first. The number of files found goes to usage tracking once, and the flag behind that is kept
 * in the saved state so a recreated activity does not send it again.
 */
package com.hp.ij.ereader.bookshelf;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.DebugLog;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;

import java.io.File;

public class AllDocumentsActivity extends BookshelfBaseActivity
		implements View.OnClickListener, FileSearchListener {
	private static final String tag = AllDocumentsActivity.class.getSimpleName();
	private static final boolean LOG_ENABLED = DebugLog.isLoggable(tag, Log.DEBUG);

	private Handler handler;

	private FileSearchTask searchTask;

	/**
	 * Passed to every new FileSearchTask; a type missing here is never listed.
	 */
	private static final FileType[] SUPPORTED_TYPES = {
		FileType.PDF,
		FileType.EPUB,
		FileType.TXT,
		FileType.RTF,
		FileType.X_RTF,
		FileType.RICHTEXT,
		FileType.DOC,
		FileType.DOCX,
		FileType.DOTX,
		FileType.DOCM,
		FileType.DOTM,
		FileType.XLS,
		FileType.XLSX,
		FileType.XLTX,
		FileType.XLSM,
		FileType.XLTM,
		FileType.XLAM,
		FileType.XLSB,
		FileType.PPT,
		FileType.PPTX,
		FileType.POTX,
		FileType.PPSX,
		FileType.PPAM,
		FileType.PPTM,
		FileType.POTM,
		FileType.PPSM
	};

	View footerView;

	/**
	 * Counts files reported by onFileFound; it is sent as the value of the fileDiscovery event.
	 */
	private int filesFound = 0;
	private boolean filesTracked = false;
	/**
	 * Refresh restarts the search from an empty list; stopping first keeps the old task's results
	 * out of the new list.
	 */
	@Override
	public void onClick(View view)
	{
		if(searchTask != null)
		{
			stopSearch();
		}
		startSearch();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Button refreshBtn = (Button) super.findViewById(R.id.refresh_button);
		refreshBtn.setOnClickListener(this);

		handler = new UiHandler(this);

		if(savedInstanceState != null){
			filesTracked = savedInstanceState.getBoolean("nFilesTracked");
		}
	}

	/**
	 * Stops the search before teardown so the task posts no more messages to this activity's
	 * handler.
	 */
	@Override
	public void onDestroy()
	{
		stopSearch();

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		super.loadFiles();
	}

	private void startSearch()
	{
		super.getListAdapter().clear();
		footerView.setVisibility(View.VISIBLE);
		searchTask = new FileSearchTask(SUPPORTED_TYPES);
		searchTask.setListener(this);
		searchTask.start();
	}

	/**
	 * Interrupts the task but keeps the reference, so onClick still sees a task afterwards. Results
	 * it already posted are dropped, and send drops any it reports afterwards.
	 */
	private synchronized void stopSearch()
	{
		if(searchTask != null)
		{
			searchTask.interrupt();
			// Interrupt comes first and the clearing runs under the same lock as send, so each
			// message is either removed here or never posted.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public final void onSearchFinished()
	{
		Message msg = new Message();
		// 1: search stopped
		msg.what = 1;
		send(msg);

		// Only the first finished search is tracked, and the flag is kept through
		// onSaveInstanceState so recreation does not track again.
		if(!filesTracked){
			UsageTracker.trackEvent("fileDiscovery", "filesFound", "*", filesFound);
			filesTracked = true;
		}
	}

	@Override
	public final void onFileFound(File file)
	{
		Message msg = new Message();
		// 0: file found
		msg.what = 0;
		msg.obj = file;

		send(msg);

		filesFound += 1;
	}

	/**
	 * Called on the search task's thread; a task that stopSearch interrupted posts nothing more.
	 */
	private synchronized void send(Message msg)
	{
		if(!Thread.currentThread().isInterrupted())
		{
			handler.sendMessage(msg);
		}
	}

	@Override
	protected final int getLayoutResId(){
		return R.layout.file_list;
	}

	@Override
	protected final void addFooter(){
		footerView = View.inflate(this, R.layout.file_search_footer, null);
		footerView.setVisibility(View.GONE);

		super.getListView().addFooterView(footerView, null, false);
	}

	/**
	 * Restarts the search from scratch and clears any SD-card error view shown earlier.
	 */
	@Override
	public final void onFilesReady() {
		getListView().setVisibility(ListView.VISIBLE);
		findViewById(R.id.error_message).setVisibility(TextView.GONE);

		stopSearch();
		startSearch();

	}

	@Override
	public final void showSdCardError(){
		getListView().setVisibility(ListView.GONE);

		TextView errorMessage = (TextView) findViewById(R.id.error_message);
		errorMessage.setText(R.string.sdcard_unmounted);
		errorMessage.setVisibility(TextView.VISIBLE);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nFilesTracked", filesTracked);
	}
}
