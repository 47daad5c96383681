package com.hp.android.eprint.registration;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.hp.android.eprint.api.CloudClient;
import com.hp.android.eprint.api.CloudUrls;
import com.hp.android.eprint.api.HttpResult;
import com.hp.android.eprint.api.PrintJobRecord;
import com.hp.android.eprint.api.XmlUtils;
import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.print.GeneralListActivity;
import com.hp.android.print.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shows the history of sent print jobs.
 * 
 */
public class PrintJobHistory extends GeneralListActivity
{
	/** A tag for logging. */
	static final String TAG = PrintJobHistory.class.getSimpleName();

	private ListView listView;
	private AuthCredentials credentials;
	
	View emptyView;
	
	/** The view adapter for the job history. */
	JobHistoryAdapter adapter = null;
	
	FetchJobsTask loadTask;
	
	/**
	 * Loads the list of sent print jobs.
	 * 
	 * @return The response stream for the list of print jobs.
	 */
	final InputStream fetchJobs()
	{
		// Stays null on any error, and the caller treats null as an empty list.
		InputStream respStream = null;
		int pageNum = 1;
		// Only the first page of 20 jobs is requested; older jobs are not loaded.
		int pageSize = 20;
		
		// Add any query parameters.
		Uri uriWithParams =
			Uri.parse(CloudUrls.JOB_HISTORY_URL).buildUpon()
				.appendQueryParameter("Page", String.valueOf(pageNum))
				.appendQueryParameter("ResultsPerPage", String.valueOf(pageSize))
				.build();
		
		try
		{
			// Initiate the web service request.
			HttpResult result =
				CloudClient.getInstance().get(
					credentials, uriWithParams.toString());

			if (result.isError())
				throw new IOException(result.getStatusMessage());

			respStream = result.getStream();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Bad news: ", e);
		}

		return respStream;
	}
	
	/**
	 * Fetches the print jobs and adds each of them to the list on the UI thread.
	 * 
	 * @return Always true.
	 */
	boolean loadJobs()
	{
		InputStream respStream = fetchJobs();
		if (respStream != null)
		{
			Document document = XmlUtils.parse(respStream);
			if (document != null)
			{
				// Only JobReference children that contain nodes are turned into records.
				for (Element element : XmlUtils.getChildElements(document.getDocumentElement(),
						"JobReference"))
				{
					if (element != null && element.hasChildNodes())
					{
						PrintJobRecord job = new PrintJobRecord(element);
						// The adapter may only be changed on the UI thread, so each job is posted
						// there.
						runOnUiThread(new AddJobRunnable(this, job));
					}
				}
			}
		}
		// Always posted, even on failure, so the UI leaves its loading state.
		runOnUiThread(new LoadFinishedRunnable(this));
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.ePCJobHistoryTitle);
		
		// Initialize the content view.
		setContentView(R.layout.printjob_list);
		
		// Get the list view (from the content view).
		listView = getListView();
		listView.setOnCreateContextMenuListener(this);
		
		// Set up the view array adapter.
		emptyView = findViewById(R.id.job_history_empty);
		// Hidden until loading finishes, so "no jobs" does not show while the request is running.
		emptyView.setVisibility(View.GONE);
		
		adapter =
			new JobHistoryAdapter(this, this, new ArrayList<Object>());
		listView.setAdapter(adapter);
		
		// Set up the oauth tokens.
		credentials =
			AuthCredentials.get(this);

		// Set up the date formats.
		isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		// The display formats follow the device's locale and its 12 or 24 hour setting.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		// The network fetch runs in the task, off the UI thread.
		loadTask = new FetchJobsTask(this);
		loadTask.execute();
	}
	
	SimpleDateFormat isoDateFormat;
	
	DateFormat dateFormat;
	
	DateFormat timeFormat;
}
