/*
 * Defines the SQLite schema of the job database (local, cloud and ppl job tables, plus their file
 * and message tables) and moves older databases onto it. DatabaseHelper builds the tables on first
 * open. On a version change it runs executeDDL, which renames old tables to _temp names and
 * creates fresh ones, then executeDML, which copies rows back with fixed values for some columns
 * and drops the _temp tables. Both steps share one transaction, and each table has its own try
 * block, so one failure is logged without stopping the rest. createDatabase forces this
 * open-and-migrate to happen.
 */
package com.hp.android.print.job;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Log;

/**
 * The protected constants give table and column names to the rest of the package; the _temp names
 * and SQL strings serve the migration.
 */
public class JobDBHelper {

	private static final String DROP_OLD_TABLE_CLOUD_JOB_FILE = "DROP TABLE cloud_job_file_temp";

	private static final String DROP_OLD_TABLE_CLOUD_JOB = "DROP TABLE cloud_job_temp";

	private static final String DROP_OLD_TABLE_LOCAL_JOB = "DROP TABLE local_job_temp";

	private static final String RENAME_TABLE_CLOUD_JOB_FILE = "ALTER TABLE cloud_job_file RENAME TO cloud_job_file_temp";

	private static final String RENAME_TABLE_LOCAL_JOB = "ALTER TABLE local_job RENAME TO local_job_temp";

	private static final String RENAME_TABLE_CLOUD_JOB = "ALTER TABLE cloud_job RENAME TO cloud_job_temp";

	/**
	 * Concatenated unquoted into the copy SQL, so it becomes the SQL NULL keyword rather than the
	 * text "NULL"; every migrated cloud_job row gets a null status_url.
	 */
	private static final String STATUS_URL_DEFAULT_VALUE = "NULL";

	/**
	 * Spliced into the copy statements as number literals, so every migrated row gets these same
	 * displayed and is_new values whatever its old row held.
	 */
	private static final int DISPLAYED_DEFAULT_VALUE = JobDBAdapter.fromBoolean(true);
	private static final int IS_NEW_DEFAULT_VALUE = JobDBAdapter.fromBoolean(false);

	private static final String TABLE_LOCAL_JOB_TEMP = "local_job_temp";

	private static final String TABLE_CLOUD_JOB_FILE_TEMP = "cloud_job_file_temp";

	private static final String TABLE_CLOUD_JOB_TEMP = "cloud_job_temp";

	protected static final String DB_NAME = "job";

	/**
	 * Passed to SQLiteOpenHelper, which calls onUpgrade when the stored version is lower;
	 * onUpgrade does not branch on oldVersion, so any raise reruns the whole rename-copy
	 * migration.
	 */
	protected static final int DB_VERSION = 3;

	protected static final String TABLE_LOCAL_JOB = "local_job";

	protected static final String TABLE_LOCAL_JOB_FILE = "local_job_file";

	protected static final String TABLE_CLOUD_JOB = "cloud_job";

	protected static final String TABLE_CLOUD_JOB_FILE = "cloud_job_file";

	protected static final String TABLE_PPL_JOB = "ppl_job";
	
	protected static final String TABLE_PPL_JOB_MESSAGE = "ppl_job_message";

	protected static final String TABLE_PPL_JOB_FILE = "ppl_job_file";

	protected static final String ID = "_id";

	protected static final String CREATED_DATE = "created";

	protected static final String STATUS = "status";

	protected static final String DISPLAYED = "displayed";

	protected static final String IS_NEW = "is_new";
	
	private static final String TABLE_PPL_JOB_TEMP = "ppl_job_temp";

	private static final String TAG = JobDBHelper.class.getName();

	/**
	 * Like STATUS_URL_DEFAULT_VALUE, this becomes the NULL keyword, so every migrated
	 * cloud_job_file row gets a null file_status.
	 */
	private static final String FILE_STATUS_DEFAULT_VALUE = "NULL";

