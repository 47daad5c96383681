/*
 * Base screen for finding print services by keyword. The trimmed search text goes to
 * PplDiscoveryService, whose broadcast of found services reaches DiscoveryReceiver; the receiver
 * turns each service into a CombinedPrinter and fills the list. Tapping an item makes it the
 * current printer, merges its bundle into the launch intent and returns that intent with
 * RESULT_OK. The receiver is registered in onCreate and unregistered in onDestroy, so results
 * still arrive while the screen is paused. The last result list survives recreation through the
 * saved state.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.ppl.data.service.Service;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class SearchServiceActivity extends Activity {

    private static final String SERVICES_KEY = "services";

    protected ListView servicesList;

    private ServicePrinterAdapter adapter;

    /**
     * Last result list taken from the adapter, or restored from the saved state. Item clicks index
     * into it by list position.
     */
    private ArrayList<CombinedPrinter> printers;

    private Intent launchIntent;

    private EditText keywordsInput;

    private TextView noServiceLabel;

    private ProgressBar progressBar;

    private final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver();

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A view running an AlphaAnimation is not selected; only the list's animation is
            // cleared.
            if (view.getAnimation() == null || !(view.getAnimation() instanceof AlphaAnimation)) {
                // putExtras merges the printer bundle into the existing launch extras, and that
                // same intent becomes the result data.
                launchIntent.putExtras(printers.get(position).getBundle());
                PrintersManager.getInstance().setCurrentPrinter(printers.get(position));
                setResult(RESULT_OK, launchIntent);
                finish();
            }
            parent.clearAnimation();
        }

    };

    /**
     * Protected so subclasses can attach it to a search control in their layout.
     */
    protected final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startSearch();
        }
    };

    /**
     * On key-down, Enter or D-pad centre starts the search and consumes the event. The key-up and
     * all other keys are passed on.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        startSearch();
                        result = true;
                        break;
                }
            }
            return result;
        }
    };

    private void bindViews() {
        keywordsInput = (EditText) findViewById(R.id.search_service_txt_keywords);
        keywordsInput.setOnKeyListener(keyListener);
        adapter = new ServicePrinterAdapter(this);
        servicesList = (ListView) findViewById(R.id.search_service_lst_services);
        servicesList.setAdapter(adapter);
        servicesList.setOnItemClickListener(itemClickListener);
        noServiceLabel = (TextView) findViewById(R.id.search_service_lbl_no_service_found);
        progressBar = (ProgressBar) findViewById(R.id.search_service_pgb_search);
    }

    /**
     * Stays registered from onCreate until onDestroy.
     */
    private void registerDiscoveryReceiver() {
        registerReceiver(discoveryReceiver, new IntentFilter(PplDiscoveryService.ACTION_SERVICE_BY_KEYWORDS_FOUND));
    }

    /**
     * Input that is empty after trimming only hides the keyboard. When offline, it logs the
     * no-internet analytics page and shows a toast. Otherwise it shows the spinner, hides the list
     * and the empty label until the broadcast arrives, logs the search term, and starts the
     * service with the keywords.
     */
    private void startSearch() {
        DialogUtils.hideKeyboard(this, keywordsInput.getApplicationWindowToken());
        if (getSearchKeywords().length() != 0) {
            if (!NetworkConnectivity.isOnline(this)) {
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION));
                DialogUtils.showToast(this, getString(R.string.cNoInternetConnectionCheckSettings));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                servicesList.setVisibility(View.GONE);
                noServiceLabel.setVisibility(View.GONE);
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_SEARCH_TERM
                        .getUrl(), getSearchKeywords()));
                Intent intent = new Intent(this, PplDiscoveryService.class);
                intent.setAction(PplDiscoveryService.ACTION_FIND_SERVICE_BY_KEYWORDS);
                intent.putExtra(PplDiscoveryService.EXTRA_SERVICE_SEARCH_KEYWORDS, getSearchKeywords());
                startService(intent);
            }
        }
    }

    /**
     * Trims surrounding spaces, so "  cafe " is sent as "cafe" and all-space input counts as
     * empty.
     */
    private String getSearchKeywords() {
        return keywordsInput.getText().toString().trim();
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_service);

        launchIntent = getIntent();

        bindViews();
        registerDiscoveryReceiver();

        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_SERVICE_SEARCH));
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(discoveryReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the results only when they were saved; a null entry leaves the adapter empty.
        printers = (ArrayList<CombinedPrinter>) savedInstanceState.getSerializable(SERVICES_KEY);
        if (printers != null) {
            adapter.setPrinters(printers);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current results, which are null if no search has filled them yet.
        outState.putSerializable(SERVICES_KEY, printers);
        super.onSaveInstanceState(outState);
    }

    private final class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The found services arrive under EXTRA_SERVICE_LIST.
            List<Service> services = (List<Service>) intent.getSerializableExtra(PplDiscoveryService.EXTRA_SERVICE_LIST);
            progressBar.setVisibility(View.GONE);
            // Old results are cleared first. On an empty result only the label is shown, and the
            // list stays hidden because startSearch hid it.
            adapter.clear();
            if (!services.isEmpty()) {
                noServiceLabel.setVisibility(View.GONE);
                servicesList.setVisibility(View.VISIBLE);
                for (Service service : services) {
                    CombinedPrinter printer = new CombinedPrinter(service);
                    adapter.add(printer);
                }
                adapter.notifyDataSetChanged();
                // Kept so item clicks and onSaveInstanceState use the same list the adapter shows.
                printers = adapter.getPrinters();
            } else {
                noServiceLabel.setVisibility(View.VISIBLE);
            }
        }
    };

}
