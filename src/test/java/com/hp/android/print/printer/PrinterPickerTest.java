/*
 * Runs the app end to end in Robolectric to check how a printer is chosen for a PDF preview and
 * what printing then does. openPicker goes from the launcher through welcome, home, the file
 * browser and the preview, then taps the preview's printer row. It keeps the preview's controller
 * and the picker's for-result request in fields, so backToPreview can hand the picker's result
 * back and resume the preview. Tests choose a discovered printer, a printer found through its NFC
 * tag, one added by address, or a print location found by search or nearby on the maps picker, and
 * follow the choice into the preview and, for print locations, through the terms screen into a
 * finished job. The system does not run discovery or print services here: the tests pull the
 * started intents and run them by hand, and poll the main looper with short sleeps where work
 * finishes later.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.EmailTestServer;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.job.PplJobDetailsActivity;
import com.hp.android.print.job.PplPrintService;
import com.hp.android.print.job.PplPrintServiceTest;
import com.hp.android.print.nfc.NfcHelperTest;
import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.preview.pdf.PdfPreviewActivity;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.LoopbackPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.welcome.StartProgram;
import com.hp.android.print.welcome.WelcomeActivity;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.standin.printer.LedmPrinterStandIn;
import com.hp.eprint.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The printer picker, opened as a user opens it: from the launcher to the home screen, a PDF
 * chosen in the file browser, and the preview's printer row tapped. A printer is chosen in its
 * list, or by touching the printer's NFC tag while the picker is in front. Its tabs run on the
 * framework's tab classes ({@link TabScreens}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiP2pPeers.class, TabScreens.EmbeddedActivity.class, TabScreens.FrameworkActivityGroup.class,
        TabScreens.FrameworkTabActivity.class, TabScreens.FrameworkTabHost.class, TabScreens.FrameworkTabSpec.class,
        TabScreens.TabActivities.class, TabScreens.SupportActivity.class})
public class PrinterPickerTest {

    // Made anew for every test and closed in tearDown.
    private LoopbackPrinter printer;
    // Set by pickerFrom; every later step that clicks in or reads the preview uses it.
    PdfPreviewActivity preview;
    // Kept so the preview can be paused while another screen is on top and resumed when it is back
    // in front.
    private ActivityController<PdfPreviewActivity> previewScreen;
    // The picker request the preview started for a result; backToPreview replays its intent so the
    // picker's result reaches the preview.
    private ShadowActivity.IntentForResult pickerRequest;

    @Before
    public void setUp() throws Exception {
        // the discovery manager lives as long as the process and sends its searches through the
        // application it was made with: it is made anew with this test's, as in a fresh process,
        // where no discovery is running yet
        ReflectionHelpers.setStaticField(DiscoveryManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DiscoveryManager.class, "discoveryRunning", false);
        printer = new LoopbackPrinter();
        PreviewTestSupport.acceptDataUsage();
        // a device with NFC, as touch to print needs
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts. Location is left out, so the locations tab still asks
        // for it unless a test grants it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET);
        // the printer's Wi-Fi network is the device's active network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        // Closed after every test, failed ones included, since @After always runs.
        printer.close();
    }

    /** Starts the screen the intent names, or the one Android picks for it. */
    private static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        // An explicit component wins; otherwise the intent is resolved the way Android would pick
        // a screen for it.
        String name = intent.getComponent() == null ? PreviewTestSupport.resolve(intent) : intent.getComponent().getClassName();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(name);
        // setup() takes the screen through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    // Each round runs the main looper's due work and then sleeps 10 ms so other threads can post
    // more; idle(10) is about 100 ms of waiting.
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** From the launcher to the picker the preview's printer row opens, for a PDF in the files. */
    private ActivityController<PrintersActivity> openPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test PDF is moved to the root of external storage for the file browser to list;
        // renameTo's result is not checked.
        PreviewTestSupport.pdf("report.pdf", 2, "0 0 612 792").renameTo(new File(Environment.getExternalStorageDirectory(), "report.pdf"));
        Activity welcome = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        // Moves the looper clock 100 ms past the splash delay, so the welcome screen's delayed
        // start of home has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.SPLASH_DELAY_MS + 100));
        // The welcome screen's next started intent is the home screen, which pickerFrom takes
        // over.
        return pickerFrom(start(shadowOf(welcome).getNextStartedActivity()).get());
    }

    /** From home to the picker: Files, My Files, the PDF, and the preview's printer row. */
    private ActivityController<PrintersActivity> pickerFrom(Activity home) throws Exception {
        // performClick returns true only if the view had a click listener, so this also checks
        // that the files entry is wired.
        assertTrue(home.findViewById(R.id.home_screen_ctn_files).performClick());
        Activity files = start(shadowOf(home).getNextStartedActivity()).get();
        ListView myFiles = (ListView) files.findViewById(R.id.fragment_file_browser_lv_my_files);
        // Opens the first My Files entry; its file list appears under android.R.id.list once
        // loaded.
        myFiles.performItemClick(myFiles.getChildAt(0), 0, 0);
        ListView list = (ListView) files.findViewById(android.R.id.list);
        // Waits up to 300 rounds, about 3 s, for the list and its adapter, looking the view up
        // again each round because it may be created late.
        for (int i = 0; i < 300 && (list == null || list.getAdapter() == null); i++) {
            idle(1);
            list = (ListView) files.findViewById(android.R.id.list);
        }
        // Clicks the first file, which opens the preview; performItemClick accepts a null view.
        list.performItemClick(null, 0, 0);
        idle(1);
        previewScreen = start(shadowOf(files).getNextStartedActivity());
        preview = previewScreen.get();
        // About 100 ms for the preview to settle before its printer row is used.
        idle(10);
        return pickerFromPreview();
    }

    /** The picker the preview's printer row opens. */
    private ActivityController<PrintersActivity> pickerFromPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View row = preview.findViewById(R.id.printer_view_ctn_printer);
        assertTrue(row.isEnabled());
        assertTrue(row.performClick());
        // The preview is paused by hand after the click, as it would be with the picker on top.
        previewScreen.pause();
        // The picker is started for a result, and the request is kept for backToPreview.
        pickerRequest = shadowOf(preview).getNextStartedActivityForResult();
        // PrintersActivityChooser decides which picker class opens; with the location feature set,
        // as in mapsPickerOnNearbyLocations, it is a PrintersMapsActivity.
        assertEquals(new PrintersActivityChooser(app).getPrintersActivityClass().getName(),
                pickerRequest.intent.getComponent().getClassName());
        return start(pickerRequest.intent);
    }

    @Test
    public void aPrinterChosenInThePickerBecomesThePreviewsPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrintersActivity picker = openPicker().get();
        // the locations tab asks for the location first, then shows the print location search
        TabWidget tabs = picker.getTabHost().getTabWidget();
        // Tab 1 is the locations tab; without location permission it asks for ACCESS_FINE_LOCATION
        // and stays on the all-printers list.
        assertTrue(tabs.getChildTabViewAt(1).performClick());
        ShadowActivity.PermissionsRequest asked = shadowOf((Activity) picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertTrue(picker.getCurrentActivity() instanceof AllListActivity);
        // The permission is granted in the shadow before the result is delivered, so a later
        // permission check agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivered by hand, since Robolectric only records the request.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the tab shows SearchServiceNoMapsActivity, and tab 0 then brings back
        // the all-printers list.
        assertTrue(picker.getCurrentActivity() instanceof SearchServiceNoMapsActivity);
        assertTrue(tabs.getChildTabViewAt(0).performClick());

        // discovery finds a printer on this machine
        AllListActivity all = (AllListActivity) picker.getCurrentActivity();
        // Broadcast through the list screen as local discovery would send it; the loop below gives
        // the row up to 300 rounds to appear.
        all.sendBroadcast(AllListActivityTest.printerFound("HP OfficeJet Pro 8710"));
        ListView printers = all.findViewById(R.id.allList);
        for (int i = 0; i < 300 && printers.getAdapter().getCount() - printers.getFooterViewsCount() == 0; i++) {
            idle(1);
        }
        CombinedPrinter shown = (CombinedPrinter) printers.getItemAtPosition(0);
        assertEquals("HP OfficeJet Pro 8710", shown.getModel());

        // Rows are laid out first so the click has a row view.
        shadowOf(printers).populateItems();
        shadowOf(printers).performItemClick(0);
        assertTrue(shown.isSamePrinter(PrintersManager.getInstance().getCurrentPrinter()));
        assertTrue(picker.isFinishing());
        ShadowActivity closed = shadowOf((Activity) picker);
        // Choosing a printer ends the picker with RESULT_OK, which the preview receives in
        // backToPreview.
        assertEquals(Activity.RESULT_OK, closed.getResultCode());

        backToPreview(closed);
        TextView model = (TextView) preview.findViewById(R.id.printer_view_lbl_model);
        assertEquals("HP OfficeJet Pro 8710", model.getText().toString());

        // the next print goes to it
        assertTrue(preview.findViewById(R.id.preview_btn_print).performClick());
        // getNextStartedActivity takes the print intent off the preview's queue.
        Intent print = shadowOf(preview).getNextStartedActivity();
        assertEquals(JobPrintActivity.class.getName(), print.getComponent().getClassName());
        // The job intent carries the chosen printer serialized, and isSamePrinter compares it with
        // the one shown in the list.
        assertTrue(shown.isSamePrinter((CombinedPrinter) print.getSerializableExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED")));
    }

    /** What the NFC service hands the screen in front, through the foreground dispatch it asked for. */
    private static Intent touched(Activity screen, Intent tag) {
        // Builds the intent that the NFC foreground dispatch would deliver. The screen must be the
        // one that enabled dispatch, and the tag's intent is merged into a copy of the pending
        // intent that screen registered.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen);
        assertSame(screen, shadowOf(adapter).getEnabledActivity());
        Intent dispatch = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        // fillIn with flags 0 merges the tag's extras and copies only fields the saved intent
        // leaves unset, such as its action.
        dispatch.fillIn(tag, 0);
        return dispatch;
    }

    @Test
    public void aTouchedPrintersTagSelectsItInThePicker() throws Exception {
        ActivityController<PrintersActivity> opened = openPicker();
        PrintersActivity picker = opened.get();

        // a tag without a printer's handover message changes nothing
        opened.newIntent(touched(picker, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createUri("http://example.com"))})));
        assertEquals(picker.getString(R.string.cErrorConnectingNFC), ShadowToast.getTextOfLatestToast());
        assertNull(picker.getFragmentManager().findFragmentByTag("NFC_Connecting_Dialog"));
        assertFalse(picker.isFinishing());

        // the printer's tag names the printer's network, which the device is on
        Intent tag = touched(picker, NfcHelperTest.tagIntent("DIRECT-4B-HP OfficeJet Pro 8710"));
        // The dispatch intent is addressed to the picker itself, so newIntent hands it over as a
        // new intent to the screen already in front.
        assertEquals(picker.getClass().getName(), tag.getComponent().getClassName());
        opened.newIntent(tag);
        idle(1);
        // A connecting dialog under this tag shows that the picker began connecting after one idle
        // round.
        assertNotNull(picker.getFragmentManager().findFragmentByTag("NFC_Connecting_Dialog"));

        // the printer is looked for at its address there
        findPrinterAtItsAddress(picker);
        assertTrue(picker.isFinishing());
        CombinedPrinter selected = PrintersManager.getInstance().getCurrentPrinter();
        // The chosen printer is the one found at the loopback address the search ran against.
        assertEquals("127.0.0.1", selected.getNetName());
    }

    /** Runs the search for the printer at 127.0.0.1, as Android hands it on, until the screen that asked for it closes. */
    private static void findPrinterAtItsAddress(Activity asking) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent find = null;
        // Drains started-service intents each round, for up to 500 rounds, and stops at the first
        // find-single-printer request; other started services are taken off the queue and dropped.
        for (int i = 0; i < 500 && find == null; i++) {
            idle(1);
            for (Intent started = shadowOf(app).getNextStartedService(); started != null && find == null;
                    started = shadowOf(app).getNextStartedService()) {
                find = "com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(started.getAction()) ? started : null;
            }
        }
        // The request must name the loopback address as the printer to look for.
        assertEquals("127.0.0.1", find.getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS"));
        // Checks that the manifest routes the request to LocalDiscoveryService before running that
        // service directly with it.
        assertEquals(LocalDiscoveryService.class.getName(), app.getPackageManager().resolveService(find, 0).serviceInfo.name);
        // Start flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(LocalDiscoveryService.class, find).create().startCommand(0, 1);
        // Up to 1000 rounds, about 10 s, for the search to finish and the asking screen to close.
        for (int i = 0; i < 1000 && !asking.isFinishing(); i++) {
            idle(1);
        }
    }

    @Test
    public void aPrinterAddedByItsAddressBecomesThePreviewsPrinter() throws Exception {
        PrintersActivity picker = openPicker().get();
        // The add button starts AddPrinterActivity for a result; the request is kept so its result
        // can be returned below.
        StartProgram.tap(picker.findViewById(R.id.actionBarPrinterAddButton));
        ShadowActivity.IntentForResult addRequest = shadowOf((Activity) picker).getNextStartedActivityForResult();
        AddPrinterActivity adding = (AddPrinterActivity) start(addRequest.intent).get();
        EditText address = adding.findViewById(R.id.add_printer_txt_search);
        TextView add = adding.findViewById(R.id.add_printer_lbl_action_bar_add);

        // Add stays off for what is no address; the keyboard's Enter says why
        address.setText("printer at the office");
        assertFalse(add.isEnabled());
        // Enter is still consumed, and answers with a dialog giving the invalid address message.
        assertTrue(address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(adding.getString(R.string.cInvalidPrinterAddressError), shadowOf(refused).getMessage().toString());
        // Dismissed before the next step so it is not left showing.
        refused.dismiss();

        // the printer's address: Add finds it there, and the picker hands it to the preview
        address.setText("127.0.0.1");
        StartProgram.tap(add);
        // The add screen closes once its search has found the printer at the loopback address.
        findPrinterAtItsAddress(adding);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        // The add screen's result is handed to the picker by hand, and the picker then finishes.
        shadowOf((Activity) picker).receiveResult(addRequest.intent, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
        assertTrue(picker.isFinishing());
        ShadowActivity closed = shadowOf((Activity) picker);
        backToPreview(closed);
        // The preview's printer is now the one found at the loopback address.
        assertEquals("127.0.0.1", PrintersManager.getInstance().getCurrentPrinter().getNetName());
    }

    private static PrinterQueue queuedPrinters() {
        // Reads LocalDiscoveryService's static printerQueue by reflection so the test can empty
        // it.
        return ReflectionHelpers.getStaticField(LocalDiscoveryService.class, "printerQueue");
    }

    /** A printer added by its address, as the list of added printers keeps it. */
    private static LocalPrinter addedAt(String address, String model) throws Exception {
        // Built from a bundle, so the entry holds only what that bundle carries, with an empty
        // host name.
        return new LocalPrinter(new LocalPrinter(InetAddress.getByName(address), model, "").getIntentBundle());
    }

    @Test
    public void aPrinterAddedAgainAtItsNewAddressReplacesTheOneAddedBefore() throws Exception {
        // Whatever list is stored now is kept, to be put back in the finally block.
        AddedPrinterList kept = ObjectStorage.load(AddedPrinterList.class);
        // its web services tell the printer's serial number
        LedmPrinterStandIn webServices = new LedmPrinterStandIn(AppConfig.getInt(AppConfig.LEDM_PORT_KEY));
        // Product name, product number and serial number; the serial matches the entry added at
        // the older address.
        webServices.setProduct("HP OfficeJet Pro 8710", "M9L66A", "CN7AB1234");
        try {
            // added before: this printer at its former address, then two other printers
            LocalPrinter before = addedAt("192.168.1.20", "HP OfficeJet Pro 8710");
            before.setSerialNumber("CN7AB1234");
            AddedPrinterList added = new AddedPrinterList();
            added.addLocalPrinter(before);
            added.addLocalPrinter(addedAt("192.168.1.30", "HP LaserJet M479"));
            added.addLocalPrinter(addedAt("192.168.1.31", "HP Smart Tank 7600"));
            // Saved before the add screen is built, so the stored list is the one the add screen
            // finds.
            ObjectStorage.save(added, AddedPrinterList.class);
            // the local discovery's queue of printers lives as long as the process: it is emptied,
            // as in a fresh process, so the printer's details are fetched anew
            queuedPrinters().removeAllPrinters();

            AddPrinterActivity adding = Robolectric.buildActivity(AddPrinterActivity.class).setup().get();
            ((EditText) adding.findViewById(R.id.add_printer_txt_search)).setText("127.0.0.1");
            // Adds the printer at the loopback address, whose web services report the serial set
            // above.
            StartProgram.tap(adding.findViewById(R.id.add_printer_lbl_action_bar_add));
            findPrinterAtItsAddress(adding);

            assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
            List<String> stored = new ArrayList<String>();
            for (LocalPrinter printer : ObjectStorage.load(AddedPrinterList.class).getLocalPrinters()) {
                stored.add(printer.getNetName());
            }
            // The entry with the same serial at the older address is gone, the other two keep
            // their order, and the new address comes last.
            assertEquals(Arrays.asList("192.168.1.30", "192.168.1.31", "127.0.0.1"), stored);
        } finally {
            // The web services are stopped and the queue emptied again even when an assertion
            // fails.
            webServices.stop();
            queuedPrinters().removeAllPrinters();
            // the app's files outlive the test: the added printers are left as they were
            if (kept == null) {
                ObjectStorage.delete(AddedPrinterList.class);
            } else {
                ObjectStorage.save(kept, AddedPrinterList.class);
            }
        }
    }

    @Test
    public void anAddressSearchLeftAndReturnedToStillEndsInItsErrorWhenNoPrinterAnswers() throws Exception {
        // The controller is kept to pause and resume the screen while its search is pending.
        ActivityController<AddPrinterActivity> screen = Robolectric.buildActivity(AddPrinterActivity.class).setup();
        AddPrinterActivity adding = screen.get();
        ((EditText) adding.findViewById(R.id.add_printer_txt_search)).setText("127.0.0.1");
        StartProgram.tap(adding.findViewById(R.id.add_printer_lbl_action_bar_add));

        // the search goes unanswered while the user leaves the screen and comes back
        screen.pause().resume();
        // The started search service is never run here, so no printer answers; moving the clock on
        // 31 s lets the screen's wait run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The error dialog still shows after the pause and resume, with the printer access
        // message.
        assertEquals(adding.getString(R.string.cPrinterAccess), shadowOf(error).getMessage().toString());
    }

    /** The picker closed, its result is handed to the preview, which is in front again. */
    void backToPreview(ShadowActivity closed) throws InterruptedException {
        // Replays the kept request intent with the picker's result code and data, then resumes the
        // preview and gives it about 100 ms of looper rounds.
        shadowOf(preview).receiveResult(pickerRequest.intent, closed.getResultCode(), closed.getResultIntent());
        previewScreen.resume();
        idle(10);
    }

    /** Searches the print locations by name in the picker's locations tab; returns the search screen. */
    private static SearchServiceActivity search(PrintersActivity picker, String keywords) throws Exception {
        // Tab 1 opens the search screen directly here, because callers reach it with location
        // already granted.
        assertTrue(picker.getTabHost().getTabWidget().getChildTabViewAt(1).performClick());
        SearchServiceActivity search = (SearchServiceActivity) picker.getCurrentActivity();
        idle(1);
        // the keywords typed in its field, and the keyboard's Enter
        EditText field = search.findViewById(R.id.search_service_txt_keywords);
        // The field must be visible and laid out, so the Enter key goes to a field a user could
        // type in.
        assertTrue(field.isShown() && field.getWidth() > 0 && field.getHeight() > 0);
        field.setText(keywords);
        assertTrue(field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        // The keyword search service is run by hand with the started intent that
        // PreviewTestSupport.startedService returns for that action.
        Robolectric.buildIntentService(PplDiscoveryService.class, PreviewTestSupport.startedService(RuntimeEnvironment.getApplication(),
                PplDiscoveryService.class, PplDiscoveryService.ACTION_FIND_SERVICE_BY_KEYWORDS)).create().handleIntent();
        idle(1);
        return search;
    }

    /** Finds a print location by name in the picker and chooses it for the preview. */
    private void chooseLocation(PrintersActivity picker, String keywords) throws Exception {
        // The first row found is chosen; choosing it closes the picker, and its result goes back
        // to the preview.
        ListView found = search(picker, keywords).findViewById(R.id.search_service_lst_services);
        shadowOf(found).populateItems();
        shadowOf(found).performItemClick(0);
        assertTrue(picker.isFinishing());
        ShadowActivity closed = shadowOf((Activity) picker);
        backToPreview(closed);
    }

    /** Presses Print in the preview; returns the screen it starts, which is also the last one started. */
    private Intent print() {
        View button = preview.findViewById(R.id.preview_btn_print);
        assertTrue(button.isEnabled());
        assertTrue(button.performClick());
        // Paused as the next screen comes up on top.
        previewScreen.pause();
        // peek leaves the intent queued, so a test can later check that no other screen was
        // started after it.
        Intent print = shadowOf(preview).peekNextStartedActivity();
        // With a print location chosen, Print opens ServiceDisclaimerActivity first, also on a
        // later print after the terms were agreed to.
        assertEquals(ServiceDisclaimerActivity.class.getName(), print.getComponent().getClassName());
        return print;
    }

    /**
     * The device, allowed its location, on a Wi-Fi network with Internet access, where the print
     * location service is reached and lists Harbour Print, on 4 Pier Road, among its copy shops.
     */
    static CloudServicesStandIn harbourPrintOnline(Application app) throws Exception {
        // The Wi-Fi connection the app reads: a network name quoted as WifiInfo reports SSIDs, and
        // a private IPv4 address on it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"Harbour Cafe\"");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // goOnline returns the location service object; a directory, a service in it and an
        // activated account are added to it.
        CloudServicesStandIn locations = EmailTestServer.goOnline();
        try {
            locations.addDirectory("7", "Copy shops");
            locations.addService("7", "22", "Harbour Print", "4 Pier Road", "45.4", "-73.5");
            SearchServiceMapsActivityTest.activateAccount(locations);
        } catch (Exception | Error e) {
            locations.stop();
            throw e;
        }
        // Location is granted so the locations tab opens without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return locations;
    }

    @Test
    public void aPrintLocationChosenInThePickerPrintsThereOnceItsTermsAreAgreedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServicesStandIn locations = harbourPrintOnline(app);
        try {
            PrintersActivity picker = openPicker().get();
            // A search with no match shows the no-location label.
            TextView noMatch = search(picker, "lighthouse").findViewById(R.id.search_service_lbl_no_service_found);
            assertTrue(noMatch.isShown());
            assertEquals(picker.getString(R.string.cNoPrintLocationFound), noMatch.getText().toString());
            chooseLocation(picker, "harbour");

            // the directory's terms come first; backing out of them starts nothing
            Intent print = print();
            // The terms screen shows the directory's name, the disclaimer title, and a disclaimer
            // text that names the directory.
            ServiceDisclaimerActivity terms = (ServiceDisclaimerActivity) start(print).get();
            assertEquals("Copy shops", ServiceMapActivityTest.text(terms, R.id.service_disclaimer_lbl_action_bar_title));
            assertEquals("Terms of use", ServiceMapActivityTest.text(terms, R.id.service_disclaimer_lbl_disclaimer_title));
            assertEquals("Documents sent to Copy shops are deleted 24 hours after printing.",
                    ServiceMapActivityTest.text(terms, R.id.service_disclaimer_lbl_disclaimer_text));
            // Backing out finishes the terms screen; after the resume, the preview's next started
            // intent is still the same one, so no job was started.
            terms.onBackPressed();
            assertTrue(terms.isFinishing());
            previewScreen.resume();
            assertSame(print, shadowOf(preview).peekNextStartedActivity());

            // agreeing prints: the job screen hands the document to the print location print service
            ServiceDisclaimerActivity agreed = (ServiceDisclaimerActivity) start(print()).get();
            assertTrue(agreed.findViewById(R.id.service_disclaimer_btn_agree_and_print).performClick());
            Intent job = shadowOf(agreed).getNextStartedActivity();
            assertEquals(JobPrintActivity.class.getName(), job.getComponent().getClassName());
            // The directory update service is run by hand with its started intent before the job
            // screen starts.
            Robolectric.buildIntentService(PplDiscoveryService.class, PreviewTestSupport.startedService(app,
                    PplDiscoveryService.class, PplDiscoveryService.ACTION_UPDATE_DIRECTORY)).create().handleIntent();
            ActivityController<JobPrintActivity> screen = start(job);
            // Window focus is given to the job screen by hand before the print service runs.
            screen.get().onWindowFocusChanged(true);
            // The print service is run by hand with the started print intent.
            Robolectric.buildService(PplPrintService.class, PreviewTestSupport.startedService(app, PplPrintService.class,
                    "org.ralvino.intent.action.PRINT")).create().startCommand(0, 1);
            // the job screen shows the job's details once the location has the job ready
            PreviewTestSupport.idleUntil(() -> new ComponentName(app, PplJobDetailsActivity.class)
                    .equals(shadowOf(screen.get()).peekNextStartedActivity().getComponent()));
            // The location received exactly one file: the PDF under its name, with the full byte
            // length of the file on storage.
            assertEquals(Collections.singletonMap("report.pdf", (int) new File(Environment.getExternalStorageDirectory(),
                    "report.pdf").length()), locations.receivedFiles("1"));
            // PplPrintServiceTest.recordedStatus reports the status the print service recorded.
            assertEquals("SUCCESS", PplPrintServiceTest.recordedStatus());

            // the details' Done closes them and the job screen, which leaves for home
            ShadowActivity.IntentForResult shown = shadowOf(screen.get()).getNextStartedActivityForResult();
            Activity details = start(shown.intent).get();
            StartProgram.tap(details.findViewById(R.id.job_details_lbl_action_bar_done_button));
            shadowOf(screen.get()).receiveResult(shown.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            screen.get().onWindowFocusChanged(true);
            Activity home = start(shadowOf(screen.get()).getNextStartedActivity()).get();

            // the terms are shown once: the location chosen again for the PDF prints at once
            chooseLocation(pickerFrom(home).get(), "harbour");
            ServiceDisclaimerActivity again = (ServiceDisclaimerActivity) start(print()).get();
            // The terms screen forwards straight to JobPrintActivity, and its terms title view is
            // absent.
            assertEquals(JobPrintActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
            assertNull(again.findViewById(R.id.service_disclaimer_lbl_disclaimer_title));
        } finally {
            // Stopped whatever the outcome.
            locations.stop();
        }
    }

    /**
     * On a device with the location feature near the harbour (its maps library is the stand-in,
     * which has the MapActivity): the maps picker the preview's printer row opens, its locations
     * tab open on the print locations found near the device.
     */
    PrintersActivity mapsPickerOnNearbyLocations(Application app) throws Exception {
        // With the location feature set, the chooser picks PrintersMapsActivity, as asserted
        // below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        ServiceListActivityTest.placeDeviceNearTheHarbour(app);
        PrintersActivity picker = openPicker().get();
        assertTrue(picker instanceof PrintersMapsActivity);
        // Location is already granted by the callers' setup, so the tab opens on the nearby list.
        StartProgram.tap(picker.getTabHost().getTabWidget().getChildTabViewAt(1));
        // The nearby search is run by hand with its started FIND_PRINTER intent, and one idle
        // round then lets the list fill.
        Robolectric.buildIntentService(PplDiscoveryService.class, PreviewTestSupport.startedService(app,
                PplDiscoveryService.class, "org.ralvino.intent.action.FIND_PRINTER")).create().handleIntent();
        idle(1);
        return picker;
    }

    @Test
    public void onADeviceWithLocationTheMapsPickerListsThePrintLocationsNearItAndOneChosenBecomesThePreviewsPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServicesStandIn locations = harbourPrintOnline(app);
        try {
            // the locations tab lists the print locations near the device, with their distance from it
            PrintersActivity picker = mapsPickerOnNearbyLocations(app);
            // The locations tab is an activity group, and the list sits in its current child.
            ServiceTabActivityGroup tab = (ServiceTabActivityGroup) picker.getCurrentActivity();
            ListView list = tab.getCurrentActivity().findViewById(R.id.serviceList);
            assertEquals("Harbour Print", ((CombinedPrinter) list.getItemAtPosition(0)).getModel());
            TextView distance = list.getChildAt(0).findViewById(R.id.serviceListItemDistance);
            assertTrue(distance.isShown());
            assertEquals("1.19", distance.getText().toString());

            // Tapping the first row chooses the location and finishes the picker.
            StartProgram.tapRow(list, 0);
            assertTrue(picker.isFinishing());
            backToPreview(shadowOf((Activity) picker));
            // The preview then shows the location's name in its printer view.
            assertEquals("Harbour Print", ((TextView) preview.findViewById(R.id.printer_view_lbl_model)).getText().toString());
        } finally {
            locations.stop();
        }
    }
}
