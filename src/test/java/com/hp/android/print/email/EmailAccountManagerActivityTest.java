/*
 * Runs the email account flow against EmailTestServer, a GreenMail IMAP server started before and
 * stopped after each test, and against an extra loopback server that answers every login with an
 * alert. Each test walks from the launcher through home's Email to the providers list, chooses
 * Other and fills in the add screen. It then reads either the stored accounts through
 * EmailAccountDao or the next alert dialog. A stored account changes the path: Email then opens
 * the account list, whose footer adds another account and whose long press edits one. Results
 * between screens are passed on by returnResult, since Robolectric does not deliver them itself.
 */
package com.hp.android.print.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.welcome.StartProgram;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * Adding an IMAP account as a user does, from the program's start: launcher, data-usage agreement,
 * home, Email, "Other". The screen verifies the account against a real IMAP server before it
 * stores it, and reports wrong credentials, a wrong server and a duplicate address; an added
 * account opens its inbox, and a stored one is edited from the account list.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountManagerActivityTest {

    private final EmailTestServer server = new EmailTestServer();
    /**
     * Kept because returnResult and the inbox flow start from home's started activities.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the program from the launcher, accepts the agreement and taps Email on its home. */
    private Activity openEmail() throws Exception {
        home = StartProgram.startHomeThroughAgreement();
        // Email is enabled only once home sees the app online.
        EmailTestServer.waitUntil(() -> home.findViewById(R.id.txt_email).isEnabled());
        home.findViewById(R.id.home_screen_ctn_email).performClick();
        return StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
    }

    /** Chooses "Other" on the providers screen and opens the add screen it starts. */
    private static Activity chooseOther(Activity providers) throws Exception {
        ListView list = (ListView) providers.findViewById(R.id.email_providers_list);
        // The row index is OTHER's position in EmailProvider.values(), so this relies on the list
        // showing the providers in enum order.
        shadowOf(list).performItemClick(Arrays.asList(EmailProvider.values()).indexOf(EmailProvider.OTHER));
        return StartProgram.startActivity(shadowOf(providers).getNextStartedActivity());
    }

    private void fillAndSignIn(Activity activity, String address, String password, String port) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(address);
        ((EditText) activity.findViewById(R.id.email_password)).setText(password);
        ((EditText) activity.findViewById(R.id.description)).setText("Work");
        ((EditText) activity.findViewById(R.id.host_name)).setText(server.host());
        CheckBox ssl = (CheckBox) activity.findViewById(R.id.email_more_ssl_checkbox);
        // The box is clicked only when it is checked, so SSL ends up off whatever its default is.
        if (ssl.isChecked()) {
            ssl.performClick();
        }
        ((EditText) activity.findViewById(R.id.email_more_port_number)).setText(port);
        TextView action = (TextView) activity.findViewById(R.id.txt_btn_action);
        // The action must be enabled with these fields filled in, or the click below would do
        // nothing.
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

    private static void storeAccount(String password, String port) throws Exception {
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        // Stored straight through the DAO as an account that already exists, with display name
        // Old.
        dao.addEmailAccount(new MailAccount(EmailTestServer.ADDRESS, password, "Old", "localhost", port, "IMAP", false));
        dao.close();
    }

    private static String shownMessage() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded; the wait ends on the
        // first showing dialog that is not the progress indicator.
        EmailTestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    private static void returnResult(Activity finished, Activity caller) {
        // Takes the caller's pending startActivityForResult request, so its intent goes back with
        // the result and finds the matching request code.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    @Test
    public void addsAccountTheServerAcceptsAndOpensItsInbox() throws Exception {
        // One message is delivered to the test user before sign-in, so the inbox should list
        // exactly that message.
        server.user.deliver(GreenMailUtil.createTextEmail(EmailTestServer.ADDRESS, "sender@example.com", "Hello",
                "Body of Hello", ServerSetupTest.SMTP));

        Activity providers = openEmail();
        final Activity activity = chooseOther(providers);
        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, server.port());

        EmailTestServer.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<MailAccount> accounts = storedAccounts();
        assertEquals(1, accounts.size());
        MailAccount stored = accounts.get(0);
        assertEquals(EmailTestServer.ADDRESS, stored.getUsername());
        assertEquals(EmailTestServer.PASSWORD, stored.getPassword());
        assertEquals("Work", stored.getDisplayName());
        assertEquals(server.port(), stored.getPort());
        assertEquals("IMAP", stored.getProtocol());

        // the providers screen and then home take the result: home lists the accounts, which open
        // the one just added
        returnResult(activity, providers);
        // The providers screen finishes itself when it receives the added account's result.
        assertTrue(providers.isFinishing());
        returnResult(providers, home);
        Activity list = StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
        assertEquals(ListEmailAccountActivity.class, list.getClass());
        Activity inbox = StartProgram.startActivity(shadowOf(list).getNextStartedActivity());
        final ListView messages = (ListView) inbox.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> messages.getAdapter() != null
                && messages.getAdapter().getCount() - messages.getFooterViewsCount() == 1);
        assertEquals("Hello", ((EmailMessage) messages.getAdapter().getItem(0)).getSubject());
        // the folder button opens once the account's folders are read
        EmailTestServer.waitUntil(inbox.findViewById(R.id.btn_folders)::isEnabled);
        shadowOf(messages).performItemClick(0);
        assertEquals(EmailDetailsActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsReportedAndNothingStored() throws Exception {
        Activity activity = chooseOther(openEmail());
        fillAndSignIn(activity, EmailTestServer.ADDRESS, "wrong", server.port());

        // A refused login must leave the store empty.
        assertEquals(activity.getString(R.string.cIncorrectEmailOrPassword), shownMessage());
        assertTrue(storedAccounts().isEmpty());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        Activity activity = chooseOther(openEmail());
        String closedPort = server.port();
        // Stopping GreenMail frees its port, so the connection to that address is refused.
        server.greenMail.stop();
        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, closedPort);

        assertEquals(activity.getString(R.string.cUnableToConnect), shownMessage());
        assertTrue(storedAccounts().isEmpty());
    }

    @Test
    public void addressAlreadyStoredIsRefused() throws Exception {
        storeAccount(EmailTestServer.PASSWORD, server.port());
        // with an account stored, Email opens the account list, whose footer adds another
        Activity accounts = openEmail();
        ListView list = (ListView) accounts.findViewById(R.id.email_list);
        // The footer is the adapter's last position; its view is built and clicked directly.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        Activity activity = chooseOther(StartProgram.startActivity(shadowOf(accounts).getNextStartedActivity()));
        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, server.port());

        assertEquals(activity.getString(R.string.cAccountExists), shownMessage());
        // The store still holds only the first account.
        assertEquals(1, storedAccounts().size());
    }

    @Test
    public void editFromTheAccountListUpdatesTheStoredAccount() throws Exception {
        storeAccount("outdated", server.port());
        Activity accounts = openEmail();
        ListView list = (ListView) accounts.findViewById(R.id.email_list);
        // The long-press listener is called directly with the first row's view, which should open
        // the options dialog the next line waits for.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        EmailTestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's first item opens the edit screen for that account, filled with its address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Activity activity = StartProgram.startActivity(shadowOf(accounts).getNextStartedActivity());
        assertEquals(EmailTestServer.ADDRESS,
                ((EditText) activity.findViewById(R.id.email_address)).getText().toString());

        fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, server.port());
        EmailTestServer.waitUntil(activity::isFinishing);

        List<MailAccount> stored = storedAccounts();
        assertEquals(1, stored.size());
        // The edit replaced the stored password and name instead of adding a second account.
        assertEquals(EmailTestServer.PASSWORD, stored.get(0).getPassword());
        assertEquals("Work", stored.get(0).getDisplayName());
    }

    /** An IMAP server on loopback that refuses each login with an [ALERT], as a provider asking for a security step does. */
    private static ServerSocket alertingImapServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getLocalPort.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        Thread thread = new Thread(() -> {
            // Serves one client at a time until close makes accept throw, which ends the loop.
            while (!listener.isClosed()) {
                try (Socket client = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
                    Writer out = new OutputStreamWriter(client.getOutputStream(), "US-ASCII");
                    out.write("* OK IMAP4rev1 ready\r\n");
                    out.flush();
                    String line;
                    while ((line = in.readLine()) != null) {
                        // An IMAP command is a tag followed by a name, so "a1 LOGIN user pass"
                        // gives tag a1 and command LOGIN; a line with no space gets an empty
                        // command and a plain OK.
                        String[] words = line.split(" ");
                        String command = words.length > 1 ? words[1].toUpperCase() : "";
                        // CAPABILITY gets its untagged data line before the tagged reply, as IMAP
                        // requires.
                        if (command.equals("CAPABILITY")) {
                            out.write("* CAPABILITY IMAP4rev1\r\n");
                        }
                        // Every command is answered OK under its tag except LOGIN, which gets NO
                        // with the [ALERT] text.
                        out.write(words[0] + (command.equals("LOGIN")
                                ? " NO [ALERT] Please log in via your web browser\r\n" : " OK done\r\n"));
                        out.flush();
                    }
                } catch (IOException e) {
                    // the test has ended
                }
            }
        });
        // A daemon thread, so a thread still blocked in accept cannot keep the JVM running after
        // the tests.
        thread.setDaemon(true);
        thread.start();
        return listener;
    }

    @Test
    public void securityStepAlertOfAHostWithoutTwoDotsIsReported() throws Exception {
        ServerSocket imap = alertingImapServer();
        try {
            Activity activity = chooseOther(openEmail());
            fillAndSignIn(activity, EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, String.valueOf(imap.getLocalPort()));

            // The host is localhost, which has no two dots, and the message names it capitalised
            // as Localhost.
            assertEquals(activity.getString(R.string.cEmaiRequiresAdditionalSecurityStep, "Localhost"), shownMessage());
            assertTrue(storedAccounts().isEmpty());
        } finally {
            // Closing the listener makes accept throw and ends the server thread's loop.
            imap.close();
        }
    }
}
