package com.hp.android.print.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Opens the database for each operation and closes it afterwards, so instances hold no open
 * connection between calls.
 */
public class RecentPrintStore {

    private static final String TAG = RecentPrintStore.class.getName();

    private SQLiteDatabase database;
    private RecentPrintDatabaseHelper dbHelper;
    /**
     * Order matters: code reads columns by index (0 id, 2 file type, 3 data source, 4 print
     * count).
     */
    private String[] projectionColumns= {
            RecentPrintDatabaseHelper.COLUMN_ID,
            RecentPrintDatabaseHelper.COLUMN_CREATED,
            RecentPrintDatabaseHelper.COLUMN_FILE_TYPE,
            RecentPrintDatabaseHelper.COLUMN_DATA_SOURCE,
            RecentPrintDatabaseHelper.COLUMN_PRINT_COUNT};

    public RecentPrintStore() {
        dbHelper = new RecentPrintDatabaseHelper(EprintApplication.getAppContext());
    }


    /**
     * Opens the writable SQLite database.
     */
    private void openDatabase() {
        // Reuses an open handle; closeDatabase resets it to null so the next call reopens.
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Updates the file type and print count of the entry with the same data source, if one exists.
     * @param row -- RecentPrintEntry to update
     * @return true if a matching entry was found and updated
     */
    private boolean updateExistingFile(RecentPrintEntry row){
        boolean doesEntryExist=false;
        final String[] params= {row.getDataSource()};

        openDatabase();
        final Cursor cursor = database.query(RecentPrintDatabaseHelper.RECENT_FILES_TABLE, projectionColumns,
                RecentPrintDatabaseHelper.COLUMN_DATA_SOURCE+"=?",params,null,null,null);

        // Only the first match is updated; since inserts happen only when no match exists, there
        // should be at most one.
        if(cursor.moveToFirst()){
            doesEntryExist =true;

            final ContentValues values=new ContentValues();
            values.put(projectionColumns[2],row.getFileType());
            values.put(projectionColumns[3],row.getDataSource());
            // Increments the stored count, not the entry's own count, e.g. stored 3 becomes 4.
            values.put(projectionColumns[4],cursor.getInt(4)+1);

            final long rowId= cursor.getLong(0);
            database.update(RecentPrintDatabaseHelper.RECENT_FILES_TABLE,
                    values, RecentPrintDatabaseHelper.COLUMN_ID+"="+rowId,null);
        }
        cursor.close();
        closeDatabase();
        return doesEntryExist;
    }

    /**
     * Closes the current SQLite data store.
     */
    private void closeDatabase() {
        if (database != null) {
            try {
                dbHelper.close();
            } catch (Exception e) {
                Logger.error(TAG, "Error closing the database", e);
            }finally{
                // Cleared even if closing failed so openDatabase fetches a fresh handle next time.
                database = null;
            }
        }
    }

    /**
     * Returns the job categories ordered by how often they were printed,
     * followed by the categories that have no recorded prints.
     * @return an ordered list of sources
     */
    public ArrayList<JobCategory> getOrderedSources(){
        Logger.info(TAG,"Getting ordered list");
        //JobCategory.values() keeps the declaration order, which is used
        //for the categories that have no print history
        final ArrayList<JobCategory> unsortedCategories = new ArrayList<JobCategory>();
        Collections.addAll(unsortedCategories, JobCategory.values());
        // INTENT and RECENT are never offered as ordered sources.
        unsortedCategories.remove(JobCategory.INTENT);
        unsortedCategories.remove(JobCategory.RECENT);

        final ArrayList<JobCategory> orderedSources = new ArrayList<JobCategory>();

        openDatabase();
        final Cursor cursor = database.query(RecentPrintDatabaseHelper.RECENT_FILES_TABLE, projectionColumns,
                null,null,null,null,RecentPrintDatabaseHelper.COLUMN_PRINT_COUNT + " DESC");

        if(cursor.moveToFirst()) {
            // Rows come most printed first; a source whose label matches no listed category is
            // only logged.
            for (int i = 0; i < cursor.getCount(); i++) {
                // A null data source would throw here, so every stored row must have one.
                final String source = cursor.getString(3);
                //add the source to the ordered list
                if (source.equals(JobCategory.FILES.getLabel())) {
                    orderedSources.add(JobCategory.FILES);
                    unsortedCategories.remove(JobCategory.FILES);
                } else if (source.equals(JobCategory.PHOTOS.getLabel())) {
                    orderedSources.add(JobCategory.PHOTOS);
                    unsortedCategories.remove(JobCategory.PHOTOS);
                } else if (source.equals(JobCategory.WEB.getLabel())) {
                    orderedSources.add(JobCategory.WEB);
                    unsortedCategories.remove(JobCategory.WEB);
                } else if (source.equals(JobCategory.EMAIL.getLabel())) {
                    orderedSources.add(JobCategory.EMAIL);
                    unsortedCategories.remove(JobCategory.EMAIL);
                } else if (source.equals(JobCategory.CLOUD.getLabel())) {
                    orderedSources.add(JobCategory.CLOUD);
                    unsortedCategories.remove(JobCategory.CLOUD);
                } else if (source.equals(JobCategory.CLOUD_SOCIAL.getLabel())) {
                    orderedSources.add(JobCategory.CLOUD_SOCIAL);
                    unsortedCategories.remove(JobCategory.CLOUD_SOCIAL);
                }

                Logger.info(TAG, "Position: " + i +
                        " -- Print Source: " + source +
                        " -- Number of prints: " + cursor.getInt(4));
                cursor.moveToNext();
            }
        }
        cursor.close();
        closeDatabase();

        //add remaining categories
        if(!unsortedCategories.isEmpty()){
            // Categories never printed follow, in JobCategory declaration order.
            orderedSources.addAll(unsortedCategories);
        }
        return orderedSources;
    }

    /**
     * If an entry with the same data source exists in the database then update its
     * print count, otherwise insert it into the database.
     *
     * @param row -- RecentPrintEntry to add to database
     */
    public void addRecentFile(final RecentPrintEntry row) {
        Logger.info(TAG, "Adding new recent printed file entry " +row.getFileType());

        final ContentValues values=new ContentValues();
        values.put(projectionColumns[2],row.getFileType());
        values.put(projectionColumns[3],row.getDataSource());
        // A new row starts at the entry's count plus one, e.g. 1 for a fresh entry with count 0.
        values.put(projectionColumns[4],row.getPrintCount()+1);

        // The update path opens and closes the database itself, so the insert reopens it.
        if(!updateExistingFile(row)) {
            openDatabase();
            database.insert(RecentPrintDatabaseHelper.RECENT_FILES_TABLE, null, values);
            closeDatabase();
        }
    }

}
