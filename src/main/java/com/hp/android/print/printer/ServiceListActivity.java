/*
 * Shows the PPL service printers as a list and switches among four exclusive views (progress bar,
 * empty message, not-activated prompt and list) according to a PrinterListState. Printer events
 * from the base class replace the adapter's contents. onResume compares the account state with
 * wasActivated: it starts a discovery right after the user signs in, and shows the activation
 * prompt when the user is signed out. Analytics intents are started as services for the empty
 * list, the first not-activated display, location errors and each refresh. showState and
 * getCurrentState are both synchronized on the activity, so currentState is read and written under
 * one lock.
 */
package com.hp.android.print.printer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.printer.manager.CombinedPrinterList;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.InternetController;

public class ServiceListActivity extends PrintersTabBaseActivity {
    private static final String TAG = ServiceListActivity.class.getName();
    private ListView listView;
    private ProgressBar progressBar;
    private View emptyListView;
    private View notActivatedView;
    private Button activateButton;
    private ServicePrinterAdapter adapter;
    /**
     * Authentication result from the last onCreate or onResume. A change from false to true in
     * onResume is what triggers a new discovery.
     */
    private boolean wasActivated;
    /**
     * Limits the activate analytics event to one send per initView. It is reset to false there and
     * set to true after the first NOT_ACTIVATED display.
     */
    private boolean trackingSent;
    /**
     * May be absent from the layout, so every use checks it for null before toggling it with the
     * authentication state.
     */
    private View horizontalBar;

    @Override
    protected void initView() {
        setContentView(R.layout.service_list);
        // Resetting here lets a rebuilt view send the activation event again.
        trackingSent = false;

        listView = (ListView) findViewById(R.id.serviceList);
        listView.setOnItemClickListener(itemClickListener);
        progressBar = (ProgressBar) findViewById(R.id.serviceTabProgress);
        emptyListView = findViewById(R.id.serviceEmptyList);
        notActivatedView = findViewById(R.id.serviceListNotActivated);
        activateButton = (Button) findViewById(R.id.serviceListActivateButton);
        activateButton.setOnClickListener(activateClickListener);

        adapter = new ServicePrinterAdapter(this);
        listView.setAdapter(adapter);
        horizontalBar = findViewById(R.id.service_list_horizontal_bar);
        // The bar is visible only for an authenticated user and is gone otherwise.
        if (horizontalBar != null) {
            horizontalBar.setVisibility(isAuthenticated() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected synchronized void showState(PrinterListState state) {
        // Recording the state under the same lock as getCurrentState keeps the two in step.
        currentState = state;
        // Start by hiding all 4 views
        progressBar.setVisibility(View.GONE);
        emptyListView.setVisibility(View.GONE);
        notActivatedView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        // Only EMPTY_LIST sets a page intent; every other state ends at the log line below.
        Intent intent= null;

        // Show the appropriate view according to the state
        switch (state) {
            case PROGRESS_BAR:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case EMPTY_LIST:
                emptyListView.setVisibility(View.VISIBLE);
                intent= AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_EMPTY);
                break;
            case NOT_ACTIVATED:
                notActivatedView.setVisibility(View.VISIBLE);
                // Even if NOT_ACTIVATED is shown on every resume while the user is signed out, the
                // event goes out at most once.
                if (!trackingSent) {
                    Intent googleAnalyticsIntent = AnalyticsIntents.eventIntent("Printers", "Service", "Activate");
                    EprintApplication.getAppContext().startService(googleAnalyticsIntent);
                    trackingSent = true;
                }
                break;
            // DISCOVERY_FINISHED and LIST both show the list view; the end of a discovery does not
            // by itself switch to the empty view here.
            case DISCOVERY_FINISHED:
            case LIST:
                listView.setVisibility(View.VISIBLE);
                break;
        }

        if (intent!=null) {
            startService(intent);
        } else {
            Logger.info(TAG, "Tracking nothing");
        }
    }

    @Override
    protected void onPrinterEvent(PrinterEvent e) {
        // The payload must be a CombinedPrinterList, or the cast throws ClassCastException.
        CombinedPrinterList printers = (CombinedPrinterList) e.payload;

        // The adapter takes the sorted list, then notifyDataSetChanged redraws the rows from it.
        adapter.setPrinters(printers.getSortedPrinters());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected PrintCategory[] getPrintPaths() {
        // Restricts this tab to the PPL print category.
        return new PrintCategory[] { PrintCategory.PPL };
    }

    @Override
    protected synchronized PrinterListState getCurrentState() {
        return currentState;
    }

    private final View.OnClickListener activateClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account creation is started against the parent activity, the group that hosts
                // this screen as a child.
                EprintAccounts.addAccount(getParent());
            }
        };

    @Override
    protected void onRefresh() {
        // Logs the page with the adapter's current row count as its value; for example, 5 listed
        // printers send a count of 5.
        Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_NUMBER.getUrl(), adapter.getCount());
        startService(intent);
        Logger.info(TAG, "logged page");
        Logger.info(TAG, "\n\t" + intent);
    }

    @Override
    protected void onBleUpdate() {
        // The printer list is unchanged; the rows are only redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a discovery is already running when the activity is created, the progress bar shows
        // at once instead of waiting for the next event.
        if (DiscoveryManager.getInstance().isDiscoveryRunning()) {
            showState(PrinterListState.PROGRESS_BAR);
        }
        wasActivated = isAuthenticated();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isAuthenticated()) {
            // Only a change from signed out to signed in restarts discovery; an already
            // authenticated user keeps the current list. For example, onCreate with no account
            // sets wasActivated to false, and after sign-in the next onResume shows the progress
            // bar and starts discovery.
            if(!wasActivated) {
                showState(PrinterListState.PROGRESS_BAR);
                DiscoveryManager.getInstance().startPrinterDiscovery();
            }
            wasActivated = true;
            if (horizontalBar != null) {
                horizontalBar.setVisibility(isAuthenticated() ? View.VISIBLE : View.GONE);
            }
            // With no internet, showEmptyState is called. The location check runs only when there
            // is a connection.
            if (!InternetController.getInstance().hasInternet()) {
                showEmptyState();
            } else if (LocationUtils.isLocationDisabled()) {
                showState(PrinterListState.EMPTY_LIST);
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_LOCATION_ERROR));
                DialogUtils.showToast(this, getString(R.string.cCurrentLocation), Toast.LENGTH_LONG);
            }
        }  else {
            // Clearing the flag makes the next authenticated resume start a fresh discovery.
            wasActivated = false;
            showState(PrinterListState.NOT_ACTIVATED);
        }
    }

}
