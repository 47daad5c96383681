/*
 * Defines and creates the SQLite file that holds two tables, one for recently visited web pages
 * and one for per-source print counts. RecentPrintStore opens it through this helper and queries
 * the recent_files table using the column names published here. Both tables are created together
 * by onCreate, at schema version 1, when the file is first opened.
 */
package com.hp.android.print.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.android.print.utils.Logger;

public class RecentPrintDatabaseHelper extends SQLiteOpenHelper {

    public static final String WEB_RECENT_PAGES_TABLE = "web_recent_pages";
    public static final String RECENT_FILES_TABLE = "recent_files";

    /**
     * Android cursor adapters expect a column named _id; both tables use it as an autoincrement
     * key.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CREATED = "created";
    public static final String WEB_RECENT_PAGE_COLUMN = "web_recent_page";
    public static final String WEB_RECENT_PAGE_URL_COLUMN = "web_recent_page_url";

    public static final String COLUMN_FILE_TYPE = "file_type";
    public static final String COLUMN_DATA_SOURCE = "recent_printed_file_data_source";
    /**
     * RecentPrintStore sorts by this column in descending order and adds 1 to it each time the
     * same data source is printed again.
     */
    public static final String COLUMN_PRINT_COUNT =  "number_of_times_file_was_printed";


    private static final String CREATE_WEB_RECENT_PAGES_SQL = "CREATE TABLE " +
            WEB_RECENT_PAGES_TABLE + " " +
            "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CREATED + " INTEGER, " +
            WEB_RECENT_PAGE_URL_COLUMN + " TEXT, " +
            WEB_RECENT_PAGE_COLUMN + " TEXT" +
            ");";

    private static final String CREATE_RECENT_FILES_SQL =
            "CREATE TABLE "+ RECENT_FILES_TABLE+" "+
            "("+
                    COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    COLUMN_CREATED+" INTEGER, "+
                    COLUMN_FILE_TYPE+" TEXT, "+
                    COLUMN_DATA_SOURCE +" TEXT, "+
                    COLUMN_PRINT_COUNT+" INTEGER"+
            ");";

    public static String getIdColumnName() {
        return COLUMN_ID;
    }

    private static final String TAG = RecentPrintDatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "web_and_files_info";
    private static final int DATABASE_VERSION = 1;

    public RecentPrintDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes the whole database file, so the recent files table and its print counts go too, not
     * only web pages; the next open recreates both empty tables through onCreate.
     */
    public static void deleteWebDatabase(final Context context) {
        Logger.info(TAG, "Deleting web database");
        context.deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE_WEB_RECENT_PAGES_SQL);
        db.execSQL(CREATE_RECENT_FILES_SQL);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only logs; no schema change is applied when the version number rises.
        Logger.info(TAG, "Updating web recent pages database from version " + oldVersion + " to " + newVersion);
    }

}
