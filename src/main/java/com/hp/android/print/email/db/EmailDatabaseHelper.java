/*
 * Declares the single email_config table that holds mail account settings and exposes its column
 * names to EmailAccountDao. SQLiteOpenHelper runs onCreate the first time the file named "email"
 * is opened, creating the table; the schema version is 1. clearDatabase removes the file entirely,
 * so the next open recreates an empty table.
 */
package com.hp.android.print.email.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.android.print.utils.Logger;

class EmailDatabaseHelper extends SQLiteOpenHelper {

    protected static final String TABLE_NAME = "email_config";

    protected static final String COLUMN_ID = "_id";

    protected static final String COLUMN_CREATED = "created";

    protected static final String COLUMN_EMAIL_ADDRESS = "email_address";

    protected static final String COLUMN_PASSWORD = "password";

    protected static final String COLUMN_TITLE = "title";

    protected static final String COLUMN_SERVER = "server";

    protected static final String COLUMN_PROTOCOL = "protocol";

    protected static final String COLUMN_PORT = "port";

    protected static final String COLUMN_SSL = "ssl";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "email";

    /**
     * Port is kept as TEXT, and ssl is declared BOOLEAN, which SQLite stores as an integer; that
     * is why the DAO reads it with getInt.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_CREATED + " INTEGER, "
            + COLUMN_EMAIL_ADDRESS + " TEXT, "
            + COLUMN_PASSWORD + " TEXT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_SERVER + " TEXT, "
            + COLUMN_PROTOCOL + " TEXT, "
            + COLUMN_PORT + " TEXT, "
            + COLUMN_SSL + " BOOLEAN"
            + ");";

    private static final String TAG = EmailDatabaseHelper.class.getName();

    /**
     * Initialize database helper
     * @param context Application context
     */
    EmailDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Clears the database
     * @param context Application context
     */
    public void clearDatabase(Context context) {
        Logger.info(TAG, "Deleting database");
        // Deletes the database file by name rather than dropping rows, so the next
        // getWritableDatabase call runs onCreate again.
        context.deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info(TAG, "Creating email database");
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; no schema change is made for any version step.
        Logger.info(TAG, "Updating email database from version " + oldVersion + " to " + newVersion);
    }
}
