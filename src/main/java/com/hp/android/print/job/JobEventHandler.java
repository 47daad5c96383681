/*
 * Base for handlers that act on job Intents: subclasses implement the abstract query, insert,
 * update and delete operations against the shared "job" database. Static helpers send JOB_FOUND
 * and NO_MORE_JOBS broadcasts through the application context. Other helpers convert between
 * booleans and the 0/1 integers stored in columns.
 */
package com.hp.android.print.job;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;

public abstract class JobEventHandler {
    
    /**
     * Opens the same file and version as JobDatabase, but both hooks do nothing.
     * JobDatabase.initialize must therefore create or upgrade the schema before this helper first
     * opens the file.
     */
    protected static class JobOpenHelper extends SQLiteOpenHelper {
        JobOpenHelper(final Context context) {
            super(context, "job", null, 3);
        }
        @Override
        public void onCreate(final SQLiteDatabase database) {
        }
        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        }
    }
    
    protected final JobOpenHelper helper;
    /**
     * One monitor per handler instance, so it serializes only calls made on the same handler.
     */
    protected final Object lock = new Object();
    
    public JobEventHandler(final Context context) {
        helper = new JobOpenHelper(context);
    }
    
    /** broadcast that a job was found */
    protected static void broadcastJobFound(final Bundle bundle) {
        final Intent intent = new Intent("com.hpeprint.intent.action.JOB_FOUND");
        intent.putExtras(bundle);
        broadcast(intent);
    }
    
    /** broadcast that no jobs remain in the given category */
    protected static void broadcastNoMoreJobs(final String category) {
        final Intent intent = new Intent("com.hpeprint.intent.action.NO_MORE_JOBS");
        intent.putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", category);
        broadcast(intent);
    }
    
    /** send the intent as an application broadcast */
    private static void broadcast(final Intent intent) {
        final Context context = EprintApplication.getAppContext();
        context.sendBroadcast(intent);
    }
    
    protected static int toInt(final boolean yn) {
        return yn ? 1 : 0;
    }
    
    protected static boolean toBoolean(final int yn) {
        // Any nonzero value reads as true (2 gives true), while toInt only ever writes 0 or 1.
        return yn == 0 ? false : true;
    }
    
    abstract public void getJobs(final Intent intent);
    
    abstract public void onJobChanged(final Intent intent);
    
    abstract public int resetJobData(final Intent intent);
    
    abstract public void insertJob(final Intent intent);
    
    abstract public int deleteJob(final Intent intent);
    
    abstract public int deleteOldJobs(final Intent intent);
    
    abstract public void markDisplayed(final Intent intent);
    
    abstract public void markViewed(final Intent intent);
    
}
