package com.hp.android.print.homescreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.email.EmailAccountsFragment;
import com.hp.android.print.email.EmailProvidersActivity;
import com.hp.android.print.email.EmailTestServer;
import com.hp.android.print.email.GmailAccountTest;
import com.hp.android.print.email.GmailAuthHelper;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.file.FileBrowserHostFragment;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.gallery.AlbumGalleryListTest;
import com.hp.android.print.gallery.GalleryFragment;
import com.hp.android.print.gallery.ImageBucket;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.job.LocalPrintService;
import com.hp.android.print.job.LocalPrintServiceTest;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.pdf.PdfPreviewActivity;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.photo.PhotoPreviewFragment;
import com.hp.android.print.preview.share.ShareFilesPreviewActivity;
import com.hp.android.print.preview.share.ShareProxyActivity;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.LoopbackPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.welcome.StartProgram;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.standin.GmailApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * On a tablet the home screen's Files and Photos open the main screen on the file browser and the
 * albums, whose chosen files open their previews, and its side menu, which marks the section open,
 * switches between them and to the email accounts. A PDF from Files, or one another app views
 * with this one, prints on the printer picked before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land", shadows = ShadowWifiP2pPeers.class)
public class EprintHomeTabletActivityTest {

    // the started print service, held as Android holds a running one: its job callbacks reach it only through a weak reference
    private LocalPrintService printService;

    private static FragmentActivity open(Activity from, int entry) throws Exception {
        StartProgram.tap(from.findViewById(entry));
        return (FragmentActivity) StartProgram.startActivity(shadowOf(from).getNextStartedActivity());
    }

