/*
 * Stores, reads, updates and deletes saved email accounts in the table defined by EmailDBHelper,
 * converting between table rows and EmailAccount objects. open must be called before any query
 * method, because the database handle stays null until then, and close releases it through the
 * helper. Passwords pass through UnifiedEncrypt on every write and are decrypted when rows are
 * read back in rowToEmailAccount, which all the read methods share. Reads depend on allColumns
 * keeping the column order that rowToEmailAccount indexes by position.
 */
package com.hp.android.print.email.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.utils.Log;
import com.hp.eprint.encryption.UnifiedEncrypt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Manage all operations on Email Accounts Database
 */
public class EmailDataSource {

    private static final String TAG = EmailDataSource.class.getName();
    private Context mContext;
    private SQLiteDatabase database;
    private EmailDBHelper dbHelper;
    private UnifiedEncrypt unifiedEncrypt;
    /**
     * Order matters: rowToEmailAccount reads columns by index 0 to 8 in exactly this order, so
     * reordering here changes which field gets which value.
     */
    private String[] allColumns = {EmailDBHelper.ID,
            EmailDBHelper.CREATED_DATE,
            EmailDBHelper.EMAIL_ADDRRESS,
            EmailDBHelper.PASSWORD,
            EmailDBHelper.TITLE,
            EmailDBHelper.SERVER,
            EmailDBHelper.PROTOCOL,
            EmailDBHelper.PORT,
            EmailDBHelper.USE_SSL
    };


    /**
     * Constructor
     */
    public EmailDataSource(Context context) {
        mContext = context;
        dbHelper = new EmailDBHelper(context);
        unifiedEncrypt = new UnifiedEncrypt(context);
    }

    /**
     * Open Database
     * @throws SQLException
     */
    public void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close Database
     */
    public void close()
    {
        dbHelper.close();
    }

    /**
     * Delete Database
     */
    public void deleteDb()
    {
          // Closing first releases the open handle before the file is removed; afterwards open
          // must be called again, and the helper then recreates the empty table.
          close();
        dbHelper.deleteDatabase(mContext);
    }

    /**
     * Create a new Email Account
     */
    public EmailAccount createEmailAccount(EmailAccount emailAccount) throws Exception
    {
        Log.d(TAG, "Adding new email account " + emailAccount.getAccount() );

        ContentValues values = new ContentValues();
        values.put(EmailDBHelper.EMAIL_ADDRRESS, emailAccount.getAccount());
        // Creation time is set only here, in milliseconds since the epoch; updateEmailAccount
        // leaves it unchanged.
        values.put(EmailDBHelper.CREATED_DATE, System.currentTimeMillis());
        values.put(EmailDBHelper.PASSWORD, unifiedEncrypt.encryptToString(emailAccount.getPassword()));
        values.put(EmailDBHelper.PORT, emailAccount.getPort());
        values.put(EmailDBHelper.SERVER, emailAccount.getHostname());
        values.put(EmailDBHelper.USE_SSL, emailAccount.getUseSSL());
        values.put(EmailDBHelper.PROTOCOL, emailAccount.getProtocol());
        values.put(EmailDBHelper.TITLE, emailAccount.getTitle());

        // insert returns the new row id, or -1 if the row could not be written.
        long insertId = database.insert(EmailDBHelper.TABLE_EMAIL_ACCOUNT, null, values);

        // Reading the row back gives the caller the assigned id and creation time. If the insert
        // failed, the query for id -1 finds no row, the first getter in rowToEmailAccount throws,
        // the exception is caught there, and an empty account is returned.
        Cursor cursor = database.query(
                EmailDBHelper.TABLE_EMAIL_ACCOUNT,
                allColumns,
                EmailDBHelper.ID + " = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        EmailAccount newEmailAccount = rowToEmailAccount(cursor);
        cursor.close();

        return newEmailAccount;
    }

    /**
     * Get all email accounts
     */
    public List<EmailAccount> getAllEmailAccount()
    {
        Log.d(TAG, "getAllEmailAccount executed");

        Cursor cursor = database.query(
                EmailDBHelper.TABLE_EMAIL_ACCOUNT,
                allColumns,
                null, null, null, null, null
        );

        List<EmailAccount> accountArray = new ArrayList<>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            EmailAccount emailAccount = rowToEmailAccount(cursor);
            // Inserting at index 0 reverses the cursor order: rows A, B, C give the list C, B, A.
            accountArray.add(0, emailAccount);
            cursor.moveToNext();
        }
        cursor.close();

        return accountArray;
    }

