package com.hp.android.print.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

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
 * The stored accounts, the messages of an account's folder and one message with its attachment,
 * read from a real IMAP server, as the account list, the message list and the details screens
 * show them.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailMessagesTest {

    private final EmailTestServer server = new EmailTestServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        dao.addEmailAccount(new MailAccount(EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, "Work",
                server.host(), server.port(), "IMAP", false));
        dao.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void deliver(String subject, boolean withAttachment) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("sender@example.com"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(EmailTestServer.ADDRESS));
        message.setSubject(subject);
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Body of " + subject);
        content.addBodyPart(body);
        if (withAttachment) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource("%PDF-1.4\n%%EOF\n".getBytes(), "application/pdf")));
            attachment.setFileName("report.pdf");
            attachment.setDisposition(MimeBodyPart.ATTACHMENT);
            content.addBodyPart(attachment);
        }
        message.setContent(content);
        message.saveChanges();
        server.user.deliver(message);
    }

    private Intent folderIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListEmailActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_ADDRESS_SELECTED", EmailTestServer.ADDRESS);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", EmailProvider.OTHER);
        intent.putExtra("com.hpeprint.intent.extra.FOLDER_SELECTED",
                new com.hp.android.print.email.gmail.Credentials("INBOX"));
        return intent;
    }

    @Test
    public void accountListOpensTheChosenAccountsInbox() throws Exception {
        Activity accounts = Robolectric.buildActivity(ListEmailAccountActivity.class).setup().get();
        final ListView list = (ListView) accounts.findViewById(R.id.email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(accounts).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ListEmailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(EmailTestServer.ADDRESS,
                opened.getStringExtra("com.hpeprint.intent.extra.EMAIL_ADDRESS_SELECTED"));
    }

    @Test
    public void folderListsTheServersMessagesAndOpensOne() throws Exception {
        deliver("First", false);
        deliver("Second", true);

        final Activity activity = Robolectric.buildActivity(ListEmailActivity.class, folderIntent()).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() >= 2);

        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(EmailDetailsActivity.class.getName(), details.getComponent().getClassName());
        String subject = details.getStringExtra("com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT");
        assertTrue("Second".equals(subject) || "First".equals(subject));
    }

    @Test
    public void accountListRemovesAnAccountThroughItsOptions() throws Exception {
        Activity accounts = Robolectric.buildActivity(ListEmailAccountActivity.class).setup().get();
        final ListView list = (ListView) accounts.findViewById(R.id.email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        android.view.View row = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        EmailTestServer.waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        assertEquals(0, dao.getCount());
        dao.close();
    }
}
