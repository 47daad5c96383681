/*
 * Drives the preview screens under Robolectric against a printer listening on a loopback socket,
 * and checks that the settings picked in the menus end up in the job. For photos it also checks
 * the picture the socket receives. setUp fakes a Wi-Fi connection, binds the socket as the print
 * service's printer, runs the app's basic init and makes a loopback LocalPrinter the current
 * printer. Each test first opens a preview through open(), openDocument() or openShared(), which
 * fill the activity and fragment fields; click, choose, selectPages and drag act on those views,
 * so they only work after one of these has run. Waits go through PreviewTestSupport.idleUntil, and
 * printOnPrinter fills sent, which printedEdit then reads.
 */
package com.hp.android.print.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.email.EmailMessagesTest;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.job.LocalPrintService;
import com.hp.android.print.job.LocalPrintServiceTest;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.menu.PrintSettingsGridView;
import com.hp.android.print.preview.pdf.PdfPreviewActivity;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.photo.JobDetailsPhoto;
import com.hp.android.print.preview.photo.PhotoPreviewActivity;
import com.hp.android.print.preview.share.ShareProxyActivity;
import com.hp.android.print.preview.web.WebPreviewActivity;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.PageRange2;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PrintQuality;
import com.hp.android.print.printer.manager.LoopbackPrinter;
import com.hp.android.print.welcome.StartProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * The print settings of a previewed document are chosen through the preview's menus for the
 * printer picked before (a printer on this machine, found again when the preview opens), kept in
 * the job, shown on the settings button, and handed with the job to the print screen; a photo
 * shared into the app prints on that printer from its preview, as it was edited there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class PreviewPrintSettingsTest {

    /**
     * Loopback listener that plays the printer: the print service sends the rendered job to it,
     * and tearDown closes it.
     */
    private ServerSocket printer;
    /**
     * The single thread on which LocalPrintServiceTest.nextDocument reads a job off the socket, so
     * the main thread stays free to run the print screen; shutdownNow in tearDown interrupts a
     * read still waiting when a test ends.
     */
    private final ExecutorService printerThread = Executors.newSingleThreadExecutor();
    /**
     * Set by whichever open helper a test calls; click, choose and the other helpers read it, so
     * they must come after that call.
     */
    private BasePreviewActivity activity;
    private PrintPreviewFragment fragment;
    /**
     * Holds the service that printOnPrinter starts for the rest of the test.
     */
    private LocalPrintService printService;
    /** The job the preview last handed to the print screen. */
    private JobDetails sent;

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Done first, so the accepted agreement, the unbindable BLE service and the mounted
        // storage are in place before runBasicInit and any screen runs.
        PreviewTestSupport.acceptDataUsage();
        // the device is on a Wi-Fi network, where the printer answers on its port, and the wPrint
        // service is bound as the app binds it
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is quoted, which is how WifiManager reports a network name that is valid UTF-8.
        shadowOf(wifi).setSSID("\"office\"");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.17"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Port 0 lets the system pick a free port (backlog 50), and binding to loopback keeps the
        // listener off any real network.
        printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        LoopbackPrinter.bindWPrint(printer);
        ((EprintApplication) app).runBasicInit();

        // the printer the user picked before
        LocalPrinter local = new LocalPrinter(InetAddress.getLoopbackAddress(), "Deskjet 3630", "printer.local");
        local.setCapabilities(new PrinterCapabilities());
        // The printer's details travel as an intent bundle, to which the status extra is added as
        // ONLINE before the CombinedPrinter is built from it.
        Bundle found = local.getIntentBundle();
        found.putString("com.hpeprint.intent.extra.PRINTER_STATUS", PrinterStatus.ONLINE.toString());
        // setCurrentPrinter must report success; every preview then starts with this printer as
        // the current one, which open() has discovery find again.
        assertTrue(PrintersManager.getInstance().setCurrentPrinter(new CombinedPrinter(found)));
    }

    /**
     * Opens the preview the intent names, and lets the local discovery service find the printer
     * again, as the preview asks it to.
     */
    private <T extends BasePreviewActivity> T open(Class<T> screen, Intent request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, resume and visible, so its fragment
        // and views exist on return.
        T opened = Robolectric.buildActivity(screen, request).setup().get();
        Intent find;
        // Started services are queued, and each read removes one: other services are dropped until
        // the find request comes up; if the queue runs out, find is null and the assert fails.
        do {
            find = shadowOf(app).getNextStartedService();
        } while (find != null && !"com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(find.getAction()));
        assertNotNull(find);
        // Runs the discovery service by hand with that request (flags 0, start id 1), since
        // Robolectric only records the start and never runs the service.
        Robolectric.buildService(LocalDiscoveryService.class, find).create().startCommand(0, 1);
        return opened;
    }

    private void openDocument() throws Exception {
        // Five letter pages: a 612 × 792 point media box is 8.5 × 11 inches at 72 points per inch.
        File pdf = PreviewTestSupport.pdf("report.pdf", 5, "0 0 612 792");
        activity = open(PdfPreviewActivity.class, PreviewTestSupport.printIntent("application/pdf", pdf));
        fragment = (PdfPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        final TextView total = (TextView) fragment.getView().findViewById(R.id.preview_doc_lbl_total_page);
        // Holds once the total label reads 5, so the PDF has been counted, and a current printer
        // is set, which the settings tests after this rely on.
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                return "5".contentEquals(total.getText()) && PrintersManager.getInstance().getCurrentPrinter() != null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        printerThread.shutdownNow();
        printer.close();
    }

    private void click(int id) throws InterruptedException {
        View view = fragment.getView().findViewById(id);
        // Fails with the resource's entry name when the view is hidden or disabled, so a tap never
        // lands on a view the user could not reach.
        assertTrue("not shown or off: " + activity.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        StartProgram.tap(view);
    }

    /** Opens the menu's submenu and picks the option of the given value. */
    private void choose(int menu, int submenu, PrintJobInfo value) throws InterruptedException {
        click(menu);
        click(submenu);
        // The options grid is looked up in the activity, not in the fragment's view.
        PrintSettingsGridView grid = (PrintSettingsGridView) activity.findViewById(R.id.preview_printsettings_options_grid);
        String label = value.getLabel(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View option = grid.getChildAt(i);
            // Children without a grid_text label are skipped, so only labelled options are
            // compared with the value's label.
            if (option.findViewById(R.id.grid_text) == null) {
                continue;
            }
            if (label.contentEquals(((TextView) option.findViewById(R.id.grid_text)).getText())) {
                // performClick returns true only when a click listener ran, so an option that
                // ignores taps fails here.
                assertTrue(option.performClick());
                return;
            }
        }
        // Reached only when no labelled option in the grid matches.
        throw new AssertionError(label + " is not offered");
    }

    /** Opens a document's settings at the single page choice of the range menu and gives its page field. */
    private EditText singlePageField() throws Exception {
        openDocument();
        // The settings, the range menu and then its single choice open in that order, and each
        // click checks that its view is shown and enabled first.
        click(R.id.preview_btn_settings);
        click(R.id.preview_btn_page_range);
        click(R.id.preview_submenu_single);
        return (EditText) activity.findViewById(R.id.fragment_preview_page_range_et_single);
    }

    /** Types a page range into the range menu and closes the settings menu. */
    private void selectPages(String from, String to) throws InterruptedException {
        click(R.id.preview_btn_page_range);
        // The multiple choice shows the from and to fields that the next two lines fill.
        click(R.id.preview_submenu_multiple);
        ((EditText) activity.findViewById(R.id.fragment_preview_page_range_from)).setText(from);
        ((EditText) activity.findViewById(R.id.fragment_preview_page_range_to)).setText(to);
        // Done closes the menu; the summary on the settings button updates later, which
        // summaryWhenShown waits for.
        click(R.id.preview_print_settings_done);
    }

    /** The settings once they are applied, after the printer's capabilities are fetched again. */
    private String summaryWhenShown(final String shown) throws InterruptedException {
        // The summary is the button's off text, the one shown while the settings menu is closed.
        final ToggleButton settingsButton = (ToggleButton) fragment.getView().findViewById(R.id.preview_btn_settings);
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Polls until the text contains the expected part; a summary that never shows it
                // fails after ten seconds.
                return settingsButton.getTextOff().toString().contains(shown);
            }
        });
        return settingsButton.getTextOff().toString();
    }

    @Test
    public void choicesMadeInTheMenusAreKeptShownAndPrinted() throws Exception {
        openDocument();
        click(R.id.preview_btn_settings);
        // Back closes the settings, not the preview
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(R.id.preview_btn_settings);
        choose(R.id.preview_btn_paper, R.id.preview_submenu_size, PaperSize.A4);
        choose(R.id.preview_btn_color_quality, R.id.preview_submenu_color, ColorMode.GREY_CMY);
        choose(R.id.preview_btn_color_quality, R.id.preview_submenu_quality, PrintQuality.FAST_DRAFT);
        choose(R.id.preview_btn_layout, R.id.preview_submenu_2sided, DuplexMode.BOOK);
        click(R.id.preview_btn_copies);
        ListView copies = (ListView) activity.findViewById(R.id.preview_lv_copy_picker);
        // The row at position 1 is the one the job later reports as 2 copies.
        View twoCopies = copies.getChildAt(1);
        assertTrue(twoCopies.isShown());
        // the picker lies on the screen, over the preview
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen, so the row
        // must be at least partly visible.
        assertTrue(twoCopies.getGlobalVisibleRect(shown));
        Rect preview = new Rect();
        fragment.getView().findViewById(R.id.preview_content_flipper).getGlobalVisibleRect(preview);
        // contains is true only when the row's rect lies wholly inside the preview's rect.
        assertTrue(preview + " does not hold " + shown, preview.contains(shown));
        assertTrue(twoCopies.performClick());
        // Pages 2 to 4 inclusive are 4 − 2 + 1 = 3 pages; with the two copies picked above, the
        // summary counts 6.
        selectPages("2", "4");
        // three pages twice on A4
        summaryWhenShown("6 pages, " + PaperSize.A4.getDisplayName(activity));

        // Reads back the fragment's job; each menu choice above must be stored in it.
        PrintJobSettings settings = fragment.getJobDetails().getJobSetupData();
        assertEquals(PaperSize.A4, settings.getPaperSize());
        assertEquals(ColorMode.GREY_CMY, settings.getColorMode());
        assertEquals(PrintQuality.FAST_DRAFT, settings.getPrintQuality());
        assertEquals(DuplexMode.BOOK, settings.getDuplexMode());
        assertEquals(2, settings.getCopies());
        assertEquals(PageRange2.MULTI, settings.getPageSelection().getRange());
        assertEquals(2, settings.getPageSelection().getStartPage());
        assertEquals(4, settings.getPageSelection().getEndPage());

        click(R.id.preview_btn_print);
        // Tapping print starts the print screen, and getNextStartedActivity returns the intent it
        // was started with.
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobPrintActivity.class.getName(), print.getComponent().getClassName());
        // The LOCAL category marks the job for a printer on the local network.
        assertTrue(print.hasCategory("com.hpeprint.intent.category.LOCAL"));
        JobDetails job = print.getParcelableExtra(PrintPreviewFragment.EXTRA_JOB);
        // The job parcelled into the intent must carry settings equal to those of the fragment's
        // job.
        assertEquals(settings, job.getJobSetupData());
    }

    @Test
    public void aPageRangeBeyondTheDocumentIsCutToItsPages() throws Exception {
        openDocument();
        click(R.id.preview_btn_settings);
        // 9 runs past the document's last page, 5.
        selectPages("3", "9");
        // Cut to pages 3 to 5, that is 5 − 3 + 1 = 3 pages, so the summary starts "3 pages, ".
        summaryWhenShown("3 pages, ");

        PrintJobSettings settings = fragment.getJobDetails().getJobSetupData();
        assertEquals(3, settings.getPageSelection().getStartPage());
        assertEquals(5, settings.getPageSelection().getEndPage());
    }

    @Test
    public void aNumberTooLongToBeAPageIsNotTakenFromThePageFields() throws Exception {
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it cannot be read as an
        // int page number.
        singlePageField().setText("99999999999");
        selectPages("2", "99999999999");
        // 4 pages is pages 2 to 5: the over-long end is not taken, and the range runs to the
        // document's last page.
        summaryWhenShown("4 pages, ");
    }

    @Test
    public void aTapAtTheStartOfTheSinglePageSliderPicksTheFirstPage() throws Exception {
        EditText page = singlePageField();
        // Starting at page 4 means a change to 1 can only come from the tap.
        page.setText("4");
        View slider = activity.findViewById(R.id.preview_submenu_content_csb_slider);
        // A down and an up one pixel from the slider's left edge, halfway down its height, make a
        // tap at its very start.
        EmailMessagesTest.touch(activity, slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 2);
        EmailMessagesTest.touch(activity, slider, MotionEvent.ACTION_UP, 1, slider.getHeight() / 2);
        assertEquals("1", page.getText().toString());
    }

    @Test
    public void aWebPageIsGivenItsPaperInItsPreview() throws Exception {
        // An 850 × 1100 image has the proportions of a letter page, 8.5 × 11.
        activity = open(WebPreviewActivity.class, PreviewTestSupport.printIntent("ePrintWebContent/portrait",
                PreviewTestSupport.image("web-1.png", 850, 1100)));
        fragment = (PrintPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Only the printer is waited for here: a web preview has no page count label to watch.
        PreviewTestSupport.idleUntil(() -> PrintersManager.getInstance().getCurrentPrinter() != null);
        click(R.id.preview_btn_settings);
        choose(R.id.preview_btn_paper, R.id.preview_submenu_size, PaperSize.A4);
        // Done applies the paper choice, and the summary then shows the A4 name.
        click(R.id.preview_print_settings_done);
        summaryWhenShown(PaperSize.A4.getDisplayName(activity));
        assertTrue(fragment.getView().findViewById(R.id.preview_btn_print).isShown());
    }

    /** The first page the photo preview shows once it is none of the given files. */
    private File firstPage(final File... others) throws InterruptedException {
        // The cast requires a photo preview's fragment; previewAdapter is read directly as a
        // field.
        final PreviewFragment photos = (PreviewFragment) fragment;
        PreviewTestSupport.idleUntil(new PreviewTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Holds once a printer is set and the first photo's file is none of the ones
                // passed in, so passing the earlier files makes this wait for a fresh layout
                // instead of returning the page already shown.
                return PrintersManager.getInstance().getCurrentPrinter() != null && photos.previewAdapter != null
                        && photos.previewAdapter.getPhotos() != null && !photos.previewAdapter.getPhotos().isEmpty()
                        && !Arrays.asList(others).contains(photos.previewAdapter.getPhotos().get(0).getFile());
            }
        });
        return photos.previewAdapter.getPhotos().get(0).getFile();
    }

    /** Width over height; the preview's page images are small, so this is exact to about 0.05. */
    private static float aspectRatio(File image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight and allocates no
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        // The cast comes before the division, so 1100 / 850 gives 1.29, not 1.
        return (float) bounds.outWidth / bounds.outHeight;
    }

    @Test
    public void aPhotoIsLaidOutAgainForTheChosenPaper() throws Exception {
        // 1200 × 800 is a landscape 3:2 photo.
        File photo = PreviewTestSupport.image("holiday.jpg", 1200, 800);
        activity = open(PhotoPreviewActivity.class, PreviewTestSupport.printIntent("image/jpeg", photo));
        fragment = (PrintPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // laid out for the printer's default paper
        File before = firstPage(photo);
        // A landscape letter page has width over height equal to the paper's height over width, 11
        // / 8.5 ≈ 1.29, within 0.05.
        assertEquals(PaperSize.LETTER.getHeight() / PaperSize.LETTER.getWidth(), aspectRatio(before), 0.05f);

        click(R.id.preview_btn_settings);
        choose(R.id.preview_btn_paper, R.id.preview_submenu_size, PaperSize.A4);
        click(R.id.preview_print_settings_done);

        // the photo as it is shows until its page for the new paper is laid out
        File after = firstPage(before, photo);
        // Because firstPage skipped both the shared photo and the letter page, the page it
        // returned was laid out after the A4 choice.
        assertEquals(PaperSize.A4, fragment.getJobDetails().getJobSetupData().getPaperSize());
        // a landscape photo on a landscape A4 page
        assertEquals(PaperSize.A4.getHeight() / PaperSize.A4.getWidth(), aspectRatio(after), 0.05f);
    }

    /** Shares the photo into the app, as another app does, and opens the preview it is passed on to. */
    private void openShared(File photo) throws Exception {
        // Granted before sharing, so that reading the photo's file URI is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // ACTION_SEND with EXTRA_STREAM is the standard way to share a single item.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        final ShareProxyActivity proxy = Robolectric.buildActivity(ShareProxyActivity.class, share).setup().get();
        // A one-element array lets the lambda keep the forwarded intent, since lambdas can only
        // capture effectively final locals.
        final Intent[] forwarded = new Intent[1];
        PreviewTestSupport.idleUntil(() -> (forwarded[0] = shadowOf(proxy).getNextStartedActivity()) != null);
        // The preview opens with the intent the proxy started, not with one built by the test.
        activity = open(PhotoPreviewActivity.class, forwarded[0]);
        fragment = (PrintPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Prints from the preview and returns the picture the printer receives. */
    private BufferedImage printOnPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The read is set up before print is tapped; the future completes with the bytes the
        // socket received.
        Future<byte[]> received = LocalPrintServiceTest.nextDocument(printerThread, printer, false);
        click(R.id.preview_btn_print);
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobPrintActivity.class.getName(), print.getComponent().getClassName());
        // Kept in sent for printedEdit to read the photo's edit from.
        sent = print.getParcelableExtra(PrintPreviewFragment.EXTRA_JOB);
        // The print screen is built from the very intent the preview started.
        final JobPrintActivity screen = Robolectric.buildActivity(JobPrintActivity.class, print).setup().get();
        // Tells the screen its window has focus, as a device does once the window is shown.
        screen.onWindowFocusChanged(true);
        // held while it prints, as Android holds a started service; its handlers hold it weakly
        printService = Robolectric.buildService(LocalPrintService.class,
                PreviewTestSupport.startedService(app, LocalPrintService.class, "org.ralvino.intent.action.PRINT"))
                .create().startCommand(0, 1).get();

        // Waits for the socket read to finish; a job that does not arrive within ten seconds fails
        // the test.
        PreviewTestSupport.idleUntil(received::isDone);
        // ImageIO.read returns null when no registered reader recognises the bytes, which the next
        // assert catches.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(received.get()));
        assertNotNull("the printer did not receive a picture", picture);
        // The test returns only once the success label shows, so the print screen has finished the
        // job.
        PreviewTestSupport.idleUntil(() -> screen.findViewById(R.id.job_print_lbl_success).getVisibility() == View.VISIBLE);
        return picture;
    }

    @Test
    public void aSharedPhotoIsPrintedOnThePrinterFromItsPreview() throws Exception {
        File photo = PreviewTestSupport.image("holiday.jpg", 1200, 800);
        openShared(photo);
        // Waits for the photo's page to be laid out before printing.
        firstPage(photo);
        printOnPrinter();
    }

    @Test
    public void aPhotoCroppedInItsPreviewIsPrintedAsEdited() throws Exception {
        File photo = PreviewTestSupport.image("panorama.jpg", 1200, 600);
        openShared(photo);
        File shown = firstPage(photo);
        click(R.id.preview_btn_settings);
        click(R.id.preview_btn_crop);
        // Picks the 4x6 crop, which switches the content to the crop view with a frame.
        click(R.id.preview_submenu_4x6);
        // the photo shows with the crop frame over it
        ViewFlipper content = (ViewFlipper) fragment.getView().findViewById(R.id.preview_content_flipper);
        assertEquals(R.id.preview_main_photo_crop, content.getCurrentView().getId());
        // where the photo shows: an ImageView draws it inside its padding, through its matrix
        ImageView crop = (ImageView) fragment.getView().findViewById(R.id.crop_image_view);
        // Starts from the drawable's bounds in its own coordinates; mapping through the image
        // matrix gives where it is drawn in the content area, the padding offset moves that into
        // view coordinates, and inset(-1, -1) grows it by a pixel on each side to absorb rounding.
        RectF photoShown = new RectF(crop.getDrawable().getBounds());
        crop.getImageMatrix().mapRect(photoShown);
        photoShown.offset(crop.getPaddingLeft(), crop.getPaddingTop());
        photoShown.inset(-1, -1);
        // The crop frames are read from a private field by reflection; the first one is the frame
        // the 4x6 choice put up.
        Object frame = ((List<?>) ReflectionHelpers.getField(crop, "mHighlightViews")).get(0);
        RectF frameShown = ReflectionHelpers.callInstanceMethod(frame, "getCropRectF");
        // The frame must lie wholly over the photo.
        assertTrue(photoShown + " does not hold " + frameShown, photoShown.contains(frameShown));
        click(R.id.preview_print_settings_done);
        // Waits for a page other than the one shown before, that is the page laid out with the
        // crop.
        firstPage(shown);

        // the crop is made on the shared photo for the printer's letter paper at 300 dpi, where
        // the photo as shared would arrive as it is
        BufferedImage printed = printOnPrinter();
        // 11 in × 300 dpi = 3300 pixels wide and 8.5 in × 300 dpi = 2550 high: a landscape letter
        // page.
        assertEquals(3300, printed.getWidth());
        assertEquals(2550, printed.getHeight());
    }

    /** A finger put on the view and drawn across it in ten steps; places and distances are fractions of its size. */
    private void drag(int id, float x, float y, float dx, float dy) {
        View view = fragment.getView().findViewById(id);
        // The view's size turns the fractions into pixels.
        int w = view.getWidth(), h = view.getHeight();
        EmailMessagesTest.touch(activity, view, MotionEvent.ACTION_DOWN, x * w, y * h);
        // Each move goes a tenth of the distance further; on a 1000 px wide view with x 0.9 and dx
        // −0.8, the finger goes down at 900, moves to 820, 740 … 100 and lifts at 100.
        for (int step = 1; step <= 10; step++) {
            EmailMessagesTest.touch(activity, view, MotionEvent.ACTION_MOVE, (x + dx * step / 10) * w, (y + dy * step / 10) * h);
        }
        EmailMessagesTest.touch(activity, view, MotionEvent.ACTION_UP, (x + dx) * w, (y + dy) * h);
    }

    /**
     * Prints, and returns the photo's edit in the job handed to the print screen, which renders the
     * printed page from the shared photo through it, here for the letter paper at 300 dpi.
     */
    private Object printedEdit() throws Exception {
        BufferedImage printed = printOnPrinter();
        assertEquals(3300, printed.getWidth());
        assertEquals(2550, printed.getHeight());
        // The first edit in the job that printOnPrinter recorded in sent.
        return ((JobDetailsPhoto) sent).getListEditionTO().iterator().next();
    }

    @Test
    public void aPhotoMovedInItsPreviewIsPrintedWhereItWasMoved() throws Exception {
        // 1600 × 800 is a 2:1 landscape photo.
        File photo = PreviewTestSupport.image("moved.jpg", 1600, 800);
        openShared(photo);
        File shown = firstPage(photo);
        click(R.id.preview_btn_settings);
        // Move is at the toolbar's end, past the phone's width
        drag(R.id.menu_scroll, 0.9f, 0.5f, -0.8f, 0);
        // The drag above scrolls the toolbar from 0.9 to 0.1 of its width, bringing the Move
        // button into view before it is tapped.
        click(R.id.preview_btn_move);
        // the photo dragged a quarter of the page down
        drag(R.id.image_on_page, 0.5f, 0.5f, 0, 0.25f);
        // The drag above moved the finger from the centre of the page down by a quarter of the
        // view's height.
        click(R.id.preview_print_settings_done);
        firstPage(shown);

        // fitted to the page the photo's top lies at 7/40 of its height; moved, at 17/40
        Object edit = printedEdit();
        // The edit must record that the photo was moved.
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(edit, "isMoved"));
        // A fitted 2:1 photo on an 11 × 8.5 page is 11 wide and 5.5 high, which leaves (8.5 − 5.5)
        // / 2 = 1.5 in above it; 1.5 / 8.5 ≈ 0.176 ≈ 7/40, and the quarter-page move adds 10/40,
        // giving 17/40 within 0.02.
        assertEquals(17 / 40f, ReflectionHelpers.<Float>callInstanceMethod(edit, "getMoveY"), 0.02f);
    }

    @Test
    public void aPhotoFlippedVerticallyInItsPreviewIsPrintedUpsideDown() throws Exception {
        File photo = PreviewTestSupport.image("flipped.jpg", 1600, 800);
        openShared(photo);
        File shown = firstPage(photo);
        click(R.id.preview_btn_settings);
        click(R.id.preview_btn_rotate);
        // Flip vertically has its share of the row, not what the three before it leave (none on a phone)
        View flipH = fragment.getView().findViewById(R.id.preview_submenu_flipH);
        // The two flip buttons must have equal widths, so that flip vertically gets a full share
        // of the row.
        assertEquals(flipH.getWidth(), fragment.getView().findViewById(R.id.preview_submenu_flipV).getWidth());
        click(R.id.preview_submenu_flipV);
        click(R.id.preview_print_settings_done);
        firstPage(shown);

        // The matrix the edit applies to the shared photo when the page is rendered for printing.
        Matrix printedThrough = ReflectionHelpers.callInstanceMethod(printedEdit(), "getRotateMatrixForOriginalImage");
        Matrix upsideDown = new Matrix();
        // setScale(1, −1) mirrors y alone, and Matrix.equals compares all nine values, so any
        // rotation or horizontal flip fails the check.
        upsideDown.setScale(1, -1);
        assertEquals(upsideDown, printedThrough);
    }

    @Test
    public void photosPrintedTogetherShowTheirCountOnThePrintScreen() throws Exception {
        activity = open(PhotoPreviewActivity.class, PreviewTestSupport.printIntent("image/jpeg",
                PreviewTestSupport.image("one.jpg", 1200, 800), PreviewTestSupport.image("two.jpg", 800, 1200),
                PreviewTestSupport.image("three.jpg", 1000, 1000)));
        fragment = (PrintPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        final ViewPager pages = (ViewPager) fragment.getView().findViewById(R.id.preview_pager);
        // Waits until the pager holds all three photos: a landscape, a portrait and a square one.
        PreviewTestSupport.idleUntil(() -> PrintersManager.getInstance().getCurrentPrinter() != null
                && pages.getAdapter() != null && pages.getAdapter().getCount() == 3);

        click(R.id.preview_btn_print);
        Intent job = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobPrintActivity.class.getName(), job.getComponent().getClassName());
        JobPrintActivity printing = Robolectric.buildActivity(JobPrintActivity.class, job).setup().get();
        // The print screen names the job by its photo count.
        assertEquals("3 photos", ((TextView) printing.findViewById(R.id.printing_fileinfo_name)).getText().toString());
    }
}