    private static Fragment section(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** My Files in the file browser section, then the named PDF: its preview. */
    private static Fragment openPdf(Fragment files, String name) {
        StartProgram.tapRow((ListView) files.getView().findViewById(R.id.fragment_file_browser_lv_my_files), 0);
        ListView listing = (ListView) files.getChildFragmentManager()
                .findFragmentById(R.id.home_screen_files_container).getView().findViewById(android.R.id.list);
        int position = 0;
        while (!name.equals(((FileItem) listing.getAdapter().getItem(position)).getName())) {
            position++;
        }
        StartProgram.tapRow(listing, position);
        Fragment pdfPreview = files.getChildFragmentManager().findFragmentById(R.id.home_screen_files_container);
        assertTrue(pdfPreview instanceof PdfPreviewFragment);
        return pdfPreview;
    }

    @Test
    public void filesAndPhotosOpenTheirPreviews() throws Exception {
        // a device without Bluetooth LE, as in the preview tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BleDiscoveryService.class));
        pdfOnStorage("letter.pdf", 2);
        File beach = PreviewTestSupport.image("beach.jpg", 1200, 800);
        File hills = PreviewTestSupport.image("hills.jpg", 800, 1200);
        AlbumGalleryListTest.MediaStoreProvider.install(beach, hills);

        Activity home = StartProgram.startHomeThroughAgreement();
        assertEquals(EprintHomeTabletActivity.class, home.getClass());

        // Files: the file browser, My Files lists the storage, the PDF opens its preview
        FragmentActivity main = open(home, R.id.home_screen_ctn_files);
        assertEquals(EprintTabletMainActivity.class, main.getClass());
        Fragment files = section(main);
        assertTrue(files instanceof FileBrowserHostFragment);
        assertTrue(main.findViewById(R.id.home_screen_btn_top01).isSelected());
        Fragment pdfPreview = openPdf(files, "letter.pdf");
        final TextView pages = (TextView) pdfPreview.getView().findViewById(R.id.preview_doc_lbl_total_page);
        PreviewTestSupport.idleUntil(() -> "2".contentEquals(pages.getText()));
        // Back closes the preview and leaves the file browser
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertFalse(files.getChildFragmentManager().findFragmentById(R.id.home_screen_files_container) instanceof PdfPreviewFragment);
        assertTrue(section(main) instanceof FileBrowserHostFragment);

        // the side menu's Photos: the albums, two chosen photos open the photo preview
        StartProgram.tap(main.findViewById(R.id.home_screen_btn_top02));
        Fragment gallery = section(main);
        assertTrue(gallery instanceof GalleryFragment);
        ListView albums = (ListView) gallery.getView().findViewById(R.id.list);
        assertEquals("Camera", ((ImageBucket) albums.getAdapter().getItem(0)).getBucketName());
        StartProgram.tapRow(albums, 0);
        GridView grid = (GridView) gallery.getView().findViewById(R.id.gallery_grid);
        StartProgram.tap(AlbumGalleryListTest.thumbnail(grid, 0));
        StartProgram.tap(AlbumGalleryListTest.thumbnail(grid, 1));
        StartProgram.tap(gallery.getView().findViewById(R.id.txt_btn_print));
        Fragment photoPreview = gallery.getChildFragmentManager().findFragmentByTag("PreviewTag");
        assertTrue(photoPreview instanceof PhotoPreviewFragment);
        assertEquals(2, ((ViewPager) photoPreview.getView().findViewById(R.id.preview_pager)).getAdapter().getCount());

        // the side menu's Files goes back to the file browser; the home's Photos opens the albums
        StartProgram.tap(main.findViewById(R.id.home_screen_btn_top01));
        assertTrue(section(main) instanceof FileBrowserHostFragment);
        assertTrue(main.findViewById(R.id.home_screen_btn_top01).isSelected());
        // Back, through the sections shown, to the home screen
        for (int i = 0; i < 5 && !main.isFinishing(); i++) {
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(main.isFinishing());
        assertTrue(section(open(home, R.id.home_screen_ctn_photos)) instanceof GalleryFragment);
    }

    @Test
    public void backInTheFileBrowserClosesThePreviewAfterTheMainScreenIsRecreated() throws Exception {
        // a device without Bluetooth LE, as in the preview tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BleDiscoveryService.class));
        pdfOnStorage("letter.pdf", 1);
        Activity home = StartProgram.startHomeThroughAgreement();
        StartProgram.tap(home.findViewById(R.id.home_screen_ctn_files));
        // the main screen recreated from its saved state, as on turning the tablet
        FragmentActivity main = Robolectric.buildActivity(EprintTabletMainActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().recreate().get();
        Fragment files = section(main);
        assertTrue(files instanceof FileBrowserHostFragment);
        openPdf(files, "letter.pdf");

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertFalse(files.getChildFragmentManager().findFragmentById(R.id.home_screen_files_container) instanceof PdfPreviewFragment);

        // My Files again replaces the listing; the one it replaces no longer hears of the connection
        int listeners = InternetController.getInstance().countObservers();
        StartProgram.tapRow((ListView) files.getView().findViewById(R.id.fragment_file_browser_lv_my_files), 0);
        assertEquals(listeners, InternetController.getInstance().countObservers());
    }

    @Test
    public void sideMenuEmailAddsAGmailAccountAndListsItsMessages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String address = "reader@gmail.com";
        GmailApiStandIn gmail = new GmailApiStandIn(URI.create(com.hp.eprint.utils.Config.get(GmailAuthHelper.GMAIL_API_URL_KEY)).getPort());
        CloudServicesStandIn online = EmailTestServer.goOnline();
        try {
            gmail.addAccount(address);
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("sender@example.com"));
            message.setRecipients(MimeMessage.RecipientType.TO, address);
            message.setSubject("Boarding pass");
            message.setText("Gate 12");
            message.saveChanges();
            gmail.deliver(address, message);
            // the device: Google Play services, a Google account, and the right to list the accounts
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(address, "com.google"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

            Activity home = StartProgram.startHomeThroughAgreement();
            home.findViewById(R.id.home_screen_ctn_files).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<EprintTabletMainActivity> controller = Robolectric.buildActivity(
                    EprintTabletMainActivity.class, shadowOf(home).getNextStartedActivity()).setup();
            EprintTabletMainActivity main = controller.get();

            // the side menu's Email: no account yet, the list offers to add one, which shows the choices
            StartProgram.tap(main.findViewById(R.id.home_screen_btn_top04));
            Fragment email = section(main);
            assertTrue(email instanceof EmailAccountsFragment);
            ListView accounts = (ListView) email.getView().findViewById(R.id.email_list);
            assertEquals(1, accounts.getAdapter().getCount());
            assertTrue(accounts.getAdapter().getView(0, null, accounts).performClick());
            controller.pause();
            Intent choices = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity providers = StartProgram.startActivity(choices);
            assertEquals(EmailProvidersActivity.class, providers.getClass());
            GmailAccountTest.chooseGmailAccount(providers, address);
            EmailTestServer.waitUntil(providers::isFinishing);
            shadowOf(main).receiveResult(choices, shadowOf(providers).getResultCode(), shadowOf(providers).getResultIntent());
            controller.resume();
            // the account is switched to once its animation's 100 ms have passed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            // back on the email accounts, the new account is chosen and its inbox listed
            assertEquals(2, accounts.getAdapter().getCount());
            EmailTestServer.waitUntil(() -> {
                ListView messages = (ListView) email.getView().findViewById(R.id.lv_email_list);
                return messages != null && messages.getAdapter() != null
                        && messages.getAdapter().getCount() - messages.getFooterViewsCount() == 1;
            });
            ListView messages = (ListView) email.getView().findViewById(R.id.lv_email_list);
            assertEquals("Boarding pass", ((EmailMessage) messages.getAdapter().getItem(0)).getSubject());
        } finally {
            gmail.stop();
            online.stop();
        }
    }

    /** A letter-size PDF of the pages on the mounted storage card, which the app may read. */
    private static File pdfOnStorage(String name, int pages) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pdf = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(PreviewTestSupport.pdf(name, pages, "0 0 612 792").renameTo(pdf));
        return pdf;
    }

    /** The printer picked before, on this machine. */
    private static LoopbackPrinter pickedBefore() throws Exception {
        LoopbackPrinter printer = new LoopbackPrinter();
        LocalPrinter local = new LocalPrinter(InetAddress.getLoopbackAddress(), "Deskjet 3630", "printer.local");
        local.setCapabilities(new PrinterCapabilities());
        Bundle found = local.getIntentBundle();
        found.putString("com.hpeprint.intent.extra.PRINTER_STATUS", PrinterStatus.ONLINE.toString());
        assertTrue(PrintersManager.getInstance().setCurrentPrinter(new CombinedPrinter(found)));
        return printer;
    }

    /** The preview finds the printer picked before again, as the local discovery service it starts does. */
    private static void printerFoundAgain(Fragment preview) throws Exception {
        Intent find;
        do {
            find = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (find != null && !"com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(find.getAction()));
        assertNotNull(find);
        Robolectric.buildService(LocalDiscoveryService.class, find).create().startCommand(0, 1);
        View edit = preview.getView().findViewById(R.id.preview_btn_settings);
        PreviewTestSupport.idleUntil(edit::isEnabled);
        // the main screen scrolls the preview in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the control where it shows on the screen. */
    private static void tapShown(View control) {
        assertTrue(control.getGlobalVisibleRect(new Rect()));
        StartProgram.tap(control);
    }

    /**
     * Edit opens the preview's menus: the copies picker shows over the preview, and the Paper menu
     * offers the paper sizes.
     */
    private static void editCopiesAndPaper(Fragment preview) {
        View screen = preview.getView();
        tapShown(screen.findViewById(R.id.preview_btn_settings));
        tapShown(screen.findViewById(R.id.preview_btn_copies));
        View twoCopies = ((ListView) screen.findViewById(R.id.preview_lv_copy_picker)).getChildAt(1);
        Rect shown = new Rect();
        Rect content = new Rect();
        assertTrue(twoCopies.getGlobalVisibleRect(shown));
        screen.findViewById(R.id.preview_content_flipper).getGlobalVisibleRect(content);
        assertTrue(content + " does not hold " + shown, content.contains(shown));
        StartProgram.tap(twoCopies);
        tapShown(screen.findViewById(R.id.preview_btn_paper));
        tapShown(screen.findViewById(R.id.preview_submenu_size));
        assertTrue(screen.findViewById(R.id.preview_printsettings_options_grid).isShown());
    }

    @Test
    public void thePhotoAndPdfPreviewsOpenTheirMenusWithEdit() throws Exception {
        pdfOnStorage("menus.pdf", 1);
        AlbumGalleryListTest.MediaStoreProvider.install(PreviewTestSupport.image("lake.jpg", 1200, 800));
        LoopbackPrinter printer = pickedBefore();
        try {
            Activity home = StartProgram.startHomeThroughAgreement();

            // Photos: the album's photo in its preview, which the main screen shows beside the photos
            FragmentActivity main = open(home, R.id.home_screen_ctn_photos);
            Fragment gallery = section(main);
            StartProgram.tapRow((ListView) gallery.getView().findViewById(R.id.list), 0);
            StartProgram.tap(AlbumGalleryListTest.thumbnail((GridView) gallery.getView().findViewById(R.id.gallery_grid), 0));
            StartProgram.tap(gallery.getView().findViewById(R.id.txt_btn_print));
            Fragment photoPreview = gallery.getChildFragmentManager().findFragmentByTag("PreviewTag");
            printerFoundAgain(photoPreview);
            editCopiesAndPaper(photoPreview);

            // the side menu's Files: the PDF's preview
            StartProgram.tap(main.findViewById(R.id.home_screen_btn_top01));
            Fragment files = section(main);
            Fragment pdfPreview = openPdf(files, "menus.pdf");
            printerFoundAgain(pdfPreview);
            editCopiesAndPaper(pdfPreview);
        } finally {
            printer.close();
        }
    }

    /**
     * A finger's swipe by dx over the main screen's sections, from where the listings show: five moves
     * stepMillis apart (10 a quick swipe, 1000 a slow drag that sets no fling going), then the screen's
     * frames for a second, which carry a fling on.
     */
    private static void swipe(Activity main, int dx, int stepMillis) {
        View screen = main.getWindow().getDecorView();
        long start = SystemClock.uptimeMillis();
        float y = screen.getHeight() / 2f;
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 400, y, 0));
        for (int i = 1; i <= 5; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(start, start + stepMillis * i, MotionEvent.ACTION_MOVE, 400 + dx * i / 5f, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + stepMillis * 6, MotionEvent.ACTION_UP, 400 + dx, y, 0));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas());
        }
    }

