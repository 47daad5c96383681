/*
 * Creates and migrates the SQLite "job" database that stores print jobs for three categories
 * (local, cloud and ppl), each as a parent table with child tables of files or messages keyed by
 * the parent's _id. initialize opens and closes a writable handle so that SQLiteOpenHelper runs
 * onCreate on a fresh install, or onUpgrade when the stored version is below DB_VERSION. An
 * upgrade first renames old parent tables to _temp names and creates the current schema. It then
 * copies rows across, filling defaults for new columns, and drops the temp tables, all inside one
 * transaction. Each statement group sits in its own try block, so a failing step is logged and the
 * rest still run.
 */
package com.hp.android.print.job;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Logger;

public class JobDatabase {
    
    protected static final String DB_NAME = "job";
    /**
     * Must match the name and version hard-coded in JobEventHandler.JobOpenHelper. Raising it here
     * is what makes onUpgrade run. If only this one is raised, that helper finds a newer file than
     * it expects, and SQLiteOpenHelper's default onDowngrade throws.
     */
    protected static final int DB_VERSION = 3;
    
    protected static final String TABLE_LOCAL_JOB = "local_job";
    protected static final String TABLE_LOCAL_JOB_FILE = "local_job_file";
    protected static final String TABLE_CLOUD_JOB = "cloud_job";
    protected static final String TABLE_CLOUD_JOB_FILE = "cloud_job_file";
    protected static final String TABLE_PPL_JOB = "ppl_job";
    protected static final String TABLE_PPL_JOB_MESSAGE = "ppl_job_message";
    protected static final String TABLE_PPL_JOB_FILE = "ppl_job_file";
    
    protected static final String COLUMN_ID = "_id";
    protected static final String COLUMN_CREATED = "created";
    protected static final String COLUMN_STATUS = "status";
    protected static final String COLUMN_DISPLAYED = "displayed";
    protected static final String COLUMN_IS_NEW = "is_new";
    
    /**
     * These are the names the old tables take during an upgrade. The RENAME, MIGRATE and DROP
     * statements below spell them out as literals, so renaming one means editing those strings as
     * well.
     */
    private static final String LOCAL_JOB_TEMP_TABLE = "local_job_temp";
    private static final String CLOUD_JOB_TEMP_TABLE = "cloud_job_temp";
    private static final String CLOUD_JOB_FILE_TEMP_TABLE = "cloud_job_file_temp";
    private static final String PPL_JOB_TEMP_TABLE = "ppl_job_temp";
    
    /**
     * Spliced into the SQL text, so copied rows get an SQL NULL, not the string, in status_url (A)
     * and file_status (B).
     */
    private static final String NULL_LITERAL_A = "NULL";
    private static final String NULL_LITERAL_B = "NULL";
    
    /**
     * Current local_job schema, used by the upgrade path. onCreate writes the same schema as
     * literal SQL, so both places must change together or fresh and upgraded databases drift
     * apart.
     */
    private static final String CREATE_LOCAL_JOB_TABLE = "CREATE TABLE " +
            TABLE_LOCAL_JOB +
            " (" +
            COLUMN_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CREATED +
            " INTEGER, " +
            COLUMN_STATUS +
            " TEXT, " +
            COLUMN_DISPLAYED +
            " INTEGER, " +
            COLUMN_IS_NEW +
            " INTEGER, is_image INTEGER, printer_name TEXT, printer_model TEXT, job_uuid TEXT);";
    
    /**
     * Child rows have no key of their own: a job with three files has three rows with the same
     * file_job_id pointing at its parent _id.
     */
    private static final String CREATE_LOCAL_JOB_FILE_TABLE = "CREATE TABLE " +
            TABLE_LOCAL_JOB_FILE +
            " (file_name TEXT, file_job_id INTEGER, FOREIGN KEY (file_job_id) REFERENCES " +
            TABLE_LOCAL_JOB +
            " (_id));";
    
    private static final String CREATE_CLOUD_JOB_TABLE = "CREATE TABLE " +
            TABLE_CLOUD_JOB +
            " (" +
            COLUMN_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CREATED +
            " INTEGER, " +
            COLUMN_STATUS +
            " TEXT, status_url TEXT, " +
            COLUMN_DISPLAYED +
            " INTEGER, " +
            COLUMN_IS_NEW +
            " INTEGER, is_image INTEGER, printer_name TEXT, printer_model TEXT);";
    
