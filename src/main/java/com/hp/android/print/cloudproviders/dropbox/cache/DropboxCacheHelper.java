/*
 * Opens the SQLite database that backs the Dropbox cache. The database holds a single table, and
 * its column-name constants are shared with DropboxCacheStore in this package. SQLiteOpenHelper
 * runs onCreate to build the table the first time the database is opened. deleteDatabase removes
 * the whole database by name through the given Context.
 */
package com.hp.android.print.cloudproviders.dropbox.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.android.print.utils.Logger;

class DropboxCacheHelper extends SQLiteOpenHelper {

    private static final String TAG = DropboxCacheHelper.class.getName();

    /**
     * The table and column names are protected so DropboxCacheStore can build queries with them.
     * The order of that store's columns array, not the order here, fixes the cursor indexes it
     * reads.
     */
    protected static final String TABLE_NAME = "dropbox_cache";

    protected static final String COLUMN_ID = "_id";

    protected static final String COLUMN_IS_FILE = "is_file";

    protected static final String COLUMN_NAME = "name";

    protected static final String COLUMN_PATH = "path";

    protected static final String COLUMN_SIZE = "size";

    protected static final String COLUMN_HAS_THUMBNAIL = "has_thumbnail";

    protected static final String COLUMN_THUMBNAIL_PATH = "thumbnail_path";

    protected static final String COLUMN_LAST_MODIFIED = "last_modified_date";

    protected static final String COLUMN_TYPE = "type";

    private static final String DATABASE_NAME = "eprint_cloudproviders";

    /**
     * Opening a database created at a lower version makes SQLiteOpenHelper call onUpgrade with the
     * old and new numbers.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The flags is_file and has_thumbnail are stored as INTEGER 1 or 0, and last_modified_date
     * holds epoch milliseconds. AUTOINCREMENT means a deleted _id is never handed out again.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                                            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                            COLUMN_IS_FILE + " INTEGER, " +
                                            COLUMN_NAME + " TEXT, " +
                                            COLUMN_PATH + " TEXT, " +
                                            COLUMN_SIZE + " INTEGER, " +
                                            COLUMN_HAS_THUMBNAIL + " INTEGER, " +
                                            COLUMN_THUMBNAIL_PATH + " TEXT, " +
                                            COLUMN_LAST_MODIFIED + " INTEGER, " +
                                            COLUMN_TYPE + " TEXT);";

    DropboxCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes the database through the Context rather than the open connection;
     * DropboxCacheStore.reset closes the helper before calling this.
     */
    public void deleteDatabase(Context context) {
        Logger.info(TAG, "Deleting database");
        context.deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info(TAG, "Creating email database");
        // Runs only when the database does not exist yet, for example after deleteDatabase.
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info(TAG, "Updating email database from version " + oldVersion + " to " + newVersion);
    }

}