    /** Whether the whole of the view shows on the screen. */
    private static boolean wholeOnScreen(View view) {
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** Print on the preview, the print screen it opens from the host, and what the printer then receives. */
    private byte[] print(Activity host, Fragment preview, LoopbackPrinter printer) throws Exception {
        ExecutorService printerThread = Executors.newSingleThreadExecutor();
        try {
            Future<byte[]> received = LocalPrintServiceTest.nextDocument(printerThread, printer.socket, false);
            tapShown(preview.getView().findViewById(R.id.preview_btn_print));
            Activity screen = StartProgram.startActivity(shadowOf(host).getNextStartedActivity());
            assertEquals(JobPrintActivity.class, screen.getClass());
            screen.onWindowFocusChanged(true);
            printService = Robolectric.buildService(LocalPrintService.class, PreviewTestSupport.startedService(
                    RuntimeEnvironment.getApplication(), LocalPrintService.class, "org.ralvino.intent.action.PRINT"))
                    .create().startCommand(0, 1).get();
            PreviewTestSupport.idleUntil(received::isDone);
            return received.get();
        } finally {
            printerThread.shutdownNow();
        }
    }

    @Test
    public void aPdfFromFilesPrintsOnASevenInchTablet() throws Exception {
        File pdf = pdfOnStorage("report.pdf", 1);
        LoopbackPrinter printer = pickedBefore();
        // as a finger's touches put the window
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        try {
            FragmentActivity main = open(StartProgram.startHomeThroughAgreement(), R.id.home_screen_ctn_files);
            Fragment files = section(main);
            Fragment preview = openPdf(files, "report.pdf");
            printerFoundAgain(preview);
            // the main screen scrolls the whole preview onto the 7-inch screen; a drag back to the
            // listings and a quick swipe forward to Print again keep it
            View print = preview.getView().findViewById(R.id.preview_btn_print);
            assertTrue(wholeOnScreen(print));
            swipe(main, 200, 1000);
            assertFalse(wholeOnScreen(print));
            swipe(main, -60, 10);
            assertSame(preview, files.getChildFragmentManager().findFragmentById(R.id.home_screen_files_container));
            assertTrue(wholeOnScreen(print));
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), print(main, preview, printer));
        } finally {
            printer.close();
        }
    }

    /** On a 10-inch tablet. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void aPdfViewedFromAnotherAppPrintsOnThePrinterPickedBefore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pdf = PreviewTestSupport.pdf("shared.pdf", 1, "0 0 612 792");
        LoopbackPrinter printer = pickedBefore();
        try {
            StartProgram.startHomeThroughAgreement();
            // another app views the PDF with this one: the share proxy, the PDF preview, the tablet's share preview
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
            assertEquals(ShareProxyActivity.class.getName(), PreviewTestSupport.resolve(view));
            ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, view).setup().get();
            Intent[] forwarded = new Intent[1];
            PreviewTestSupport.idleUntil(() -> (forwarded[0] = shadowOf(proxy).getNextStartedActivity()) != null);
            assertEquals(PdfPreviewActivity.class.getName(), PreviewTestSupport.resolve(forwarded[0]));
            Activity pdfPreview = Robolectric.buildActivity(PdfPreviewActivity.class, forwarded[0]).setup().get();
            FragmentActivity share = (FragmentActivity) StartProgram.startActivity(shadowOf(pdfPreview).getNextStartedActivity());
            assertEquals(ShareFilesPreviewActivity.class, share.getClass());
            Fragment preview = section(share).getChildFragmentManager().findFragmentById(R.id.fragment);
            assertTrue(preview instanceof PdfPreviewFragment);
            printerFoundAgain(preview);
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), print(share, preview, printer));
        } finally {
            printer.close();
        }
    }
}