    private static final String CREATE_CLOUD_JOB_FILE_TABLE = "CREATE TABLE " +
            TABLE_CLOUD_JOB_FILE +
            " (file_name TEXT, file_status TEXT, file_job_id INTEGER, FOREIGN KEY (file_job_id) REFERENCES " +
            TABLE_CLOUD_JOB +
            " (_id));";
    
    private static final String CREATE_PPL_JOB_TABLE = "CREATE TABLE " +
            TABLE_PPL_JOB +
            " (" +
            COLUMN_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CREATED +
            " INTEGER, " +
            COLUMN_STATUS +
            " TEXT, " +
            COLUMN_DISPLAYED +
            " INTEGER, " +
            COLUMN_IS_NEW +
            " INTEGER, release_user TEXT, release_code TEXT, release_expiration INTEGER, service_name TEXT, service_display TEXT, service_latitude TEXT"
            +
            ", service_longitude TEXT, service_phone TEXT, important_message TEXT);";
    
    private static final String CREATE_PPL_JOB_MESSAGE_TABLE = "CREATE TABLE " +
            TABLE_PPL_JOB_MESSAGE +
            " (message TEXT, message_job_id INTEGER, FOREIGN KEY (message_job_id) REFERENCES " +
            TABLE_PPL_JOB +
            " (_id));";
    
    private static final String CREATE_PPL_JOB_FILE_TABLE = "CREATE TABLE " +
            TABLE_PPL_JOB_FILE +
            " (file_name TEXT, file_status TEXT, file_job_id INTEGER, FOREIGN KEY (file_job_id) REFERENCES " +
            TABLE_PPL_JOB +
            " (_id));";
    
    /**
     * toInt maps true to 1 and false to 0; the results are concatenated into the migration SQL as
     * integer literals.
     */
    private static final int DISPLAYED_TRUE = JobEventHandler.toInt(true);
    private static final int DISPLAYED_FALSE = JobEventHandler.toInt(false);
    
    private static final String RENAME_LOCAL_JOB_SQL = "ALTER TABLE local_job RENAME TO local_job_temp";
    private static final String CREATE_LOCAL_JOB_SQL = CREATE_LOCAL_JOB_TABLE;
    private static final String RENAME_CLOUD_JOB_SQL = "ALTER TABLE cloud_job RENAME TO cloud_job_temp";
    private static final String RENAME_CLOUD_JOB_FILE_SQL = "ALTER TABLE cloud_job_file RENAME TO cloud_job_file_temp";
    private static final String CREATE_CLOUD_JOB_SQL = CREATE_CLOUD_JOB_TABLE;
    private static final String RENAME_PPL_JOB_SQL = "ALTER TABLE ppl_job RENAME TO ppl_job_temp";
    private static final String CREATE_PPL_JOB_SQL = CREATE_PPL_JOB_TABLE;
    
    /**
     * Keeps each job's _id so that local_job_file rows, which are never renamed, still point at
     * their parent. displayed is forced to 1 and is_new to 0, so migrated jobs appear already
     * seen. job_uuid is absent from the column list and ends up NULL.
     */
    private static final String MIGRATE_LOCAL_JOBS_SQL = "INSERT INTO local_job (_id, created, status, displayed, is_new, is_image, printer_name, printer_model) SELECT _id, created, "
            +
            "status, " + String.valueOf(DISPLAYED_TRUE) + ", " + String.valueOf(DISPLAYED_FALSE) + ", is_image, "
            +
            "printer_name, printer_model FROM local_job_temp";
    
    /**
     * Same pattern for cloud jobs, except that status_url is set to NULL rather than read from
     * cloud_job_temp.
     */
    private static final String MIGRATE_CLOUD_JOBS_SQL = "INSERT INTO cloud_job (_id, created, status, status_url, displayed, is_new,"
            +
            "is_image, printer_name, printer_model) SELECT _id, created, status, " + NULL_LITERAL_A + ", " +
            String.valueOf(DISPLAYED_TRUE) + ", " + String.valueOf(DISPLAYED_FALSE) + ", is_image, printer_name,"
            +
            " printer_model FROM cloud_job_temp";
    
