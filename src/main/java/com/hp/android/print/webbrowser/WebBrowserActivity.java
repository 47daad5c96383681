/*
 * Hosts the web browser fragment and passes it the URI from the launch intent or a later new
 * intent. When downloaded file URIs arrive, it hands them to the print flow as a copy of its own
 * intent with a new action and type. Between onCreate and onDestroy it observes the printer
 * manager and the connectivity monitor: a Wi-Fi disconnect raises a no-connection dialog, and
 * printer events are only logged. Intents passed to handleIntent are stored in the view model, and
 * its observer launches them. The NFC helper follows the resume, pause and destroy callbacks.
 */
package com.hp.android.print.webbrowser;

import android.app.AlertDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.welcome.WelcomeActivity;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.ConnectivityMonitor;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WebBrowserActivity extends FragmentActivity implements EprintObserver, BrowserCallback {
    private static final String TAG = WebBrowserActivity.class.getName();

    public static final String URI_KEY = "WEB_URI_KEY";

    private WebBrowserFragment webFragment;

    /**
     * The error dialog and the no-connection dialog share this slot. The error dialog is made only
     * when the slot is null. A no-connection dialog is made when the slot is null or the held
     * dialog is not showing.
     */
    public AlertDialog alertDialog;
    private PrintersManager printerManager = PrintersManager.getInstance();
    private NfcHelper nfcHelper;
    private WebBrowserActivityViewModel viewModel;

    private void initViewModel(final Bundle savedInstanceState) {
        // The factory builds a WebBrowserActivityViewModel, and the provider is asked for the
        // same class.
        viewModel = ViewModelProviders.of(this, WebBrowserActivityViewModel.factory(savedInstanceState))
                .get(WebBrowserActivityViewModel.class);

        // LiveData hands its last value to a new observer, for example after recreation. Clearing
        // the value before launching stops a stored intent from starting twice.
        viewModel.getIntentData().observe(this, new Observer<Intent>() {
            @Override
            public void onChanged(@Nullable Intent pIntent) {
                if(pIntent != null) {
                    viewModel.clearIntent();
                    ActivityLauncher.start(WebBrowserActivity.this, pIntent);
                }
            }
        });
    }

    /**
     * Handles printer related events.
     */
    private void handlePrinterEvent(PrinterEvent event) {
        switch (event.type) {
            case PRINTER_CHANGED:
                Logger.info(TAG, "update new printer is " + printerManager.getCurrentPrinter());
                break;
            case PRINTER_STATUS_CHANGED:
                // A status event's payload is cast to PrinterStatus, so any other payload type
                // would throw here.
                PrinterStatus status = (PrinterStatus)event.payload;
                Logger.info(TAG, "update printer status is " + status);
                break;
            case PRINTER_SEARCH:
                Logger.info(TAG, "update searching for printer");
                break;
            default:
                Logger.info(TAG, "update received unknown message");
                break;
        }
    }

    private void showErrorDialog(Throwable exception){
        // The dismiss listener empties the slot, so the next error can show a fresh dialog.
        if(alertDialog == null) {
            alertDialog = DialogUtils.createDismissibleDialog(this, R.string.cSelectedContent,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog = null;
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Sends the downloaded files to the print flow.
     */
    private void printDownloadedFiles(ArrayList<Uri> tlFiles) {
        webFragment.dismissProgressDialog();

        // Copying the launching intent keeps its extras on the print request. The file list,
        // action and type are then set, and clearing the component lets the system resolve it by
        // action and type.
        Intent printService = new Intent(this.getIntent());

        printService.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", tlFiles);

        // Back up the url
        getIntent().putExtra(URI_KEY, webFragment.getSavedUrl());

        String strMimeType = FileType.EPRINT_WEB_PORTRAIT.toString();
        printService.setAction("org.ralvino.intent.action.PRINT");
        printService.setType(strMimeType);
        printService.setComponent(null);
        ActivityLauncher.start(this, printService);
    }

    // Avoids showing multiple error dialogs of the same kind.
    public void showNoConnectionDialog() {
        // A held dialog that is no longer showing gets replaced. The analytics page event is sent
        // only when a new dialog is created.
        if(alertDialog == null || !alertDialog.isShowing()) {
            // Analytics
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION));
            alertDialog = DialogUtils.createMessageDialog(this, R.string.cNoInternetConnectionCheckSettings);
        }
    }

    @Override
    public void handleIntent(Intent pIntent) {
        // This only stores the intent; the observer set up in initViewModel starts it.
        viewModel.setIntentData(pIntent);
    }

    /**
     * Handles connectivity and printer related events.
     */
    @Override
    public void update(EprintObservable observable, Object data) {
        // Handle connectivity events.
        if (observable instanceof  ConnectivityMonitor) {
            ConnectivityMonitor.ConnectionUpdate connUpdate = (ConnectivityMonitor.ConnectionUpdate) data;

            // Only Wi-Fi changes react here. The startup check in onCreate accepts either Wi-Fi or
            // mobile data.
            if(connUpdate.connectionType != ConnectivityMonitor.ConnectionType.Wifi) {
                return;
            }

            Logger.info(TAG, "update connectivity is "+ connUpdate.connected);

            if(!connUpdate.connected) {
                showNoConnectionDialog();
            }
        }

        // Handle printer related events.
        if(data != null && data instanceof PrinterEvent) {
            PrinterEvent msgEvent = (PrinterEvent)data;
            handlePrinterEvent(msgEvent);
        }
    }

    @Override
    public void handleUris(final ArrayList<Uri> aUris) {

        // The pending intent is cleared first, so the observer has nothing to relaunch when the
        // activity comes back after printing.
        viewModel.clearIntent();

        printDownloadedFiles(aUris);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCancel() {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the diagnostics and usage screen
        if(requestCode == DiagnosticsAndUsageActivity.REQUEST_CODE) {
            // Reloads the URI kept under URI_KEY on this activity's intent, from launch or from
            // the backup made in printDownloadedFiles.
            Uri uri = getIntent().getParcelableExtra(URI_KEY);
            webFragment.loadUri(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The diagnostics screen starts for a result before the browser is built; its return is
        // handled in onActivityResult.
        if (WelcomeActivity.shouldShowDiagnosticsAndUsage()) {
            Intent swipe = new Intent();
            swipe.setClass(this, DiagnosticsAndUsageActivity.class);
            ActivityLauncher.startForResult(this, swipe, DiagnosticsAndUsageActivity.REQUEST_CODE);
        }

        nfcHelper = new NfcHelper(this);

        DialogUtils.initialize(this);

        setContentView(R.layout.web_activity);

        // The fragment is declared in the layout, so it exists only after setContentView. Every
        // later use of webFragment depends on this lookup.
        webFragment = (WebBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.web_fragment);

        // Register for change in current printer object, printer status.
        printerManager.addObserver(this);

        // Forward the URI to the fragment
        webFragment.getArguments().putParcelable(URI_KEY, getIntent().getParcelableExtra(URI_KEY));

        // Register for connectivity monitor events.
        ConnectivityMonitor.getInstance().addObserver(this);

        // At startup, either Wi-Fi or mobile data counts as connected.
        if( !WifiUtils.isConnectedToWifi( EprintApplication.getAppContext() ) &&
                !NetworkConnectivity.isMobileConnected(EprintApplication.getAppContext())) {
            showNoConnectionDialog();
        }

        initViewModel(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Removes the observers added in onCreate, so the singleton managers stop calling back
        // into this activity.
        printerManager.deleteObserver(this);
        ConnectivityMonitor.getInstance().deleteObserver(this);

        nfcHelper.nfcOnDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment hides its history list, the key is reported as unhandled and super is
        // skipped. Otherwise the default handling decides.
        return (!webFragment.hideHistoryIfShown()) && super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger.info(TAG, "::onNewIntent:");

        // An NFC intent is parsed only when no NFC task is running, and a parsed result here only
        // shows a toast.
        if( !NfcHelper.isNfcPerformingTask() ) {
            Object nfcUri = nfcHelper.parseNfcIntent(newIntent);
            if(nfcUri != null) {
                Toast.makeText(this, R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
            }
        }

        Bundle extras = newIntent.getExtras();
        // A new intent with URI_KEY loads that URI into the existing fragment.
        if (extras != null && extras.containsKey(WebBrowserActivity.URI_KEY)) {
            Uri incomingUri = newIntent.getExtras().getParcelable(WebBrowserActivity.URI_KEY);
            webFragment.loadUri(incomingUri);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcHelper.nfcOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        nfcHelper.nfcOnResume();
    }
}
