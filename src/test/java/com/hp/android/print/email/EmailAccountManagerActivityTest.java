package com.hp.android.print.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.MailAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Adding an IMAP account: the screen verifies the account against a real IMAP server before it
 * stores it, and reports wrong credentials, a wrong server and a duplicate address.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountManagerActivityTest {

    private final EmailTestServer server = new EmailTestServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity openAddScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailAccountManagerActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_PROVIDER_ID", EmailProvider.OTHER.getHost());
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", EmailAccountManagerActivity.MODE_ADD);
        return Robolectric.buildActivity(EmailAccountManagerActivity.class, intent).setup().get();
    }

    private void fillAndSignIn(Activity activity, String address, String password, String port) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(address);
        ((EditText) activity.findViewById(R.id.email_password)).setText(password);
        ((EditText) activity.findViewById(R.id.description)).setText("Work");
        ((EditText) activity.findViewById(R.id.host_name)).setText(server.host());
        CheckBox ssl = (CheckBox) activity.findViewById(R.id.email_more_ssl_checkbox);
        if (ssl.isChecked()) {
            ssl.performClick();
        }
        ((EditText) activity.findViewById(R.id.email_more_port_number)).setText(port);
        TextView action = (TextView) activity.findViewById(R.id.txt_btn_action);
        assertTrue(action.isEnabled());
        action.performClick();
    }

    private static List<MailAccount> storedAccounts() {
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        List<MailAccount> accounts = dao.getAllEmailAccounts();
        dao.close();
        return accounts;
    }

    private static String shownMessage() throws Exception {
        EmailTestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void addsAccountTheServerAccepts() throws Exception {
        final Activity activity = openAddScreen();
        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, server.port());

        EmailTestServer.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Work", shadowOf(activity).getResultIntent()
                .getStringExtra("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED"));

        List<MailAccount> accounts = storedAccounts();
        assertEquals(1, accounts.size());
        MailAccount stored = accounts.get(0);
        assertEquals(EmailTestServer.ADDRESS, stored.getUsername());
        assertEquals(EmailTestServer.PASSWORD, stored.getPassword());
        assertEquals(server.port(), stored.getPort());
        assertEquals("IMAP", stored.getProtocol());
    }

    @Test
    public void wrongPasswordIsReportedAndNothingStored() throws Exception {
        Activity activity = openAddScreen();
        fillAndSignIn(activity, EmailTestServer.ADDRESS, "wrong", server.port());

        assertEquals(activity.getString(R.string.cIncorrectEmailOrPassword), shownMessage());
        assertTrue(storedAccounts().isEmpty());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        Activity activity = openAddScreen();
        String closedPort = server.port();
        server.stop();
        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, closedPort);

        assertEquals(activity.getString(R.string.cUnableToConnect), shownMessage());
        assertTrue(storedAccounts().isEmpty());
    }

    @Test
    public void addressAlreadyStoredIsRefused() throws Exception {
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        dao.addEmailAccount(new MailAccount(EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, "Old",
                server.host(), server.port(), "IMAP", false));
        dao.close();

        Activity activity = openAddScreen();
        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, server.port());

        assertEquals(activity.getString(R.string.cAccountExists), shownMessage());
        assertEquals(1, storedAccounts().size());
    }

    @Test
    public void editModeUpdatesTheStoredAccount() throws Exception {
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        MailAccount old = dao.addEmailAccount(new MailAccount(EmailTestServer.ADDRESS, "outdated", "Old",
                server.host(), server.port(), "IMAP", false));
        dao.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailAccountManagerActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_PROVIDER_ID", server.host());
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", EmailAccountManagerActivity.MODE_EDIT);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_EDIT_ID", old.getLastRefreshTime());
        final Activity activity = Robolectric.buildActivity(EmailAccountManagerActivity.class, intent).setup().get();
        assertEquals(EmailTestServer.ADDRESS,
                ((EditText) activity.findViewById(R.id.email_address)).getText().toString());

        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, server.port());
        EmailTestServer.waitUntil(activity::isFinishing);

        List<MailAccount> accounts = storedAccounts();
        assertEquals(1, accounts.size());
        assertEquals(EmailTestServer.PASSWORD, accounts.get(0).getPassword());
        assertEquals("Work", accounts.get(0).getDisplayName());
    }
}
