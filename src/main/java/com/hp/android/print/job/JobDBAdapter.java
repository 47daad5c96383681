/*
 * Base class for stores of print job records kept in the SQLite database "job" at version 3, with
 * every operation taking its input from an Intent. It gives subclasses a shared open helper and a
 * lock object, plus helpers for storing booleans as integers. Results go out as app-wide
 * broadcasts: a JOB_FOUND broadcast carrying one job bundle, and a NO_MORE_JOBS broadcast tagged
 * with a printer category. The helper's create and upgrade callbacks are empty, so no tables are
 * created or migrated here.
 */
package com.hp.android.print.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;

public abstract class JobDBAdapter {
	private static final String DATABASE_NAME = "job";
	
	private static final int DATABASE_VERSION = 3;

	protected final DatabaseHelper mDbHelper;
	/**
	 * Per-instance lock for subclasses; separate adapter instances do not share it.
	 */
	protected final Object mLockObject = new Object();

	protected static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which here does
			// nothing.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {			
		}
	}

	public abstract int delete(Intent intent);
	
	public abstract void getAll(Intent intent);
	
	public abstract void insert(Intent intent);
	
	public abstract int resetJobData(Intent intent);
	
	public abstract void update(Intent intent);
	
	public abstract int deleteOldRecords(Intent intent);
	
	protected static void sendJobBroadcast(final Bundle bundle) {
		Intent intent = new Intent("com.hpeprint.intent.action.JOB_FOUND");
		intent.putExtras(bundle);
		sendBroadcast(intent);		
	}
	
	protected static void sendNoMoreJobsBroadcast(final String printerCategory) {
		Intent intent = new Intent("com.hpeprint.intent.action.NO_MORE_JOBS");
		intent.putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", printerCategory);
		sendBroadcast(intent);
	}
	
	/**
	 * Any non-zero stored value reads as true, while fromBoolean writes only 0 or 1, so a stored 5
	 * reads true and is written back as 1.
	 */
	protected static boolean toBoolean(int value) {
		return value == 0 ? false : true;
	}
	
	protected static int fromBoolean(boolean value) {
		return value ? 1 : 0;
	}
	
	/**
	 * Sends through the application context, so broadcasts do not depend on the context passed to
	 * the constructor.
	 */
	private static void sendBroadcast(Intent intent) {
		EprintApplication.getAppContext().sendBroadcast(intent);
	}

	public JobDBAdapter(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}
	
	public abstract void markAsDisplayed(Intent intent);

	public abstract void markAsViewedOnNotification(Intent intent);
}
