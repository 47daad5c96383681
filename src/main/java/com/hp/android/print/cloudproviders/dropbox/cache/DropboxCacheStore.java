/*
 * Caches Dropbox file entries as FileItem rows in the SQLite table built by DropboxCacheHelper.
 * open must be called before any query or write, because the database field stays null until then.
 * Each FileItem carries its row id as a string in its subtitle; update and deleteById use that
 * value to find the row, and cursorToFileItem sets it when reading. reset closes the helper and
 * deletes the database file, so open must be called again afterwards.
 */
package com.hp.android.print.cloudproviders.dropbox.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DropboxCacheStore {

    private static final String TAG = DropboxCacheStore.class.getName();

    /**
     * Created lazily by getInstance. The constructor is also public, so separate instances with
     * their own helper can exist alongside it.
     */
    private static DropboxCacheStore instance;

    private SQLiteDatabase database;

    private DropboxCacheHelper helper;

    private Context context;

    // Database fields
    private String[] columns = {
            DropboxCacheHelper.COLUMN_ID,
            DropboxCacheHelper.COLUMN_IS_FILE,
            DropboxCacheHelper.COLUMN_NAME,
            DropboxCacheHelper.COLUMN_PATH,
            DropboxCacheHelper.COLUMN_SIZE,
            DropboxCacheHelper.COLUMN_HAS_THUMBNAIL,
            DropboxCacheHelper.COLUMN_THUMBNAIL_PATH,
            DropboxCacheHelper.COLUMN_LAST_MODIFIED,
            DropboxCacheHelper.COLUMN_TYPE
    };

    /**
     * The first call creates the shared instance without opening it; callers still need open.
     */
    public static DropboxCacheStore getInstance() {
        if (instance == null) {
            instance = new DropboxCacheStore();
        }
        return instance;
    }

    /**
     * Only builds the helper from the application context; no database connection exists until
     * open.
     */
    public DropboxCacheStore() {
        this.context = EprintApplication.getAppContext();
        helper = new DropboxCacheHelper(context);
    }

    /**
     * Reads by column position, so the order of the columns array must match these indexes. The
     * row id goes into the subtitle and has_thumbnail into the thumbnail flag. A failed read is
     * logged and a partly filled item is returned.
     */
    private FileItem cursorToFileItem(Cursor cursor) {
        FileItem fileItem = new FileItem();
        try {
            fileItem.setSubtitle(cursor.getInt(0) + "");
            fileItem.setFile(cursor.getInt(1) == 1);
            fileItem.setName(cursor.getString(2));
            fileItem.setPath(cursor.getString(3));
            fileItem.setSize(cursor.getLong(4));
            fileItem.setHasThumbnail(cursor.getInt(5) == 1);
            fileItem.setPreviewPath(cursor.getString(6));
            Calendar calendar = Calendar.getInstance();
            // last_modified_date is stored as epoch milliseconds and turned back into a Date
            // through a Calendar.
            calendar.setTimeInMillis(cursor.getLong(7));
            fileItem.setModified(calendar.getTime());
            fileItem.setFileType(FileType.fromMimeType(cursor.getString(8)));
        } catch (Exception e) {
            Logger.info(TAG, "Error parsing row to FileInfo", e);
        }
        return fileItem;
    }

    /**
     * Returns null when no row has this id; otherwise reads the first matching row.
     */
    public FileItem getById(long id) {

        Cursor cursor = database.query(
                DropboxCacheHelper.TABLE_NAME,
                columns,
                DropboxCacheHelper.COLUMN_ID + "=?",
                new String[] {String.valueOf(id)},
                null,
                null,
                null
        );

        FileItem fileInfo = null;
        if (cursor.moveToFirst()) {
            fileInfo = cursorToFileItem(cursor);
        }
        cursor.close();
        return fileInfo;
    }

    /**
     * getModified and getFileType are dereferenced, so both must be non-null. After inserting, the
     * new row is read back, so the returned item carries the generated id in its subtitle, while
     * the argument's subtitle is left untouched.
     */
    public FileItem insert(FileItem fileItem) {
        ContentValues values = new ContentValues();
        values.put(DropboxCacheHelper.COLUMN_IS_FILE, fileItem.isFile());
        values.put(DropboxCacheHelper.COLUMN_NAME, fileItem.getName());
        values.put(DropboxCacheHelper.COLUMN_PATH, fileItem.getPath());
        values.put(DropboxCacheHelper.COLUMN_SIZE, fileItem.getSizeBytes());
        values.put(DropboxCacheHelper.COLUMN_HAS_THUMBNAIL, fileItem.hasThumbnail());
        values.put(DropboxCacheHelper.COLUMN_THUMBNAIL_PATH, fileItem.getPreviewPath());
        values.put(DropboxCacheHelper.COLUMN_LAST_MODIFIED, fileItem.getModified().getTime());
        values.put(DropboxCacheHelper.COLUMN_TYPE, fileItem.getFileType().toString());
        long id = database.insert(DropboxCacheHelper.TABLE_NAME, null, values);
        Cursor cursor = database.query(DropboxCacheHelper.TABLE_NAME, columns, DropboxCacheHelper.COLUMN_ID + " = " + id, null, null, null, null);
        cursor.moveToFirst();
        FileItem newFileItem = cursorToFileItem(cursor);
        cursor.close();
        return newFileItem;
    }

    /**
     * All rows are written inside one transaction. The first insert that returns -1 throws, and
     * endTransaction then runs without setTransactionSuccessful, which rolls back every row of the
     * batch. An empty list commits nothing.
     */
    public void insertAll(List<FileItem> fileInfoList) throws Exception {

        database.beginTransaction();
        try {
            for (FileItem fileItem : fileInfoList) {
                ContentValues values = new ContentValues();
                values.put(DropboxCacheHelper.COLUMN_IS_FILE, fileItem.isFile());
                values.put(DropboxCacheHelper.COLUMN_NAME, fileItem.getName());
                values.put(DropboxCacheHelper.COLUMN_PATH, fileItem.getPath());
                values.put(DropboxCacheHelper.COLUMN_SIZE, fileItem.getSizeBytes());
                values.put(DropboxCacheHelper.COLUMN_HAS_THUMBNAIL, fileItem.hasThumbnail());
                values.put(DropboxCacheHelper.COLUMN_THUMBNAIL_PATH, fileItem.getPreviewPath());
                values.put(DropboxCacheHelper.COLUMN_LAST_MODIFIED, fileItem.getModified().getTime());
                values.put(DropboxCacheHelper.COLUMN_TYPE, fileItem.getFileType().toString());
                long id = database.insert(DropboxCacheHelper.TABLE_NAME, null, values);
                if(id == -1) {
                    throw new Exception("Error when saving data");
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void open() {
        // On the first call this creates the database file and table through the helper's
        // onCreate.
        database = helper.getWritableDatabase();
    }

    public void deleteByPaths(List<String> paths) {
        // Returns early without touching the database when the path list is null or empty, or when
        // the table has no rows.
        if(paths == null || paths.isEmpty() || DatabaseUtils.queryNumEntries(database, DropboxCacheHelper.TABLE_NAME) == 0) {
            return;
        }

        List<String> pathsList = new ArrayList<>();

        for(String path : paths) {
            // Both sides are lowercased by SQLite lower(), so the match ignores case; "A/B.pdf"
            // deletes a row stored as "a/b.pdf".
            // Escape single quotes for the SQL string literal
            if(path.contains("'")) {
               path = path.replace("'", "''");
            }

            pathsList.add("lower('" + path + "')");
        }

        // For example, paths "a.pdf" and "O'Neil.pdf" give "DELETE FROM dropbox_cache WHERE
        // lower(path) IN (lower('a.pdf'), lower('O''Neil.pdf'));".
        String pathsString = TextUtils.join(", ", pathsList);
        String sql = String.format("DELETE FROM %s WHERE lower(%s) IN (%s);",
                DropboxCacheHelper.TABLE_NAME,
                DropboxCacheHelper.COLUMN_PATH,
                pathsString
                );

        database.execSQL(sql);
    }

    /**
     * The row is found through the id held in the item's subtitle, and every stored column is
     * overwritten. Returns false when no row has that id.
     */
    public boolean update(FileItem fileItem) {
        ContentValues values = new ContentValues();
        values.put(DropboxCacheHelper.COLUMN_IS_FILE, fileItem.isFile());
        values.put(DropboxCacheHelper.COLUMN_NAME, fileItem.getName());
        values.put(DropboxCacheHelper.COLUMN_PATH, fileItem.getPath());
        values.put(DropboxCacheHelper.COLUMN_SIZE, fileItem.getSizeBytes());
        values.put(DropboxCacheHelper.COLUMN_HAS_THUMBNAIL, fileItem.hasThumbnail());
        values.put(DropboxCacheHelper.COLUMN_THUMBNAIL_PATH, fileItem.getPreviewPath());
        values.put(DropboxCacheHelper.COLUMN_LAST_MODIFIED, fileItem.getModified().getTime());
        values.put(DropboxCacheHelper.COLUMN_TYPE, fileItem.getFileType().toString());

        // updating row
        int rowsUpdated = database.update(
                DropboxCacheHelper.TABLE_NAME,
                values,
                DropboxCacheHelper.COLUMN_ID + "=?",
                new String[] { String.valueOf(fileItem.getSubtitle()) }
        );

        return rowsUpdated == 1;
    }

    public void reset() {
        // After this, the database field still refers to the closed connection, so open must run
        // again before the next query.
        close();
        helper.deleteDatabase(context);
    }

    /**
     * The subtitle id is placed directly into the where clause, so the item should come from this
     * store, for example from getById or getRecentFiles.
     */
    public void deleteById(FileItem fileItem) {
        String id = fileItem.getSubtitle();
        database.delete(DropboxCacheHelper.TABLE_NAME, DropboxCacheHelper.COLUMN_ID + " = " + id, null);
    }

    public void deleteAll() {
        // A null where clause removes every row but keeps the table.
        database.delete(DropboxCacheHelper.TABLE_NAME, null, null);
    }

    public void close() {
        helper.close();
    }

    /**
     * Returns at most 15 rows, newest last_modified_date first; an empty table yields an empty
     * list, because isAfterLast is true on an empty cursor.
     */
    public List<FileItem> getRecentFiles() {
        Cursor cursor = database.query(
                DropboxCacheHelper.TABLE_NAME,
                columns,
                null,
                null,
                null,
                null,
                DropboxCacheHelper.COLUMN_LAST_MODIFIED + " DESC",
                String.valueOf(15)
        );

        List<FileItem> fileInfoList = new ArrayList<>();

        // Iterate through the cursor and create objects
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileItem fileItem = cursorToFileItem(cursor);
            fileInfoList.add(fileItem);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return fileInfoList;
    }

    public int count() {
       SQLiteStatement s = database.compileStatement("select count(*) from " + DropboxCacheHelper.TABLE_NAME);
        long count = s.simpleQueryForLong();
        // The count(*) result is a long and is narrowed to int here.
        return (int) count;
    }

}