	/**
	 * Tables rebuilt by executeDDL get the same schema as in onCreate because both use these
	 * shared CREATE strings.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String CREATE_TABLE_LOCAL_JOB_FILE = "CREATE TABLE " + (TABLE_LOCAL_JOB_FILE + " (" +
				"file_name TEXT, " +
				"file_job_id INTEGER, " +
				"FOREIGN KEY (file_job_id) REFERENCES " + TABLE_LOCAL_JOB + " (" + ID + ")" +
				");");

		/**
		 * job_uuid is not in COPY_TABLE_LOCAL_JOB's column list, so rows carried over in a
		 * migration get NULL there.
		 */
		private static final String CREATE_TABLE_LOCAL_JOB = "CREATE TABLE " + (TABLE_LOCAL_JOB + " (" +
				ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CREATED_DATE + " INTEGER, " +
				STATUS + " TEXT, " +
				DISPLAYED + " INTEGER, " +
				IS_NEW + " INTEGER, " +
				"is_image INTEGER, " +
				"printer_name TEXT, " +
				"printer_model TEXT, " +
				"job_uuid TEXT" +
				");");

		private static final String CREATE_TABLE_CLOUD_JOB_FILE = "CREATE TABLE " + TABLE_CLOUD_JOB_FILE + " (" +
				"file_name TEXT, " +
				"file_status TEXT, " +
				"file_job_id INTEGER, " +
				"FOREIGN KEY (file_job_id) REFERENCES " + TABLE_CLOUD_JOB + " (" + ID + ")" +
				");";

		private static final String CREATE_TABLE_CLOUD_JOB = "CREATE TABLE " + TABLE_CLOUD_JOB + " (" +
				ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CREATED_DATE + " INTEGER, " +
				STATUS + " TEXT, " +
				"status_url TEXT, " +
				DISPLAYED + " INTEGER, " +
				IS_NEW + " INTEGER, " +
				"is_image INTEGER, " +
				"printer_name TEXT, " +
				"printer_model TEXT" +
				");";

		private static final String CREATE_TABLE_PPL_JOB_FILE = "CREATE TABLE " + (TABLE_PPL_JOB_FILE + " (" +
				"file_name TEXT, " +
				"file_status TEXT, " +
				"file_job_id INTEGER, " +
				"FOREIGN KEY (file_job_id) REFERENCES " + TABLE_PPL_JOB + " (" + ID + ")" +
				");");

		private static final String CREATE_TABLE_PPL_JOB_MESSAGE = "CREATE TABLE " + (TABLE_PPL_JOB_MESSAGE + " (" +
				"message TEXT, " +
				"message_job_id INTEGER, " +
				"FOREIGN KEY (message_job_id) REFERENCES " + TABLE_PPL_JOB + " (" + ID + ")" +
				");");

		private static final String CREATE_TABLE_PPL_JOB = "CREATE TABLE " + TABLE_PPL_JOB + " (" +
				ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				CREATED_DATE + " INTEGER, " +
				STATUS + " TEXT, " +
				DISPLAYED + " INTEGER, " +
				IS_NEW + " INTEGER, " +
				"release_user TEXT, " +
				"release_code TEXT, " +
				"release_expiration INTEGER, " +
				"service_name TEXT, " +
				"service_display TEXT, " +
				"service_latitude TEXT, " +
				"service_longitude TEXT, " +
				"service_phone TEXT, " +
				"important_message TEXT" +
				");";

		DatabaseHelper(Context context) {
			// A null cursor factory makes SQLite use its default cursor.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Creating job database");
			// Each job table is created before the file or message table whose foreign key names
			// it.
			db.execSQL(CREATE_TABLE_LOCAL_JOB);
			db.execSQL(CREATE_TABLE_LOCAL_JOB_FILE);
			db.execSQL(CREATE_TABLE_CLOUD_JOB);
			db.execSQL(CREATE_TABLE_CLOUD_JOB_FILE);
			db.execSQL(CREATE_TABLE_PPL_JOB);
			db.execSQL(CREATE_TABLE_PPL_JOB_MESSAGE);
			db.execSQL(CREATE_TABLE_PPL_JOB_FILE);
			Log.d(TAG, "Database created");

		}

