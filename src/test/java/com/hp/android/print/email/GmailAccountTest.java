/*
 * Tests Gmail accounts against a GmailApiStandIn server that listens on the port of the app's
 * Gmail API setting. setUp starts that server with one mailbox and brings the app online through
 * EmailTestServer.goOnline. It also gives the Robolectric device a Google Play services package, a
 * com.google account and the GET_ACCOUNTS permission. Each test either signs in through the
 * providers screen with chooseGmailAccount or writes the account straight to storage with
 * storeAccount. It then delivers MIME messages to the server and opens ListEmailActivity and
 * EmailDetailsActivity from intents, waiting with EmailTestServer.waitUntil for the background
 * loads.
 */
package com.hp.android.print.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.GmailAccount;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.standin.GmailApiStandIn;
import com.hp.eprint.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A Gmail account: signed in through the providers screen with a Google account of the device, kept
 * in the account store, its inbox listed and an attachment downloaded from the Gmail API (the loopback
 * stand-in the app's GMAIL_API_URL setting names).
 */
@RunWith(RobolectricTestRunner.class)
public class GmailAccountTest {

    private static final String ADDRESS = "reader@gmail.com";

    private GmailApiStandIn gmail;
    private CloudServicesStandIn online;

    @Before
    public void setUp() throws Exception {
        // The server takes the port of the URL the app is configured to call, so the app's
        // requests reach it with no change to its settings.
        gmail = new GmailApiStandIn(URI.create(Config.get(GmailAuthHelper.GMAIL_API_URL_KEY)).getPort());
        gmail.addAccount(ADDRESS);
        online = EmailTestServer.goOnline();
        // the device: Google Play services, a Google account, and the right to list the accounts
        PackageInfo playServices = new PackageInfo();
        // Only the package name is set, registered with the shadow package manager under Google
        // Play services' name.
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // The device account of type com.google has the same address as the server's mailbox.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ADDRESS, "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        gmail.stop();
        online.stop();
    }

    /**
     * Sets headers only; callers add the content and must call saveChanges before delivering.
     */
    private static MimeMessage message(String subject) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("sender@example.com"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(ADDRESS));
        message.setSubject(subject);
        return message;
    }

    private void deliver(String subject) throws Exception {
        MimeMessage message = message(subject);
        message.setText("Body of " + subject);
        message.saveChanges();
        gmail.deliver(ADDRESS, message);
    }

    /**
     * Writes a Gmail account straight to the account store, skipping sign-in; only the username,
     * display name and the GMAIL_API provider's host are set.
     */
    private static void storeAccount() throws Exception {
        GmailAccount account = new GmailAccount();
        account.setUsername(ADDRESS);
        account.setDisplayName(ADDRESS);
        account.setHost(EmailProvider.GMAIL_API.getHost());
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        dao.addEmailAccount(account);
        dao.close();
    }

    /** Chooses Gmail on the providers screen; the account picker of the device answers with the account. */
    public static void chooseGmailAccount(Activity providers, String address) {
        ListView list = (ListView) providers.findViewById(R.id.email_providers_list);
        // Clicks the index of GMAIL_API in EmailProvider.values(), which relies on the providers
        // list showing providers in enum order.
        shadowOf(list).performItemClick(Arrays.asList(EmailProvider.values()).indexOf(EmailProvider.GMAIL_API));
        // The click starts the account picker for a result; that request is taken from the shadow
        // and answered with RESULT_OK and the account name.
        ShadowActivity.IntentForResult picker = shadowOf(providers).getNextStartedActivityForResult();
        shadowOf(providers).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, address));
    }

    /**
     * Same extras as the IMAP tests' folder intent, but with the GMAIL_API provider.
     */
    private static Intent inboxIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListEmailActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_ADDRESS_SELECTED", ADDRESS);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", EmailProvider.GMAIL_API);
        intent.putExtra("com.hpeprint.intent.extra.FOLDER_SELECTED", new Credentials("INBOX"));
        return intent;
    }

    @Test
    public void addsTheSignedInGmailAccountAndListsItsInbox() throws Exception {
        deliver("First");
        deliver("Second");

        final Activity providers = Robolectric.buildActivity(EmailProvidersActivity.class).setup().get();
        chooseGmailAccount(providers, ADDRESS);
        // A successful sign-in finishes the providers screen; its result code is checked next.
        EmailTestServer.waitUntil(providers::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(providers).getResultCode());

        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        List<MailAccount> accounts = dao.getAllEmailAccounts();
        dao.close();
        // Exactly one account is stored, and it is of the Gmail type.
        assertEquals(1, accounts.size());
        assertTrue(accounts.get(0) instanceof GmailAccount);
        assertEquals(ADDRESS, accounts.get(0).getUsername());

        Activity inbox = Robolectric.buildActivity(ListEmailActivity.class, inboxIntent()).setup().get();
        final ListView messages = (ListView) inbox.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> messages.getAdapter() != null
                && messages.getAdapter().getCount() - messages.getFooterViewsCount() == 2);
        // Newest first: Second, delivered last, is at position 0.
        assertEquals("Second", ((EmailMessage) messages.getAdapter().getItem(0)).getSubject());
        assertEquals("First", ((EmailMessage) messages.getAdapter().getItem(1)).getSubject());
        // the folder button opens once the account's labels are read
        final android.view.View folders = inbox.findViewById(R.id.btn_folders);
        EmailTestServer.waitUntil(folders::isEnabled);
    }

    @Test
    public void signingInAnAccountAlreadyStoredIsRefused() throws Exception {
        // The account is stored before sign-in, so choosing the same address meets an existing
        // entry.
        storeAccount();

        final Activity providers = Robolectric.buildActivity(EmailProvidersActivity.class).setup().get();
        chooseGmailAccount(providers, ADDRESS);
        EmailTestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Only the end of the message is compared; the text before cAccountExists is not fixed
        // here.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith(providers.getString(R.string.cAccountExists)));

        // Dismissing the dialog ends the screen with RESULT_CANCELED, and storage still holds the
        // one account, so no duplicate was added.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        EmailTestServer.waitUntil(providers::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(providers).getResultCode());
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        assertEquals(1, dao.getCount());
        dao.close();
    }

    @Test
    public void choosingAGmailAttachmentOpensItsPrintPreviewWithTheDownloadedFile() throws Exception {
        // the device has room in its cache for the download
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1000, 1000, 1000);
        // The same bytes as the PDF constant in EmailMessagesTest.
        byte[] pdf = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xe2, (byte) 0xe3, '\n', '%', '%', 'E', 'O', 'F', '\n'};
        MimeMessage message = message("Report");
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Body of Report");
        content.addBodyPart(body);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf")));
        attachment.setFileName("report.pdf");
        attachment.setDisposition(MimeBodyPart.ATTACHMENT);
        content.addBodyPart(attachment);
        message.setContent(content);
        message.saveChanges();
        gmail.deliver(ADDRESS, message);
        storeAccount();

        final Activity details = openTheOnlyMessage();
        final ListView attachments = (ListView) details.findViewById(R.id.list_attachments);
        // the email body row, then report.pdf
        EmailTestServer.waitUntil(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 2);
        shadowOf(attachments).performItemClick(1);
        EmailTestServer.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);

        Intent print = shadowOf(details).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        assertEquals("application/pdf", print.getType());
        ArrayList<Uri> data = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        File file = new File(data.get(0).getPath());
        assertEquals("report.pdf", file.getName());
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
    }

    /** Opens the inbox of the stored account and its one message, as a tap on it does. */
    private Activity openTheOnlyMessage() throws Exception {
        Activity inbox = Robolectric.buildActivity(ListEmailActivity.class, inboxIntent()).setup().get();
        final ListView messages = (ListView) inbox.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> messages.getAdapter() != null
                && messages.getAdapter().getCount() - messages.getFooterViewsCount() == 1);
        shadowOf(messages).performItemClick(0);
        return Robolectric.buildActivity(EmailDetailsActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
    }

    @Test
    public void openingAMessageMarksItReadOnTheServer() throws Exception {
        MimeMessage message = message("Note");
        message.setText("Body of Note");
        message.saveChanges();
        // deliver returns the server's id for the message, which is used afterwards to read its
        // labels.
        String id = gmail.deliver(ADDRESS, message);
        storeAccount();

        final Activity details = openTheOnlyMessage();
        final ListView attachments = (ListView) details.findViewById(R.id.list_attachments);
        // the email body row, once the whole message is loaded
        EmailTestServer.waitUntil(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);

        assertFalse(gmail.labelsOf(ADDRESS, id).contains("UNREAD"));
    }

    @Test
    public void refreshingTheInboxBringsTheMailThatCameSince() throws Exception {
        deliver("First");
        storeAccount();

        FragmentActivity inbox = Robolectric.buildActivity(ListEmailActivity.class, inboxIntent()).setup().get();
        final ListView messages = (ListView) inbox.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> messages.getAdapter() != null
                && messages.getAdapter().getCount() - messages.getFooterViewsCount() == 1);
        // Waiting for the folder button lets the first load finish before the refresh starts.
        EmailTestServer.waitUntil(inbox.findViewById(R.id.btn_folders)::isEnabled);

        // a pull on the list asks for what came since
        deliver("Second");
        ((SearchFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.fragment_content)).onRefresh();
        // onRefresh was called directly on the SearchFragment in fragment_content in place of the
        // pull gesture; the count then grows from one to two.
        EmailTestServer.waitUntil(() -> messages.getAdapter().getCount() - messages.getFooterViewsCount() == 2);
        // Only the presence of Second is asserted, not its position between the two.
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            subjects.add(((EmailMessage) messages.getAdapter().getItem(i)).getSubject());
        }
        assertTrue(subjects.contains("Second"));
    }
}