    /**
     * ppl jobs keep every stored column; only displayed and is_new are overwritten, with 1 and 0.
     */
    private static final String MIGRATE_PPL_JOBS_SQL = "INSERT INTO ppl_job (_id, created, status, displayed, is_new,"
            +
            "release_user, release_code, release_expiration, service_name, service_display, service_latitude, service_longitude,"
            +
            " service_phone, important_message) SELECT _id, created, status, " + String.valueOf(DISPLAYED_TRUE) +
            ", " + String.valueOf(DISPLAYED_FALSE) + ", release_user, release_code, release_expiration, service_name,"
            +
            " service_display, service_latitude, service_longitude, service_phone, important_message FROM ppl_job_temp";
    
    private static final String DROP_LOCAL_JOB_TEMP_SQL = "DROP TABLE local_job_temp";
    /**
     * File rows keep their name and parent id; file_status is NULL for every copied row.
     */
    private static final String MIGRATE_CLOUD_JOB_FILES_SQL = "INSERT INTO cloud_job_file (file_name, file_status, file_job_id) SELECT "
            +
            "file_name, " + NULL_LITERAL_B + ", file_job_id FROM cloud_job_file_temp";
    private static final String DROP_CLOUD_JOB_TEMP_SQL = "DROP TABLE cloud_job_temp";
    private static final String DROP_CLOUD_JOB_FILE_TEMP_SQL = "DROP TABLE cloud_job_file_temp";
    private static final String DROP_PPL_JOB_TEMP_SQL = "DROP TABLE ppl_job_temp";
    
    private static final String TAG = JobDatabase.class.getName();
    
    public static void initialize(final Context context) {
        // getWritableDatabase is what triggers onCreate or onUpgrade, and the handle is closed at
        // once. JobEventHandler's helper has empty hooks, so this must run before any handler
        // opens the file. Otherwise the database is created empty and stamped version 3, and this
        // onCreate never runs.
        new JobDatabaseHelper(context).getWritableDatabase().close();
    }
    
    private static class JobDatabaseHelper extends SQLiteOpenHelper {
        
        JobDatabaseHelper(final Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }
        