    /**
     * Get email account count
     */
    public int getCount()
    {
        Log.d(TAG, "getCount executed");

        String countQuery = "select count(*) from "+ EmailDBHelper.TABLE_EMAIL_ACCOUNT;

        SQLiteStatement statement = database.compileStatement(countQuery);
        // count(*) gives 0 on an empty table, so no row check is needed.
        int count = (int)statement.simpleQueryForLong();

        return count;
    }

    /**
     * Get Email Account By DB Id
     */
    public EmailAccount getEmailAccount(long id)
    {
        Log.d(TAG, "getEmailAccount executed " + id);

        Cursor cursor = database.query(
                EmailDBHelper.TABLE_EMAIL_ACCOUNT,
                allColumns,
                EmailDBHelper.ID+"=?",
                new String[]{ String.valueOf(id)},
                null, null, null
        );

        EmailAccount emailAccount = null;

        // Returns null when no row has this id.
        if (cursor.moveToFirst()) {
            emailAccount = rowToEmailAccount(cursor);
        }
        cursor.close();

        return emailAccount;
    }

    /**
     * Get Email Account By Email Address
     */
    public EmailAccount getEmailAccountByEmail(String emailAddress)
    {
        // Lowercases with the device's default locale before an exact-match query, so a stored
        // address is found only if it was saved in that lowercase form.
        emailAddress = emailAddress.toLowerCase(Locale.getDefault());

        Log.d(TAG, "getEmailAccountByEmail executed " + emailAddress);

        Cursor cursor = database.query(
                EmailDBHelper.TABLE_EMAIL_ACCOUNT,
                allColumns,
                EmailDBHelper.EMAIL_ADDRRESS+"=?",
                new String[]{ emailAddress},
                null, null, null
        );

        EmailAccount emailAccount = null;

        if (cursor.moveToFirst()) {
            emailAccount = rowToEmailAccount(cursor);
        }
        cursor.close();

        return emailAccount;
    }

    /**
     * Update the Email Account information
     */
    public boolean updateEmailAccount(EmailAccount emailAccount) throws Exception {
        Log.d(TAG, "updateEmailAccount executed " + emailAccount.getAccount());

        ContentValues values = new ContentValues();
        values.put(EmailDBHelper.EMAIL_ADDRRESS, emailAccount.getAccount());
        values.put(EmailDBHelper.PASSWORD, unifiedEncrypt.encryptToString(emailAccount.getPassword()));
        values.put(EmailDBHelper.PORT, emailAccount.getPort());
        values.put(EmailDBHelper.SERVER, emailAccount.getHostname());
        values.put(EmailDBHelper.USE_SSL ,emailAccount.getUseSSL());
        values.put(EmailDBHelper.PROTOCOL, emailAccount.getProtocol());
        values.put(EmailDBHelper.TITLE, emailAccount.getTitle());

        // The created column is not in values, so the original creation time is kept. The match is
        // on id, the primary key, so rows is 0 or 1 and true means the account existed.
        int rows = database.update(EmailDBHelper.TABLE_EMAIL_ACCOUNT, values , EmailDBHelper.ID + "=?", new String[]{ String.valueOf(emailAccount.getId())});

        return rows == 1;
    }

    /**
     *  Remove the entire Email Account from database
     */
    public void deleteEmailAccount(EmailAccount account) {
        Log.d(TAG, "Deleting Email account " + account.getId() + " - " + account.getAccount());

         long id = account.getId();
        // Rows are matched by id only; deleting an id that is not present changes nothing.
        database.delete(EmailDBHelper.TABLE_EMAIL_ACCOUNT, EmailDBHelper.ID
                + " = " + id , null);
    }

    /**
     * Converts a row from Cursor to an Email Account Object
     */
    private EmailAccount rowToEmailAccount(Cursor cursor)
    {
        // Fields are filled by column position in allColumns order. The password is decrypted last
        // so that a decryption failure, caught below, still leaves every other field set and
        // returns the account without a password; a getter failing earlier, as on an empty cursor,
        // leaves the remaining fields unset.
        EmailAccount emailAccount = new EmailAccount();
        try {

            emailAccount.setId( cursor.getLong(0) );
            emailAccount.setCreateDate( cursor.getLong(1));
            emailAccount.setAccount(cursor.getString(2));
            emailAccount.setTitle(cursor.getString(4));
            emailAccount.setHostname(cursor.getString(5));
            emailAccount.setProtocol(cursor.getString(6));
            emailAccount.setPort(cursor.getString(7));
            emailAccount.setUseSSL(cursor.getInt(8) > 0);
            emailAccount.setPassword( unifiedEncrypt.decryptFromString(cursor.getString(3)));

        } catch (Exception e) {
            Log.d(TAG, "Error trying to decrypt the user password", e);
        }

        return emailAccount;
    }

}
