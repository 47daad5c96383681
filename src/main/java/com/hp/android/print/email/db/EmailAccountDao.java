/*
 * Stores mail account settings as rows of one SQLite table, with passwords encrypted by
 * UnifiedEncrypt on write and decrypted on read. open() must run before any query, insert, update,
 * delete or count, because it is the only place the database field is assigned. Each read goes
 * through readAccount, which maps one cursor row to a MailAccount, or to a GmailAccount when the
 * host maps to GMAIL_API. deleteDatabase closes the helper and removes the whole file, after which
 * open() has to be called again.
 */
package com.hp.android.print.email.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.email.gmail.GmailAccount;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.encryption.UnifiedEncrypt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EmailAccountDao {

    private static final String TAG = EmailAccountDao.class.getName();

    private SQLiteDatabase database;

    private EmailDatabaseHelper dbHelper;

    private UnifiedEncrypt passwordCipher;

    /**
     * The order here is the contract for readAccount's positional indexes: 0 id, 1 created, 2
     * address, 3 password, 4 title, 5 server, 6 protocol, 7 port, 8 ssl; reordering this array
     * without changing readAccount mixes up fields.
     */
    private String[] COLUMNS = {
            EmailDatabaseHelper.COLUMN_ID,
            EmailDatabaseHelper.COLUMN_CREATED,
            EmailDatabaseHelper.COLUMN_EMAIL_ADDRESS,
            EmailDatabaseHelper.COLUMN_PASSWORD,
            EmailDatabaseHelper.COLUMN_TITLE,
            EmailDatabaseHelper.COLUMN_SERVER,
            EmailDatabaseHelper.COLUMN_PROTOCOL,
            EmailDatabaseHelper.COLUMN_PORT,
            EmailDatabaseHelper.COLUMN_SSL
    };

    private Context context;

    public EmailAccountDao() {
        context = EprintApplication.getAppContext();
        dbHelper = new EmailDatabaseHelper(context);
        passwordCipher = new UnifiedEncrypt(context);
    }

    /**
     * Expects the cursor to already be positioned on a row; it does not move it.
     */
    private MailAccount readAccount(Cursor cursor) {
        String host = cursor.getString(5);
        MailAccount account;
        // The server column decides the subclass, so an account whose host maps to GMAIL_API comes
        // back as a GmailAccount.
        if(EmailProvider.fromHost(host) == EmailProvider.GMAIL_API) {
            account = new GmailAccount();
        } else {
            account = new MailAccount();
        }
        // Any exception is logged and swallowed, and the account is still returned; because the
        // password is decrypted last, a failed decryption leaves every other field set and only
        // the password unset.
        try {
            account.setId(cursor.getLong(0));
            account.setCreated(cursor.getLong(1));
            account.setUsername(cursor.getString(2));
            account.setDisplayName(cursor.getString(4));
            account.setHost(host);
            account.setProtocol(cursor.getString(6));
            account.setPort(cursor.getString(7));
            // The ssl column is stored as an integer, so any positive value reads as true.
            account.setUseSsl(cursor.getInt(8) > 0);
            account.setPassword(passwordCipher.decryptFromString(cursor.getString(3)));
        }catch(Exception e)  {
            Logger.info(TAG, "Error trying to decrypt the user password", e);
        }
        account.attachContext(context);
        return account;
    }

    /**
     * Retrieves an existing email with a given id
     * @param emailId Id of the email to retrieve
     * @return the existing email
     */
    public MailAccount getEmailAccount(long emailId) {
        // Returns null when no row has this id.
        Logger.info(TAG, "getEmailAccount executed " + emailId);
        String emailIdString = String.valueOf(emailId);
        Cursor cursor = database.query(EmailDatabaseHelper.TABLE_NAME, COLUMNS,
                EmailDatabaseHelper.COLUMN_ID + "=?", new String[]{emailIdString}, null, null, null);
        MailAccount account = null;
        if (cursor.moveToFirst()) {
            account = readAccount(cursor);
        }
        cursor.close();
        return account;
    }


    /**
     * Adds an email to the database
     * @param email Email to add to the database
     * @return added email
     */
    public MailAccount addEmailAccount(MailAccount email) throws Exception {
        // Returns a freshly read copy rather than the argument, so the caller gets the generated
        // id and the created timestamp.
        String emailString = email.getUsername();
        Logger.info(TAG, "Adding new email account " + emailString);
        ContentValues values = new ContentValues();
        values.put(EmailDatabaseHelper.COLUMN_EMAIL_ADDRESS, emailString);
        values.put(EmailDatabaseHelper.COLUMN_CREATED, System.currentTimeMillis());
        String password = email.getPassword();
        // An empty or null password is stored as SQL NULL instead of being encrypted.
        values.put(EmailDatabaseHelper.COLUMN_PASSWORD, TextUtils.isEmpty(password) ? null : passwordCipher.encryptToString(password));
        values.put(EmailDatabaseHelper.COLUMN_PORT, email.getPort());
        values.put(EmailDatabaseHelper.COLUMN_SERVER, email.getHost());
        values.put(EmailDatabaseHelper.COLUMN_SSL, email.getUseSsl());
        values.put(EmailDatabaseHelper.COLUMN_PROTOCOL, email.getProtocol());
        values.put(EmailDatabaseHelper.COLUMN_TITLE, email.getDisplayName());
        long insertId = database.insert(EmailDatabaseHelper.TABLE_NAME, null, values);
        // Re-reads the inserted row by the id that insert returned, so the result reflects exactly
        // what was stored.
        Cursor cursor = database.query(EmailDatabaseHelper.TABLE_NAME,
                COLUMNS, EmailDatabaseHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        MailAccount newEmail = readAccount(cursor);
        cursor.close();

        return newEmail;
    }

    /**
     * Retrieves an existing email with a given email
     * @param emailString Email for which to retrieve the information
     * @return the existing email
     */
    public MailAccount getEmailAccountByEmail(String emailString) {
        // The address is lowercased with the default locale before an exact match, so only rows
        // whose stored address is already lower case are found; with duplicates only the first row
        // is returned.
        emailString = emailString.toLowerCase(Locale.getDefault());
        Logger.info(TAG, "getEmailAccountByEmail executed " + emailString);
        Cursor cursor = database.query(EmailDatabaseHelper.TABLE_NAME, COLUMNS,
                EmailDatabaseHelper.COLUMN_EMAIL_ADDRESS + "=?", new String[] {emailString}, null, null, null);
        MailAccount account = null;
        if (cursor.moveToFirst()) {
            account = readAccount(cursor);
        }
        cursor.close();
        return account;
    }

    /**
     * Opens the database or creates it if it doesn't exist
     */
    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Deletes the database
     */
    public void deleteDatabase() {
        // The helper is closed before the file is removed; the database field still points at the
        // closed connection until open() runs again.
        close();
        dbHelper.clearDatabase(context);
    }

    /**
     * Update the details of an existing email address
     * @param email Email to update in the database
     * @return true if exactly one row was updated
     */
    public boolean updateEmailAccount(MailAccount email) throws Exception {
        Logger.info(TAG, "updateEmailAccount executed " + email.getUsername());
        ContentValues values = new ContentValues();
        values.put(EmailDatabaseHelper.COLUMN_EMAIL_ADDRESS, email.getUsername());
        // Unlike addEmailAccount, the password is always encrypted here, including when it is
        // empty.
        values.put(EmailDatabaseHelper.COLUMN_PASSWORD, passwordCipher.encryptToString(email.getPassword()));
        values.put(EmailDatabaseHelper.COLUMN_PORT, email.getPort());
        values.put(EmailDatabaseHelper.COLUMN_SERVER, email.getHost());
        values.put(EmailDatabaseHelper.COLUMN_SSL, email.getUseSsl());
        values.put(EmailDatabaseHelper.COLUMN_PROTOCOL, email.getProtocol());
        values.put(EmailDatabaseHelper.COLUMN_TITLE, email.getDisplayName());

        int affected = database.update(EmailDatabaseHelper.TABLE_NAME, values,
                EmailDatabaseHelper.COLUMN_ID + "=?", new String[]{String.valueOf(email.getId())});
        // False when no row has the account's id, so a caller can tell a missing row from a
        // successful update.
        return affected == 1;
    }

    /**
     * Closes the database
     */
    public void close() {
        // Closing the helper closes the database it opened.
        dbHelper.close();
    }

    /**
     * Deletes an existing email
     * @param email Email to delete
     */
    public void deleteEmailAccount(MailAccount email) {
        Logger.info(TAG, "Deleting Email account " + email.getId() + " - " + email.getUsername());
        long id = email.getId();
        // The id is a long concatenated into the clause, so the filter is purely numeric; deleting
        // an id that does not exist changes nothing.
        database.delete(EmailDatabaseHelper.TABLE_NAME, EmailDatabaseHelper.COLUMN_ID
                + " = " + id, null);
    }

    /**
     * Returns the existing email accounts
     * @return List of email accounts
     */
    public List<MailAccount> getAllEmailAccounts() {
        Logger.info(TAG, "getAllEmailAccount executed");
        Cursor cursor = database.query(EmailDatabaseHelper.TABLE_NAME,
                COLUMNS, null, null, null, null, null);

        List<MailAccount> accounts = new ArrayList<>();

        // On an empty table moveToFirst returns false and isAfterLast is true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            MailAccount account = readAccount(cursor);
            // Inserting at index 0 reverses the cursor order: rows returned as A, B, C end up as
            // C, B, A.
            accounts.add(0, account);
            cursor.moveToNext();
        }

        cursor.close();

        return accounts;

    }

    /**
     * Returns the number of email accounts
     * @return number of email accounts
     */
    public int getCount() {
        Logger.info(TAG, "getCount executed");
        // The statement is compiled on each call and the count is narrowed from long to int.
        SQLiteStatement statement = database.compileStatement("select count(*) from " + EmailDatabaseHelper.TABLE_NAME);
        return (int)statement.simpleQueryForLong();
    }
}