        /**
         * Must run before copyLegacyData, because the copy reads the _temp tables and writes into
         * the freshly created ones. In each pair the rename comes first, since the new table takes
         * the old name. If a rename throws, the create in the same try is skipped and the old
         * table stays. The later copy from the missing _temp table then fails and is only logged.
         */
        private void renameLegacyTables(final SQLiteDatabase sqliteDatabase) {
            try {
                sqliteDatabase.execSQL(RENAME_LOCAL_JOB_SQL);
                sqliteDatabase.execSQL(CREATE_LOCAL_JOB_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while upgrading table local_job", sqlException);
            }
            
            try {
                sqliteDatabase.execSQL(RENAME_CLOUD_JOB_SQL);
                sqliteDatabase.execSQL(CREATE_CLOUD_JOB_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while upgrading table cloud_job", sqlException);
            }
            
            try {
                // cloud_job_file is recreated so that it gains file_status. local_job_file is not
                // touched; the ppl child tables are created below only when they do not exist yet.
                sqliteDatabase.execSQL(RENAME_CLOUD_JOB_FILE_SQL);
                sqliteDatabase.execSQL(CREATE_CLOUD_JOB_FILE_TABLE);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while upgrading table cloud_job_file", sqlException);
            }
            
            try {
                // If ppl_job exists it is renamed. If not, this throws and is logged, and the
                // creates below still run because they sit in a separate try.
                sqliteDatabase.execSQL(RENAME_PPL_JOB_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while upgrading table ppl_job", sqlException);
            }
            
            try {
                // A database from before ppl_job existed gets the ppl tables here.
                sqliteDatabase.execSQL(CREATE_PPL_JOB_SQL);
                // The three creates share one try. If ppl_job_message already exists, its CREATE
                // throws and the ppl_job_file create after it is skipped too, leaving the existing
                // child tables as they were.
                sqliteDatabase.execSQL(CREATE_PPL_JOB_MESSAGE_TABLE);
                sqliteDatabase.execSQL(CREATE_PPL_JOB_FILE_TABLE);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while upgrading table ppl_job", sqlException);
            }
        }
        
        /**
         * Each copy is paired with the drop of its temp table in one try, so a temp table is
         * dropped only after its copy succeeded. A failed copy leaves the _temp table behind,
         * still holding the old rows.
         */
        private void copyLegacyData(final SQLiteDatabase sqliteDatabase) {
            
            try {
                sqliteDatabase.execSQL(MIGRATE_LOCAL_JOBS_SQL);
                sqliteDatabase.execSQL(DROP_LOCAL_JOB_TEMP_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while moving data from legacy tables", sqlException);
            }
            
            try {
                sqliteDatabase.execSQL(MIGRATE_CLOUD_JOBS_SQL);
                sqliteDatabase.execSQL(DROP_CLOUD_JOB_TEMP_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while moving data from legacy tables", sqlException);
            }
            
            try {
                sqliteDatabase.execSQL(MIGRATE_CLOUD_JOB_FILES_SQL);
                sqliteDatabase.execSQL(DROP_CLOUD_JOB_FILE_TEMP_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while moving data from legacy tables", sqlException);
            }
            
            try {
                sqliteDatabase.execSQL(MIGRATE_PPL_JOBS_SQL);
                sqliteDatabase.execSQL(DROP_PPL_JOB_TEMP_SQL);
            }
            catch (final SQLException sqlException) {
                Logger.warning(TAG, "Error while moving data from legacy tables", sqlException);
            }
        }
        
        @Override
        public void onCreate(final SQLiteDatabase db) {
            
            // Runs only on a database that has no version yet. It builds all seven tables at the
            // current schema directly, so no migration follows.
            Logger.info(TAG, "Creating job database");
            
            db.execSQL("CREATE TABLE local_job (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, status TEXT"
                    +
                    ", displayed INTEGER, is_new INTEGER, is_image INTEGER, printer_name TEXT, printer_model TEXT, job_uuid TEXT);");
            db.execSQL("CREATE TABLE local_job_file (file_name TEXT, file_job_id INTEGER, FOREIGN KEY (file_job_id) REFERENCES local_job (_id));");
            db.execSQL("CREATE TABLE cloud_job (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, status TEXT, status_url TEXT"
                    +
                    ", displayed INTEGER, is_new INTEGER, is_image INTEGER, printer_name TEXT, printer_model TEXT);");
            db.execSQL("CREATE TABLE cloud_job_file (file_name TEXT, file_status TEXT, file_job_id INTEGER, FOREIGN KEY (file_job_id) REFERENCES cloud_job (_id));");
            db.execSQL("CREATE TABLE ppl_job (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, status TEXT, displayed INTEGER, is_new INTEGER, release_user TEXT"
                    +
                    ", release_code TEXT, release_expiration INTEGER, service_name TEXT, service_display TEXT, service_latitude TEXT"
                    +
                    ", service_longitude TEXT, service_phone TEXT, important_message TEXT);");
            db.execSQL("CREATE TABLE ppl_job_message (message TEXT, message_job_id INTEGER, FOREIGN KEY (message_job_id) REFERENCES ppl_job (_id));");
            db.execSQL("CREATE TABLE ppl_job_file (file_name TEXT, file_status TEXT, file_job_id INTEGER, FOREIGN KEY (file_job_id) REFERENCES ppl_job (_id));");
            
            Logger.info(TAG, "Database created");
        }
        
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            
            // oldVersion is only logged; the same rename-and-copy sequence runs for every stored
            // version below DB_VERSION.
            Logger.info(TAG, "Updating job database from version " + oldVersion + " to " + newVersion);
            
            try {
                // One transaction wraps both phases. The helpers catch every SQLException, so
                // setTransactionSuccessful is normally reached and the upgrade commits even when
                // single steps failed. Any other exception skips it and the transaction rolls
                // back.
                db.beginTransaction();
                renameLegacyTables(db);
                copyLegacyData(db);
                db.setTransactionSuccessful();
                
                // start the notifications service after the upgrade
                final Intent intent = new Intent(EprintApplication.getAppContext(), JobNotificationService.class);
                intent.setAction(JobNotificationService.ACTION_CLEAR_NEW_COUNTER);
                EprintApplication.getAppContext().startService(intent);
            }
            finally {
                // endTransaction commits if setTransactionSuccessful was reached and rolls back
                // otherwise.
                db.endTransaction();
                Logger.info(TAG, "DB update completed!");
            }
        }
    }
}
