/*
 * Writes one account through an EmailDataSource and changes the device's ANDROID_ID. It then reads
 * the account back through a new EmailDataSource and checks every stored field except the
 * password.
 */
package com.hp.android.print.email.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.hp.android.print.email.connection.EmailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A stored account whose password no longer decrypts, as after the device's key changed, still
 * comes back with its other settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailDataSourceTest {

    @Test
    public void anAccountWhosePasswordNoLongerDecryptsKeepsItsSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EmailDataSource before = new EmailDataSource(context);
        before.open();
        before.createEmailAccount(new EmailAccount("reader@example.com", "secret", "Work",
                "imap.example.com", "993", "IMAP", true));
        before.close();

        // The first source is closed before the change and the second is opened after it, so the
        // read sees the database only under the new ANDROID_ID value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        EmailDataSource after = new EmailDataSource(context);
        after.open();
        EmailAccount read = after.getEmailAccountByEmail("reader@example.com");
        after.close();

        assertEquals("Work", read.getTitle());
        assertEquals("imap.example.com", read.getHostname());
        assertEquals("IMAP", read.getProtocol());
        assertEquals("993", read.getPort());
        // The password is left unchecked, since it is the value that may not survive the change.
        assertEquals(true, read.getUseSSL());
    }
}
