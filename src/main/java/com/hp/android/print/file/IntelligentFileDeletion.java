package com.hp.android.print.file;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;

import org.soltazo.HpPrintIntents;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference-counted deletion of cached files.
 * Locked cache files are counted per path; a released file is deleted once its count reaches zero.
 * Flushing deletes files in the cache directories that are older than one day and not locked.
 */
public class IntelligentFileDeletion extends IntentService {

	/**
	 * Files older than this before a flush are candidates for deletion.
	 */
	private static final long ONE_DAY_MS = 86400000;

	/**
	 * Minimum time between flush requests from requestFlushIfDue.
	 */
	private static final long FIFTEEN_MINUTES_MS = 900000;

	private static final String PACKAGE_NAME = IntelligentFileDeletion.class.getPackage().getName();

	public static final String ACTION_LOCK_FILES = PACKAGE_NAME + ".action.LOCK_FILES";

	public static final String ACTION_RELEASE_FILES = PACKAGE_NAME + ".action.RELEASE_FILES";

	public static final String ACTION_FLUSH_FILES = PACKAGE_NAME + ".action.FLUSH_FILES";

	private static final String TAG = IntelligentFileDeletion.class.getName();

	/**
	 * Static and not persisted, so the lock counts last only as long as the process; the paths are
	 * those given by Uri.getPath().
	 */
	private static final Map<String, Integer> uriRefCounts = new HashMap<>();

	private static final String PREF_LAST_FLUSH_TIME = TAG + "#LastFlashStartTime";

	public IntelligentFileDeletion() {
		super(TAG);
	}

	public static void requestFlushIfDue() {
		SharedPreferences prefs = EprintApplication.getPreferences();
		long lastTime = 0;
		if (prefs != null) {
			lastTime = prefs.getLong(PREF_LAST_FLUSH_TIME, 0);
		}

		long now = System.currentTimeMillis();
		// A flush also runs when no time is stored or the stored time is in the future, for
		// example after the clock moved back.
		if (lastTime == 0 || lastTime > now || lastTime < now - FIFTEEN_MINUTES_MS) {
			Context context = EprintApplication.getAppContext();
			Intent flushIntent = new Intent(context, IntelligentFileDeletion.class);
			flushIntent.setAction(IntelligentFileDeletion.ACTION_FLUSH_FILES);
			context.startService(flushIntent);

			if (prefs != null) {
				prefs.edit().putLong(PREF_LAST_FLUSH_TIME, now).apply();
			}
		}
	}

	/**
	 * This method adds the file specified in the intent to the list of files we know about,
	 * so we exclude them from the auto purge.
	 *
	 * @param intent this intent should have the data_array extra so that we know which files to lock
	 */
	private void lockFiles(final Intent intent) {
		List<Uri> uris = PrintUriUtils.getUrisFromIntent(intent);
		for (Uri uri : uris) {
			lockUri(uri);
		}
	}

	/**
	 * Lock the given uri. Also verify that it is a file that is CACHED
	 *
	 * @param uri uri
	 */
	private void lockUri(final Uri uri) {
		String uriPath = uri.getPath();
		String cacheDirPath = getCacheDir().getPath();
		String externalCacheDirPath = FileUtils.getExternalCacheDirPath();
		// Only paths inside the internal or external cache directory are counted; other URIs are
		// ignored.
		if (uriPath.contains(cacheDirPath) || (externalCacheDirPath != null && uriPath.contains(externalCacheDirPath))) {
			if (uriRefCounts.containsKey(uriPath)) {
				//uri already exists, increment file element
				Logger.info(TAG, "Adding uri: " + uriPath);
				int currentCount = uriRefCounts.get(uriPath);
				currentCount += 1;
				uriRefCounts.put(uriPath, currentCount);
			} else {
				//uri doesn't exist in list, add it with ref count of 1
				Logger.info(TAG, "Initializing uri: " + uriPath);
				uriRefCounts.put(uriPath, 1);
			}
		}
	}

	private static void deleteOldFiles(File dir, long threshold) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			// listFiles can return null, for example on an I/O error; the caller's catch then
			// stops that whole directory walk.
			for (File file : files) {
				deleteOldFiles(file, threshold);
			}
		}

		Logger.error(TAG, "File " + dir.getPath() + " modified at " + new Date(dir.lastModified()));

		// Children are handled first, so a directory is deleted only when it is old, not locked
		// and already emptied (File.delete fails on a non-empty directory).
		if (threshold > 0 && dir.lastModified() < threshold && !uriRefCounts.containsKey(dir.getPath())) {
			Logger.error(TAG, "Deleting file or directory: " + dir);
			//in the case of a directory, its contents were handled above, so we just delete the dir itself
			dir.delete();
		} else {
			Logger.error(TAG, "Skip deleting file or directory: " + dir);
		}
	}

	private void flushCache() {
		Logger.error(TAG, "Flushing cache");

		long threshold = System.currentTimeMillis() - ONE_DAY_MS;

		File cacheDir = getCacheDir();
		try {
			deleteOldFiles(cacheDir, threshold);
		} catch (Exception e) {
			Logger.error(TAG, "Could not purge cache!");
		}

		// getExternalCacheDir can return null when external storage is unavailable; the exception
		// is caught and logged.
		File externalCacheDir = getExternalCacheDir();
		try {
			deleteOldFiles(externalCacheDir, threshold);
		} catch (Exception e) {
			Logger.error(TAG, "Could not purge cache!");
		}
	}

	/**
	 * decrease the ref count of the list of files in the intent, and delete them if applicable.
	 *
	 * @param intent this intent should have the data_array extra so that we know which files to release
	 */
	private void releaseFiles(final Intent intent) {

		// The force flag defaults to true, so an intent without the extra always releases.
		if (intent.getBooleanExtra(HpPrintIntents.EXTRA_FORCE_RELEASE_FILES, true) || !EprintApplication.getEnabledFlag()) {
			//the release takes place if the intent instructs us to do it, or if the application flag is not set
			List<Uri> uris = PrintUriUtils.getUrisFromIntent(intent);
			for (Uri uri : uris) {
				releaseUri(uri);
			}
		} else {
			//the intent doesn't force the release and the application flag is set, so the files are kept
			Logger.info(TAG, "Release request avoided");
		}
	}

	private void releaseUri(final Uri uri) {
		String uriPath = uri.getPath();
		if (uriRefCounts.containsKey(uriPath)) {
			Logger.info(TAG, "Decrementing uri: " + uriPath);
			int currentCount = uriRefCounts.get(uriPath);
			currentCount -= 1;
			uriRefCounts.put(uriPath, currentCount);
			// At zero the file is deleted and its entry removed, so a later lock starts again from
			// 1. URIs that were never locked are ignored.
			if (currentCount == 0) {
				Logger.info(TAG, "deleting uri: " + uriPath);
				try {
					new File(uriPath).delete();
				} catch (Exception e) {
					Logger.error(TAG, "Could not remove file from cache!");
				}
				uriRefCounts.remove(uriPath);
			}
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}

		if (action == null) {
			Logger.error(TAG, "No intent or action is provided, skip processing");
		} else {
			if (action.equals(ACTION_LOCK_FILES)) {
				Logger.info(TAG, "Received lock request");
				lockFiles(intent);
			} else if (action.equals(ACTION_RELEASE_FILES)) {
				Logger.info(TAG, "Received release request");
				releaseFiles(intent);
			} else if (action.equals(ACTION_FLUSH_FILES)) {
				Logger.info(TAG, "Received flush request");
				flushCache();
			}
		}
	}
}
