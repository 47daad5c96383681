/*
 * Serves pages from a com.sun HttpServer bound to the loopback address on a free port, started
 * before and stopped after each test; base holds its http address. Browser tests type an address,
 * or act as the web engine by calling the WebViewClient's shouldOverrideUrlLoading, then read what
 * the activity loaded, started or showed. Download tests register free space for the external
 * cache directory through ShadowStatFs. They then poll the main looper with short sleeps until a
 * print intent or an error dialog appears. The longest test starts from the launcher and home,
 * opens a PDF's preview, comes back, meets a missing file and then downloads another PDF.
 */
package com.hp.android.print.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.EmailTestServer;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.pdf.PdfPreviewActivity;
import com.hp.android.print.welcome.StartProgram;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The browser opens the address typed in its bar, and a linked document is downloaded and sent to
 * print; links tapped in turn in the browser opened from home: a PDF opens the PDF's preview, one
 * the server does not have gives its message, and another PDF then downloads with its progress.
 * Pages come from a small server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    /**
     * Body served for /doc.pdf; the download test compares the saved file with it as ASCII text.
     */
    private static final byte[] DOCUMENT = "%PDF-1.4 linked document".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    /**
     * Set once the server has its port; every test builds its URLs from it.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back after start; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A page with a single relative link to /doc.pdf.
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html><body><a href=\"/doc.pdf\">doc</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/doc.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            // The filename in Content-Disposition is the name the saved file must have, as the
            // download test checks.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            exchange.sendResponseHeaders(200, DOCUMENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DOCUMENT);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void theTypedAddressIsLoaded() {
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class).setup().get();
        String address = base + "/page.html";

        ((EditText) browser.findViewById(R.id.weburl)).setText(address);
        // The loaded URL must equal the typed one unchanged.
        browser.findViewById(R.id.webgo).performClick();

        WebViewEprint webView = (WebViewEprint) browser.findViewById(R.id.web_view);
        assertEquals(address, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anAddressVisitedAgainIsListedFirstInTheHistory() {
        ActivityController<WebBrowserActivity> controller = Robolectric.buildActivity(WebBrowserActivity.class).setup();
        EditText address = (EditText) controller.get().findViewById(R.id.weburl);
        // Visits a, then b, then a again; the revisit must put a above b, so row 1 is a and row 2
        // is b.
        for (String page : new String[] {"/a.html", "/b.html", "/a.html"}) {
            address.setText(base + page);
            // Sends IME_ACTION_GO as the keyboard's Go key would.
            address.onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        ListView history = (ListView) controller.get().findViewById(R.id.webhistory);
        // the first row is the list's title
        assertEquals(base + "/a.html", history.getItemAtPosition(1));
        assertEquals(base + "/b.html", history.getItemAtPosition(2));
    }

    @Test
    public void theShownPageOutlivesARotation() {
        ActivityController<WebBrowserActivity> controller = Robolectric.buildActivity(WebBrowserActivity.class).setup();
        EditText address = (EditText) controller.get().findViewById(R.id.weburl);
        address.setText(base + "/a.html");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // the engine has shown the page when the screen turns
        shadowOf((WebViewEprint) controller.get().findViewById(R.id.web_view)).pushEntryToHistory(base + "/a.html");

        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does.
        controller.recreate();
        WebViewEprint webView = (WebViewEprint) controller.get().findViewById(R.id.web_view);
        assertEquals(base + "/a.html", webView.getUrl());
    }

    @Test
    public void aLinkedDocumentIsDownloadedAndSentToPrint() throws Exception {
        // 1000 blocks in total, all free and available, so StatFs reports room in the cache
        // directory.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1000, 1000, 1000);
        // The downloader reads the URL and a short content type from these extras.
        Intent download = new Intent()
                .putExtra("com.hpeprint.intent.extra.DOWNLOAD_URL", base + "/doc.pdf")
                .putExtra("com.hpeprint.intent.extra.DOWNLOAD_CONTENT_TYPE", "pdf");
        WebBrowserDownloader downloader =
                Robolectric.buildActivity(WebBrowserDownloader.class, download).setup().get();

        Intent print = null;
        // At most 300 rounds of 10 ms, about three seconds, for the download to finish and the
        // print intent to be started.
        for (int i = 0; i < 300 && print == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            print = shadowOf(downloader).getNextStartedActivity();
        }
        assertNotNull("the download never finished", print);
        assertEquals("org.ralvino.intent.action.PRINT", print.getAction());
        assertEquals("application/pdf", print.getType());
        // The document travels as a list of URIs; the first is the path of the saved copy.
        ArrayList<Uri> uris = print.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        File saved = new File(uris.get(0).getPath());
        assertEquals("report.pdf", saved.getName());
        assertEquals(new String(DOCUMENT, StandardCharsets.US_ASCII),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void aLinkedPdfTheServerFailsToGiveIsNotSentToPrint() throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1000, 1000, 1000);
        // Replies 500 with an HTML body under a PDF content type, so only the status shows the
        // download failed.
        server.createContext("/broken.pdf", exchange -> {
            byte[] page = "<html><body>Internal error</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(500, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        PreviewTestSupport.acceptDataUsage();
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class).setup().get();
        WebViewEprint webView = (WebViewEprint) browser.findViewById(R.id.web_view);

        // True means the browser takes over the link instead of letting the page navigate to it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/broken.pdf"));
        // Waits for either outcome, so a wrongly started screen fails at the next assert instead
        // of timing out.
        PreviewTestSupport.idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals(null, shadowOf(browser).getNextStartedActivity());
        assertEquals(browser.getString(R.string.cWeHadProblemDownloading),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The next screen the browser starts, waiting up to five seconds for it. */
    private static Intent nextStarted(WebBrowserActivity browser) throws InterruptedException {
        // At most 500 rounds of 10 ms; returns null if nothing started in time, leaving the caller
        // to assert.
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(browser).getNextStartedActivity();
        }
        return started;
    }

    /** Whether a dialog other than an alert is up: the download's progress. */
    private static boolean progressShown() {
        // Only a showing dialog that is not an AlertDialog counts, so an error alert is never
        // taken for progress.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof AlertDialog)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void linksTappedInTurnOpenAPdfsPreviewAndGiveAMissingFilesMessage() throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1000, 1000, 1000);
        // A two-page PDF of 612 by 792 points made by PreviewTestSupport and served as /menu.pdf.
        final byte[] menu = Files.readAllBytes(PreviewTestSupport.pdf("menu.pdf", 2, "0 0 612 792").toPath());
        server.createContext("/menu.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, menu.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(menu);
            }
        });
        // Stopped in finally, so a failed assert does not leave it running for later tests.
        CloudServicesStandIn online = EmailTestServer.goOnline();
        try {
            // launcher, agreement, home, Web
            Activity home = StartProgram.startHomeThroughAgreement();
            // the agreement is taken; a device without Bluetooth LE, its storage mounted
            PreviewTestSupport.acceptDataUsage();
            // The Web tile is clicked only once its label is enabled.
            EmailTestServer.waitUntil(() -> home.findViewById(R.id.txt_web).isEnabled());
            home.findViewById(R.id.home_screen_ctn_web).performClick();
            ActivityController<WebBrowserActivity> browser =
                    Robolectric.buildActivity(WebBrowserActivity.class, shadowOf(home).getNextStartedActivity()).setup();
            WebViewEprint webView = (WebViewEprint) browser.get().findViewById(R.id.web_view);

            // the engine asks the browser about the tapped link
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/menu.pdf"));
            Intent print = nextStarted(browser.get());
            assertNotNull("the linked PDF was not sent to print", print);
            // resolve names the activity that would handle the print intent, which must be the PDF
            // preview.
            assertEquals(PdfPreviewActivity.class.getName(), PreviewTestSupport.resolve(print));
            // the preview covers the browser until Back
            browser.pause().stop();
            ActivityController<PdfPreviewActivity> preview = Robolectric.buildActivity(PdfPreviewActivity.class, print).setup();
            Fragment fragment = preview.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
            TextView total = (TextView) fragment.getView().findViewById(R.id.preview_doc_lbl_total_page);
            // The total-page label reading 2 shows the preview parsed both pages of menu.pdf.
            PreviewTestSupport.idleUntil(() -> "2".contentEquals(total.getText()));
            preview.get().onBackPressed();
            preview.pause().stop().destroy();
            browser.restart().start().resume();

            // No context serves /missing.pdf, and HttpServer answers 404 for a path with no
            // context.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/missing.pdf"));
            PreviewTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(browser.get().getString(R.string.cWeHadProblemDownloading),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The failure must also close the progress dialog.
            assertFalse(progressShown());

            // after the message, another PDF link shows its download's progress and opens its preview
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/doc.pdf"));
            // Checked straight after the call, without idling, so the progress dialog must appear
            // at the tap itself.
            assertTrue(progressShown());
            print = nextStarted(browser.get());
            assertNotNull("the second PDF was not sent to print", print);
            assertEquals(PdfPreviewActivity.class.getName(), PreviewTestSupport.resolve(print));
            // Once the print intent has been started, the progress dialog has closed.
            assertFalse(progressShown());
        } finally {
            online.stop();
        }
    }
}