		// Old tables are renamed, recreated with the current schema, and their rows copied over with default values for new columns
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Updating job database from version " + oldVersion + " to " + newVersion);
			try {
				// Rename, create and copy all run in this transaction, so nothing commits until
				// endTransaction follows setTransactionSuccessful. An unchecked exception skips
				// that call and rolls every step back. SQLExceptions are caught inside the helpers
				// and do not abort it.
				db.beginTransaction();
				// Each table's rename-and-create is wrapped on its own, so a missing table is
				// logged while the others still upgrade; a missing ppl_job (in a database from
				// before it existed) is still created.
				executeDDL(db);
				// Must follow executeDDL, because the copies read from the _temp tables it makes
				// and write into the fresh ones.
				executeDML(db);
				db.setTransactionSuccessful();

				// Reached only if the upgrade body threw nothing unchecked, but before
				// endTransaction commits; the service is sent ACTION_CLEAR_NEW_COUNTER.
				Intent intent = new Intent(EprintApplication.getAppContext(), JobNotificationService.class);
				intent.setAction(JobNotificationService.ACTION_CLEAR_NEW_COUNTER);
				EprintApplication.getAppContext().startService(intent);
			} finally {
				// In finally so the transaction is closed on every path; the log line prints even
				// after a rollback.
				db.endTransaction();
				Log.d(TAG, "DB update completed!");
			}

		}

		/**
		 * Copy and drop share a try block, so if a copy fails (for example because its _temp table
		 * is absent after a failed rename) the drop is skipped and any _temp table keeps its rows.
		 * local_job_file needs no step since executeDDL never moves it.
		 */
		private void executeDML(SQLiteDatabase db) {
			try {
				db.execSQL(COPY_TABLE_LOCAL_JOB);
				db.execSQL(DROP_OLD_TABLE_LOCAL_JOB);
			} catch (SQLException e) {
				Log.e(TAG, "Error while moving data from legacy tables", e);
			}			
			
			try {
				db.execSQL(COPY_TABLE_CLOUD_JOB);
				db.execSQL(DROP_OLD_TABLE_CLOUD_JOB);
			} catch (SQLException e) {
				Log.e(TAG, "Error while moving data from legacy tables", e);
			}

			try {
				db.execSQL(COPY_TABLE_CLOUD_JOB_FILE);
				db.execSQL(DROP_OLD_TABLE_CLOUD_JOB_FILE);
			} catch (SQLException e) {
				Log.e(TAG, "Error while moving data from legacy tables", e);
			}

			// If the database had no ppl_job, the rename failed, so this copy fails on the missing
			// ppl_job_temp and is only logged, leaving the new ppl_job empty.
			try {
				db.execSQL(COPY_TABLE_PPL_JOB);
				db.execSQL(DROP_OLD_TABLE_PPL_JOB);
			} catch (SQLException e) {
				Log.e(TAG, "Error while moving data from legacy tables", e);
			}
		}

		/**
		 * Leaves each upgraded table renamed to <name>_temp with an empty, current-schema table in
		 * its place. local_job_file is not touched; ppl_job_message and ppl_job_file are created
		 * only when they do not exist yet.
		 */
		private void executeDDL(SQLiteDatabase db) {
			try {
				db.execSQL(RENAME_TABLE_LOCAL_JOB);
				db.execSQL(CREATE_TABLE_LOCAL_JOB);
			} catch (SQLException e) {
				Log.e(TAG, "Error while upgrading table local_job", e);
			}			
			
			try {
				db.execSQL(RENAME_TABLE_CLOUD_JOB);
				db.execSQL(CREATE_TABLE_CLOUD_JOB);
			} catch (SQLException e) {
				Log.e(TAG, "Error while upgrading table cloud_job", e);
			}

			try {
				db.execSQL(RENAME_TABLE_CLOUD_JOB_FILE);
				db.execSQL(CREATE_TABLE_CLOUD_JOB_FILE);
			} catch (SQLException e) {
				Log.e(TAG, "Error while upgrading table cloud_job_file", e);
			}

			// Kept apart from the creates, so a failed rename, as when ppl_job never existed,
			// still lets the new ppl_job be created below.
			try {
				db.execSQL(RENAME_TABLE_PPL_JOB);
			} catch (SQLException e) {
				Log.e(TAG, "Error while upgrading table ppl_job", e);
			}
			// The three creates share one try, so the first that fails stops the ones after it.
			try {
				db.execSQL(CREATE_TABLE_PPL_JOB);
				db.execSQL(CREATE_TABLE_PPL_JOB_MESSAGE);
				db.execSQL(CREATE_TABLE_PPL_JOB_FILE);
			} catch (SQLException e) {
				Log.e(TAG, "Error while upgrading table ppl_job", e);
			}
		}

		private static final String RENAME_TABLE_PPL_JOB = "ALTER TABLE ppl_job RENAME TO ppl_job_temp";
		private static final String DROP_OLD_TABLE_PPL_JOB = "DROP TABLE ppl_job_temp";

		/**
		 * Keeps each old _id, so local_job_file rows, whose file_job_id is never rewritten, still
		 * point at their job; displayed and is_new come from the constants, not the old columns.
		 */
		private static final String COPY_TABLE_LOCAL_JOB = "INSERT INTO local_job (" +
				ID + ", " +
				CREATED_DATE + ", " +
				STATUS + ", " +
				DISPLAYED + ", " +
				IS_NEW + ", " +
				"is_image, " +
				"printer_name, " +
				"printer_model" +
				") SELECT " +
				ID + ", " +
				CREATED_DATE + ", " +
				STATUS + ", " +
				DISPLAYED_DEFAULT_VALUE + ", " +
				IS_NEW_DEFAULT_VALUE + ", " +
				"is_image, " +
				"printer_name, " +
				"printer_model" +
				" FROM " + TABLE_LOCAL_JOB_TEMP;

		/**
		 * file_name and file_job_id carry over unchanged, and file_status is NULL for all rows;
		 * because cloud_job keeps its _id values, each file_job_id still matches its job.
		 */
		private static final String COPY_TABLE_CLOUD_JOB_FILE = "INSERT INTO " + TABLE_CLOUD_JOB_FILE + " (" +
				"file_name, " +
				"file_status, " +
				"file_job_id" +
				") SELECT " +
				"file_name, " +
				FILE_STATUS_DEFAULT_VALUE + ", " +
				"file_job_id" +
				" FROM " + TABLE_CLOUD_JOB_FILE_TEMP;

		/**
		 * Same pattern as local_job: _id, created, status, is_image and the printer fields carry
		 * over, while status_url is NULL and displayed and is_new come from the constants.
		 */
		private static final String COPY_TABLE_CLOUD_JOB = "INSERT INTO " + TABLE_CLOUD_JOB + " (" +
				ID + ", " +
				CREATED_DATE + ", " +
				STATUS + ", " +
				"status_url, " +
				DISPLAYED + ", " +
				IS_NEW + "," +
				"is_image, " +
				"printer_name, " +
				"printer_model" +
				") SELECT " +
				ID + ", " +
				CREATED_DATE + ", " +
				STATUS + ", " +
				STATUS_URL_DEFAULT_VALUE + ", " +
				DISPLAYED_DEFAULT_VALUE + ", " +
				IS_NEW_DEFAULT_VALUE + ", " +
				"is_image, " +
				"printer_name, " +
				"printer_model" +
				" FROM " + TABLE_CLOUD_JOB_TEMP;
		
		/**
		 * Every column but displayed and is_new is read from ppl_job_temp, so the old table must
		 * already have all the release and service columns; if not, the insert fails and the temp
		 * table is kept.
		 */
		private static final String COPY_TABLE_PPL_JOB = "INSERT INTO " + TABLE_PPL_JOB + " (" +
				ID + ", " +
				CREATED_DATE + ", " +
				STATUS + ", " +
				DISPLAYED + ", " +
				IS_NEW + "," +
				"release_user, " +
				"release_code, " +
				"release_expiration, " +
				"service_name, " +
				"service_display, " +
				"service_latitude, " +
				"service_longitude, " +
				"service_phone, " +
				"important_message" +
				") SELECT " +
				ID + ", " +
				CREATED_DATE + ", " +
				STATUS + ", " +
				DISPLAYED_DEFAULT_VALUE + ", " +
				IS_NEW_DEFAULT_VALUE + ", " +
				"release_user, " +
				"release_code, " +
				"release_expiration, " +
				"service_name, " +
				"service_display, " +
				"service_latitude, " +
				"service_longitude, " +
				"service_phone, " +
				"important_message" +
				" FROM " + TABLE_PPL_JOB_TEMP;
	}

	/**
	 * Opening a writable database makes SQLiteOpenHelper run onCreate or onUpgrade as the stored
	 * version requires. The handle is closed right away, so callers get no connection, only the
	 * effect of creation or migration.
	 */
	public static void createDatabase(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.close();
	}
}
