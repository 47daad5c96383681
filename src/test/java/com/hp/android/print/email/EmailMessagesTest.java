/*
 * Drives the app's email screens under Robolectric against a GreenMail IMAP server that is started
 * fresh for each test. setUp starts the server, which also brings the app online, and stores one
 * IMAP account aimed at the server's loopback port; tearDown stops both. Each test first puts MIME
 * messages straight into the user's inbox with deliver. It then opens ListEmailActivity from
 * folderIntent or through the launcher path in StartProgram, and lets the app's background fetches
 * finish with EmailTestServer.waitUntil while the main looper runs. Robolectric starts no screen
 * by itself, so after each item click the test reads the started intent from the shadow and builds
 * the next screen from it.
 */
package com.hp.android.print.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.preview.pdf.PdfPreviewActivity;
import com.hp.android.print.preview.web.WebPreviewActivity;
import com.hp.android.print.welcome.StartProgram;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
 * The stored accounts, the messages of an account's folder (paged, refreshed by a pull and another
 * folder chosen, from the program's start) and one message with its attachment, read from a real
 * IMAP server, as the account list, the message list and the details screens show them; a chosen
 * attachment is downloaded and handed to its print preview.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailMessagesTest {

    /**
     * JUnit makes a new instance for every test, so every test gets its own server and an empty
     * mailbox.
     */
    private final EmailTestServer server = new EmailTestServer();
    /** The attached file: a PDF header with its binary marker line, so the mail carries it in base64. */
    private static final byte[] PDF = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xe2, (byte) 0xe3, '\n',
            '%', '%', 'E', 'O', 'F', '\n'};

    @Before
    public void setUp() throws Exception {
        // Started before the account is stored, because port() reports the port the running IMAP
        // service was given on start.
        server.start();
        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        // The address and password match the GreenMail user that start() created, so the app's
        // login to the server succeeds.
        dao.addEmailAccount(new MailAccount(EmailTestServer.ADDRESS, EmailTestServer.PASSWORD, "Work",
                server.host(), server.port(), "IMAP", false));
        // The dao is closed before any screen opens, so the account list and ListEmailActivity
        // read the account from storage.
        dao.close();
    }

    @After
    public void tearDown() {
        // Stops both GreenMail and the connectivity server that goOnline started.
        server.stop();
    }

    /**
     * Builds a multipart message whose first part is the text "Body of" plus the subject. When
     * asked, a second part carries the PDF bytes as report.pdf with attachment disposition. The
     * message is then handed to the GreenMail user, which files it in INBOX without going through
     * SMTP.
     */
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
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(PDF, "application/pdf")));
            attachment.setFileName("report.pdf");
            attachment.setDisposition(MimeBodyPart.ATTACHMENT);
            content.addBodyPart(attachment);
        }
        message.setContent(content);
        // saveChanges fills in the headers the multipart content needs, such as its content type
        // and boundary, before delivery.
        message.saveChanges();
        server.user.deliver(message);
    }

    /**
     * Opens the INBOX of the stored address under the OTHER provider directly, skipping the home
     * and account screens; the extra keys must match the ones ListEmailActivity reads.
     */
    private Intent folderIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListEmailActivity.class);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_ADDRESS_SELECTED", EmailTestServer.ADDRESS);
        intent.putExtra("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", EmailProvider.OTHER);
        intent.putExtra("com.hpeprint.intent.extra.FOLDER_SELECTED",
                new Credentials("INBOX"));
        return intent;
    }

    @Test
    public void folderListsTheServersMessagesAndOpensOne() throws Exception {
        deliver("First", false);
        deliver("Second", true);

        // setup() runs create, start and resume, so the folder's fetch begins here; the rows
        // arrive later from background work, hence the wait.
        final Activity activity = Robolectric.buildActivity(ListEmailActivity.class, folderIntent()).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_email_list);
        // A ListView with footers wraps its adapter so that the count includes them, so footers
        // are subtracted; two data rows mean both delivered mails are listed.
        EmailTestServer.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() >= 2);

        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(EmailDetailsActivity.class.getName(), details.getComponent().getClassName());
        String subject = details.getStringExtra("com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT");
        // Either subject is accepted, so the test does not depend on which of the two mails sits
        // at the top.
        assertTrue("Second".equals(subject) || "First".equals(subject));
    }

    @Test
    public void choosingAnAttachmentOpensItsPrintPreviewWithTheDownloadedFile() throws Exception {
        // the device has room in its cache for the download
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1000, 1000, 1000);
        deliver("Report", true);

        // launcher, agreement, home, Email: the stored account's list, which opens its inbox
        final Activity home = StartProgram.startHomeThroughAgreement();
        // The click waits until txt_email is enabled before pressing its container.
        EmailTestServer.waitUntil(() -> home.findViewById(R.id.txt_email).isEnabled());
        home.findViewById(R.id.home_screen_ctn_email).performClick();
        // Robolectric only records started intents; StartProgram.startActivity builds the screen
        // each intent names, so the chain from home to accounts to folder is walked by hand.
        Activity accounts = StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
        // Position 0 is the one account that setUp stored.
        shadowOf((ListView) accounts.findViewById(R.id.email_list)).performItemClick(0);
        Activity folder = StartProgram.startActivity(shadowOf(accounts).getNextStartedActivity());
        final ListView list = (ListView) folder.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() >= 1);
        shadowOf(list).performItemClick(0);

        final Activity details = StartProgram.startActivity(shadowOf(folder).getNextStartedActivity());
        final ListView attachments = (ListView) details.findViewById(R.id.list_attachments);
        // the email body row, then report.pdf, each whole within the list
        EmailTestServer.waitUntil(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 2);
        // idle() runs the layout passes posted after the rows arrived, so the children read below
        // have positions and sizes.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt takes an index among the visible children, so adapter position 1 is child 1
        // minus the first visible position; with the list at its top, that is child 1.
        View row = attachments.getChildAt(1 - attachments.getFirstVisiblePosition());
        assertNotNull(row);
        // The report.pdf row must not be cut off at either edge: its top at or below 0, and its
        // bottom no lower than the list's height.
        assertTrue(row.getTop() >= 0 && row.getBottom() <= attachments.getHeight());
        shadowOf(attachments).performItemClick(1);
        // The download runs in the background, so the print intent is peeked at until it appears
        // and only then taken.
        EmailTestServer.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);

        Intent print = shadowOf(details).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        assertEquals("application/pdf", print.getType());
        ArrayList<Uri> data =
                print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        assertEquals(1, data.size());
        File file = new File(data.get(0).getPath());
        assertEquals("report.pdf", file.getName());
        // The stored file must equal the delivered bytes exactly, which checks that the base64
        // transfer of the attachment was decoded.
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        // resolveActivity goes by the manifest's intent filters, showing that PdfPreviewActivity
        // answers the print action for application/pdf.
        assertEquals(PdfPreviewActivity.class.getName(),
                details.getPackageManager().resolveActivity(print, 0).activityInfo.name);
    }

    @Test
    public void choosingTheMessageBodyOpensItsPrintPreview() throws Exception {
        deliver("Note", false);
        Activity folder = Robolectric.buildActivity(ListEmailActivity.class, folderIntent()).setup().get();
        final ListView list = (ListView) folder.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() >= 1);
        shadowOf(list).performItemClick(0);
        final Activity details = Robolectric.buildActivity(EmailDetailsActivity.class,
                shadowOf(folder).getNextStartedActivity()).setup().get();
        final ListView attachments = (ListView) details.findViewById(R.id.list_attachments);
        // only the email body row
        EmailTestServer.waitUntil(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);
        WebView web = (WebView) details.findViewById(R.id.web_view);
        // The details screen put the message text into the WebView through loadData.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Body of Note"));
        // Robolectric's WebView has no web engine: the engine gives the view the frame its parent
        // measured (WebView.setFrame goes to it) and the height of the laid-out body; done here.
        web.setRight(web.getMeasuredWidth());
        web.setMinimumHeight(3 * web.getMeasuredWidth());

        // Position 0 is the body row, the only row for a mail without attachments.
        shadowOf(attachments).performItemClick(0);
        EmailTestServer.waitUntil(() -> {
            // idleFor moves the main looper's clock on by 200 ms each round, which runs delayed
            // posts that plain idle() would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(details).peekNextStartedActivity() != null;
        });

        Intent print = shadowOf(details).getNextStartedActivity();
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        assertEquals("ePrintWebContent/portrait", print.getType());
        assertTrue(print.getBooleanExtra("IsEmailBody", false));
        ArrayList<Uri> pages = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        // a page of the paper's shape at the view's width is 1.29 (letter) or 1.41 (A4) widths tall
        assertEquals(3, pages.size());
        // Each page must have been written to a file that has content.
        for (Uri page : pages) {
            assertTrue(new File(page.getPath()).length() > 0);
        }
        assertEquals(WebPreviewActivity.class.getName(),
                details.getPackageManager().resolveActivity(print, 0).activityInfo.name);
    }

    /**
     * The position must be a data row: a footer item is no EmailMessage.
     */
    private static String subjectAt(ListView list, int position) {
        return ((EmailMessage) list.getAdapter().getItem(position)).getSubject();
    }

    /** A finger's touch at (x, y) of the view's frame, handed to the screen's window, which hands it on. */
    public static void touch(Activity screen, View view, int action, float x, float y) {
        // getLocationInWindow gives the view's top-left corner in window coordinates, and the
        // offsets are added to it because the activity dispatches window-relative events.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Every event of one gesture shares down time 0 and carries the current uptime, with meta
        // state 0.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        screen.dispatchTouchEvent(event);
        // The event came from the pool through obtain, so it is returned after dispatch.
        event.recycle();
    }

    @Test
    public void folderLoadsTheNextPageAtTheListsEndAndAPullBringsNewMail() throws Exception {
        // Twelve mails are more than the first page of ten, so a second page is needed.
        for (int i = 1; i <= 12; i++) {
            deliver("Mail " + i, false);
        }
        // The Archive mailbox is created through GreenMail's host manager and given one mail,
        // Kept, directly, for the folder switch at the end.
        server.greenMail.getManagers().getImapHostManager().createMailbox(server.user, "Archive").store(
                GreenMailUtil.createTextEmail(EmailTestServer.ADDRESS, "sender@example.com", "Kept", "Kept", ServerSetupTest.SMTP));
        // launcher, agreement, home, Email: the stored account's list, which opens its inbox
        final Activity home = StartProgram.startHomeThroughAgreement();
        EmailTestServer.waitUntil(() -> home.findViewById(R.id.txt_email).isEnabled());
        home.findViewById(R.id.home_screen_ctn_email).performClick();
        Activity accounts = StartProgram.startActivity(shadowOf(home).getNextStartedActivity());
        shadowOf((ListView) accounts.findViewById(R.id.email_list)).performItemClick(0);
        final Activity activity = StartProgram.startActivity(shadowOf(accounts).getNextStartedActivity());
        final ListView list = (ListView) activity.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 10);
        // The first page holds ten rows, newest first: position 0 is Mail 12, and position 9 is
        // Mail 12 minus 9, which is Mail 3.
        assertEquals("Mail 12", subjectAt(list, 0));
        assertEquals("Mail 3", subjectAt(list, 9));

        // scrolling to the footer asks the server for the next page
        list.setSelection(list.getAdapter().getCount() - 1);
        // Selecting the last adapter position, the footer, brings it into view, which starts the
        // fetch of the next page; 12 data rows mean both pages are in.
        EmailTestServer.waitUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
        assertEquals("Mail 1", subjectAt(list, 11));
        // Once Mail 1, the oldest mail, is listed, the footer is gone.
        assertEquals(0, list.getFooterViewsCount());

        // a finger pulls the list down from its top: the swipe layout takes the drag, and the lift
        // ends it and fetches what came since
        deliver("Mail 13", false);
        final View folders = activity.findViewById(R.id.btn_folders);
        // Waiting for the folder button to be enabled lets the page load settle before the gesture
        // starts.
        EmailTestServer.waitUntil(folders::isEnabled);
        list.setSelection(0);
        // 100 ms lets the scroll back to the top settle, so the list is at its top when the pull
        // begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup refresh = (ViewGroup) activity.findViewById(R.id.swipe_refresh_layout);
        // Touch offsets are given in dp and multiplied by the density, so the pull covers the same
        // physical length on any screen.
        float dp = activity.getResources().getDisplayMetrics().density;
        touch(activity, refresh, MotionEvent.ACTION_DOWN, 50 * dp, 5 * dp);
        // Ten moves of 20 dp take the finger from 5 dp to 205 dp, a pull of 200 dp.
        for (int step = 1; step <= 10; step++) {
            touch(activity, refresh, MotionEvent.ACTION_MOVE, 50 * dp, (5 + 20 * step) * dp);
        }
        assertFalse(folders.isEnabled());
        touch(activity, refresh, MotionEvent.ACTION_UP, 50 * dp, 205 * dp);
        assertTrue(folders.isEnabled());
        // the layout starts the refresh when its spinner's animation ends, which a frame's drawing
        // tells the spinner; Robolectric draws no frames, so its end is told here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // onAnimationEnd is protected on View, so it is reached through reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // With the list and the spinner as the layout's two children, 1 minus the list's index
        // picks the other one: list at 0 gives child 1, list at 1 gives child 0.
        animationEnd.invoke(refresh.getChildAt(1 - refresh.indexOfChild(list)));
        // The new mail comes in at the top and pushes Mail 12 down to position 1.
        EmailTestServer.waitUntil(() -> "Mail 13".equals(subjectAt(list, 0)));
        assertEquals("Mail 12", subjectAt(list, 1));

        // the folder button opens another folder's messages
        StartProgram.tap(folders);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int archive = 0;
        // Scans the dialog's entries for the one whose getUsername() is Archive, so the test does
        // not depend on where the server lists that folder.
        while (!"Archive".equals(((Credentials) dialog.getListView().getAdapter().getItem(archive)).getUsername())) {
            archive++;
        }
        shadowOf(dialog).clickOnItem(archive);
        // Choosing a folder puts a new list view in place, so the wait looks up lv_email_list
        // again and needs it to differ from the old one before counting its single mail.
        EmailTestServer.waitUntil(() -> {
            ListView shown = (ListView) activity.findViewById(R.id.lv_email_list);
            return shown != list && shown.getAdapter() != null
                    && shown.getAdapter().getCount() - shown.getFooterViewsCount() == 1;
        });
        assertEquals("Kept", subjectAt((ListView) activity.findViewById(R.id.lv_email_list), 0));
    }

    @Test
    public void attachmentThatCanNotBeStoredReportsTheFailedDownload() throws Exception {
        // the device's storage reports no free space
        deliver("Report", true);
        Activity folder = Robolectric.buildActivity(ListEmailActivity.class, folderIntent()).setup().get();
        final ListView list = (ListView) folder.findViewById(R.id.lv_email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() >= 1);
        shadowOf(list).performItemClick(0);
        final Activity details = Robolectric.buildActivity(EmailDetailsActivity.class,
                shadowOf(folder).getNextStartedActivity()).setup().get();
        final ListView attachments = (ListView) details.findViewById(R.id.list_attachments);
        // Two rows: the body and report.pdf.
        EmailTestServer.waitUntil(() -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 2);

        shadowOf(attachments).performItemClick(1);
        // ProgressDialog is itself an AlertDialog, so the download's progress dialog also counts
        // as the latest; the wait holds out for a showing dialog that is not one.
        EmailTestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(details.getString(R.string.cWeHadProblemDownloading),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No print preview is started after the failed download.
        assertEquals(null, shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void accountListRemovesAnAccountThroughItsOptions() throws Exception {
        Activity accounts = Robolectric.buildActivity(ListEmailAccountActivity.class).setup().get();
        final ListView list = (ListView) accounts.findViewById(R.id.email_list);
        EmailTestServer.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // The row comes straight from the adapter and the long-click listener is called directly,
        // so no laid-out child has to be pressed.
        android.view.View row = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        EmailTestServer.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Idling the main looper lets the removal chosen in the dialog run before storage is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        EmailAccountDao dao = new EmailAccountDao();
        dao.open();
        // setUp stored exactly one account, so a count of zero means it was removed from storage,
        // not just from the screen.
        assertEquals(0, dao.getCount());
        dao.close();
    }
}
