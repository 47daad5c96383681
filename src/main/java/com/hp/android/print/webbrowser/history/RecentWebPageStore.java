/*
 * Stores recently visited web pages in the web_recent_pages table of a SQLite database, one row
 * per URL in practice, and trims the table after each insert by dropping the oldest row once there
 * are more than 15. The constructor opens a writable database straight away, so every method can
 * query it until close is called; open gets it again. recordVisit saves a thumbnail file and
 * passes its path to addEntry. addEntry stamps a shared preference timestamp, then either
 * refreshes the existing row for that URL or inserts a new one and prunes. getAllEntries reads
 * rows back newest first, and isStoredNewerThan compares the stored timestamp with a time the
 * caller gives.
 */
package com.hp.android.print.webbrowser.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.database.RecentPrintDatabaseHelper;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.RecentPageThumbnails;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps track of the most recently visited web pages.
 *
 */
public class RecentWebPageStore {

	private static final String TAG = RecentWebPageStore.class.getName();
	public static final String LAST_UPDATED_KEY = "LAST_RECENT_WEB_UPDATED";
	private SQLiteDatabase database;
	private static final int RECENT_PRINT_LIMIT = 15;

    private String[] columns = {
            "_id",
            "created",
            "web_recent_page_url",
            "web_recent_page"};
    private RecentPrintDatabaseHelper dbHelper;
    private Context context;

	public RecentWebPageStore() {
		context = EprintApplication.getAppContext();
		dbHelper = new RecentPrintDatabaseHelper(context);
		open();
	}

	public static boolean isStoredNewerThan(Calendar calendar) {
		SharedPreferences pref = EprintApplication.getPreferences();
		// The caller's own time is the default, so with no stored timestamp the two values are
		// equal and the result is false; a stored 2000 ms against a calendar of 1000 ms gives
		// true.
		long last_updated = pref.getLong(LAST_UPDATED_KEY, calendar.getTimeInMillis());
		long calendarTime = calendar.getTimeInMillis();
		return calendarTime < last_updated;
	}

	private void pruneOldest() {
		// Rows are sorted by created ascending, so the first row is the oldest.
		Cursor cursor = database.query("web_recent_pages", columns, null, null, null, null, "created");

		// if there is more than the limit
		if (cursor.getCount() > RECENT_PRINT_LIMIT) {
			// move to beginning
			cursor.moveToFirst();
			// Only one row is removed per call, which is enough when each insert adds one: with 16
			// rows the oldest goes and 15 remain. Its thumbnail file, whose path is in column 3,
			// is deleted while the cursor still points at that row.
			RecentPageThumbnails.deleteFile(cursor.getString(3));
			// remove oldest
			database.delete("web_recent_pages", "_id=" + cursor.getLong(0), null);
		}
		cursor.close();
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	/*
	 * Records the given page in the list of recent pages (RECENT_PRINT_LIMIT is the maximum number of pages kept)
	 */
	public void addEntry(RecentWebPage recentPage) {
        // The last-updated timestamp is written before the database changes, and also when an
        // existing row is only refreshed; apply stores the preference asynchronously.
        Logger.info(TAG, "Adding new recent web page visited entry " + recentPage.getPageTitle());
        SharedPreferences prefs = EprintApplication.getPreferences();
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        editor.putLong(LAST_UPDATED_KEY, Calendar.getInstance().getTimeInMillis());
        editor.apply();

		ContentValues values = new ContentValues();
		values.put("web_recent_page_url", recentPage.getUrl());
		values.put("web_recent_page", recentPage.getPageTitle());
		values.put("created", System.currentTimeMillis());

		// insert only if no entry with this URL exists yet
		if (!updateExisting(recentPage.getUrl(), recentPage.getPageTitle())) {
			// Pruning runs only after an insert, because an update leaves the row count unchanged.
			database.insert("web_recent_pages", null, values);
			pruneOldest();
		}
	}

	public void recordVisit(String thumbnailKey) {
	    // Nothing is recorded when no URL is currently open.
	    String currentUrl = PendingActionsManager.getCurrent().getOpenWebUrl();
	    if (currentUrl != null) {
	        File file = RecentPageThumbnails.saveThumbnail(RecentPageThumbnails.loadThumbnail(thumbnailKey));
	        RecentWebPage web = new RecentWebPage();
	        // The page title field carries the thumbnail's absolute path, which getAllEntries
	        // later reads back from the same column.
	        web.setPageTitle(file.getAbsolutePath());
	        web.setUrl(currentUrl);
	        addEntry(web);
	    }
	}

	/**
	 * Looks up a row by URL with a bound argument. If one exists, it replaces the stored file path
	 * and resets created to now, so the row sorts as newest. Only the first matching row is
	 * changed, and the URL stays the same. Returns whether a match was found.
	 */
	public boolean updateExisting(String url, String file) {
		boolean updated = false;

		// check to see if it exists
		String whereClause = "web_recent_page_url=?";
		String[] args = { url };
		Cursor cursor = database.query("web_recent_pages", columns, whereClause, args, null, null, null);

		// exists if there is something
		if (cursor.moveToFirst()) {
			updated = true;

			ContentValues values = new ContentValues();
			values.put("web_recent_page", file);
			values.put("created", System.currentTimeMillis());

			database.update("web_recent_pages", values, "_id=" + cursor.getLong(0), null);
		}
		cursor.close();
		return updated;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Gets all recent pages, newest first.
	 *
	 * @return the list of recent web pages.
	 */
	public ArrayList<RecentWebPage> getAllEntries() {
		ArrayList<RecentWebPage> prints = new ArrayList<RecentWebPage>();

		// Sorted newest first by created; the created value itself is not copied into the entries.
		Cursor cursor = database.query(
			"web_recent_pages",
			columns, null, null, null, null, "created DESC");

		// On an empty table moveToFirst fails and the loop runs zero times, so an empty list is
		// returned.
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			RecentWebPage print = new RecentWebPage();
			print.setRecordId(cursor.getLong(0)); // ID
			print.setUrl(cursor.getString(2)); // page URL
			print.setPageTitle(cursor.getString(3)); // page file
			prints.add(print);
			cursor.moveToNext();
		}
		cursor.close();

		return prints;
	}
}
