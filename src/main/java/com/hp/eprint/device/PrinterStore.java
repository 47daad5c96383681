/*
 * Wraps one SQLite table through SQLiteOpenHelper, which creates the table on first open. The db
 * field is set by open() and cleared by close(). find, save and clear use db directly, so they
 * work only between a successful open() and close().
 */
package com.hp.eprint.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ePrint printers the user has added, kept in a local database keyed by serial number.
 * open() must succeed before the other calls; close() releases the database.
 */
public class PrinterStore {
    private static final String DB_NAME = "eprinters.db";
    private static final String TABLE = "eprinters";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public PrinterStore(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // serial_number is UNIQUE and NOT NULL, and email is NOT NULL. The table itself
                // therefore refuses a second row for a serial number, or a row lacking either
                // value.
                database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "serial_number TEXT UNIQUE NOT NULL, email TEXT NOT NULL, printer_id TEXT, "
                        + "name TEXT, model TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        };
    }

    public boolean open() {
        try {
            // Creates the file and table on first use. A database that cannot be opened or created
            // is reported as false instead of an exception.
            db = helper.getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public void close() {
        helper.close();
        // Clearing db makes later calls fail until open() is called again.
        db = null;
    }

    public Printer findBySerialNumber(String serialNumber) {
        // The column order here fixes the indexes 0 to 4 read below. Because serial numbers are
        // unique, at most one row matches, and no match returns null.
        Cursor cursor = db.query(TABLE, new String[] { "serial_number", "email", "printer_id", "name", "model" },
                "serial_number = ?", new String[] { serialNumber }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Printer printer = new Printer();
            printer.serialNumber = cursor.getString(0);
            printer.email = cursor.getString(1);
            printer.printerId = cursor.getString(2);
            printer.setName(cursor.getString(3));
            printer.setModel(cursor.getString(4));
            return printer;
        } finally {
            cursor.close();
        }
    }

    /** Removes every stored printer. */
    public void clear() {
        db.delete(TABLE, null, null);
    }

    /** Returns the new row id, or -1 when the insert fails. */
    public long save(Printer printer) {
        ContentValues values = new ContentValues();
        values.put("serial_number", printer.serialNumber);
        values.put("email", printer.email);
        values.put("printer_id", printer.printerId);
        values.put("name", printer.getName());
        values.put("model", printer.getModel());
        // insert reports a constraint failure (a duplicate or missing serial number, or a missing
        // email) as -1 instead of throwing.
        return db.insert(TABLE, null, values);
    }
}
