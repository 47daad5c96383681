/*
 * Defines the SQLite database named "email" that holds one table of email account settings, and
 * creates that table the first time the database is opened. The column name constants are shared
 * with EmailDataSource in the same package, which builds its queries and ContentValues from them,
 * so renaming one here changes both the schema and every query.
 */
package com.hp.android.print.email.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.android.print.utils.Log;

/**
 * Email Account DB helper
 */

class EmailDBHelper extends SQLiteOpenHelper
{

    private static final String TAG = EmailDBHelper.class.getName();

    private static final String DB_NAME = "email";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate.
     */
    private static final int DB_VERSION = 1;

    protected static final String TABLE_EMAIL_ACCOUNT = "email_config";
    protected static final String ID = "_id";
    protected static final String CREATED_DATE = "created";
    protected static final String EMAIL_ADDRRESS = "email_address";
    protected static final String PASSWORD = "password";
    protected static final String TITLE = "title";
    protected static final String SERVER = "server";
    protected static final String PROTOCOL = "protocol";
    protected static final String PORT = "port";
    protected static final String USE_SSL = "ssl";

    /**
     * Port is stored as text and the SSL flag under a BOOLEAN type, which SQLite keeps as an
     * integer; EmailDataSource reads it back with getInt and treats any value above zero as true.
     */
    private static final String CREATE_TABLE_EMAIL_CONFIG =
            "CREATE TABLE " + TABLE_EMAIL_ACCOUNT + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CREATED_DATE + " INTEGER, "
                    + EMAIL_ADDRRESS + " TEXT, "
                    + PASSWORD + " TEXT, "
                    + TITLE + " TEXT, "
                    + SERVER + " TEXT, "
                    + PROTOCOL + " TEXT, "
                    + PORT + " TEXT, "
                    + USE_SSL + " BOOLEAN);";

    EmailDBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating email database");
        db.execSQL(CREATE_TABLE_EMAIL_CONFIG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Updating email database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Removes the database file by name; the open handle should be closed first, as
     * EmailDataSource.deleteDb does before calling this.
     */
    public void deleteDatabase(Context context) {
        Log.d(TAG, "Deleting database");
        context.deleteDatabase(DB_NAME);
    }
}
