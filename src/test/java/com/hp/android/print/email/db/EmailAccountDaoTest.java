/*
 * Checks EmailAccountDao against the app's SQLite database under Robolectric. Each test opens the
 * DAO beforehand and closes it afterwards, and adds accounts through one helper that fixes every
 * server setting except the address and password. The tests then read the accounts back through
 * the DAO's queries, or straight from the database file for the password check. They rely on the
 * newest account coming first, on getPassword giving back the plain password even though the table
 * holds something else, and on update and delete touching only the row with the account's id.
 */
package com.hp.android.print.email.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hp.android.print.email.gmail.MailAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The email account store: accounts come back newest first with their settings, the password is
 * kept encrypted, and update and delete act on the one account they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountDaoTest {

    /**
     * One DAO per test instance; JUnit makes a new instance for each test, so no connection is
     * shared between tests.
     */
    private final EmailAccountDao dao = new EmailAccountDao();

    @Before
    public void open() {
        // Every DAO call in the tests needs the connection opened here; the @After method closes
        // it so the next test starts with a fresh one.
        dao.open();
    }

    @After
    public void close() {
        dao.close();
    }

    /**
     * Returns what addEmailAccount gives back, so a caller can take the id of the stored row from
     * it, as the update test does; the display name is derived from the address so each account's
     * settings can be told apart.
     */
    private MailAccount add(String address, String password) throws Exception {
        return dao.addEmailAccount(new MailAccount(address, password, "Mail of " + address,
                "imap.example.com", "993", "IMAP", true));
    }

    @Test
    public void keepsAccountsWithTheirSettingsNewestFirst() throws Exception {
        add("first@example.com", "one");
        add("second@example.com", "two");

        // Two adds give two rows, and the second one added must be at index 0, which fixes the
        // newest-first order.
        List<MailAccount> accounts = dao.getAllEmailAccounts();
        assertEquals(2, accounts.size());
        assertEquals("second@example.com", accounts.get(0).getUsername());
        // Read back by address rather than by position, so every stored field, including the
        // boolean SSL flag and the password, survives the round trip.
        MailAccount first = dao.getEmailAccountByEmail("first@example.com");
        assertEquals("one", first.getPassword());
        assertEquals("Mail of first@example.com", first.getDisplayName());
        assertEquals("imap.example.com", first.getHost());
        assertEquals("993", first.getPort());
        assertEquals(Boolean.TRUE, first.getUseSsl());
        assertEquals("IMAP", first.getProtocol());
        assertEquals(2, dao.getCount());
    }

    @Test
    public void passwordIsNotStoredInPlainText() throws Exception {
        add("reader@example.com", "topsecret");

        // Opens the same file the DAO writes, "email" in the app's database folder, read-only, to
        // see the raw column the DAO's queries hide.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("email").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT password FROM email_config", null);
        cursor.moveToFirst();
        String stored = cursor.getString(0);
        cursor.close();
        db.close();
        // Only proves the plain password is absent from the stored text; the previous test shows
        // the DAO still returns "one", so it turns the stored value back into the password.
        assertFalse(stored.contains("topsecret"));
    }

    @Test
    public void updateAndDeleteActOnTheGivenAccountOnly() throws Exception {
        MailAccount first = add("first@example.com", "one");
        add("second@example.com", "two");

        // Loads by the id returned from the add, so the update is keyed on that row and the second
        // account must keep "two".
        MailAccount edited = dao.getEmailAccount(first.getId());
        edited.setPassword("changed");
        assertEquals(true, dao.updateEmailAccount(edited));
        assertEquals("changed", dao.getEmailAccountByEmail("first@example.com").getPassword());
        assertEquals("two", dao.getEmailAccountByEmail("second@example.com").getPassword());

        // Deleting the edited copy removes only its row: the address lookup then gives null and
        // the count drops from 2 to 1.
        dao.deleteEmailAccount(edited);
        assertNull(dao.getEmailAccountByEmail("first@example.com"));
        assertEquals(1, dao.getCount());
    }
}
