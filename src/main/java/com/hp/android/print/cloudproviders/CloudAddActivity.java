/*
 * Lists the login-capable providers that CloudManager has no account for yet, optionally
 * restricted by a provider list passed in EXTRA_FILTERED_SOURCES. Tapping one while online opens
 * that provider's account activity for result, with a copy of the launch intent carrying the
 * caller's extras. On RESULT_OK it shows a toast, hands the returned data back as its own result,
 * and finishes. The list is rebuilt in onResume, so a provider linked in the meantime no longer
 * appears.
 */
package com.hp.android.print.cloudproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.utils.InternetController;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.CustomDimension;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the available cloud providers and allows the user to choose one.
 * Selecting a provider launches its account activity to log in with this
 * provider's account.
 */
public class CloudAddActivity extends FragmentActivity {

    /**
     * Read from the account activity's result data, which must hold a CloudProviderType for the
     * success toast to look up its title.
     */
    public static final String EXTRA_CLOUD_PROVIDER = "CLOUD_ADD_PROVIDER";

    /**
     * Filter for the list of sources.
     */
    public static final String EXTRA_FILTERED_SOURCES = "FILTERED_CLOUD_SOURCE";
    public static final int REQUEST_CODE_ADD_ACCOUNT = 333;
    /**
     * Request code CloudListActivity uses when launching this activity.
     */
    public static final int REQUEST_CODE_ADD_CLOUD = 3;
    /**
     * Kept so the caller's extras travel on to the account activity.
     */
    private Intent launchIntent;
    private ListView providerList;
    /**
     * Null means no filter, so every login provider without an account is shown.
     */
    private List<CloudProviderType> filteredProviders;
    private NfcHelper nfcHelper;

    /**
     * A provider is shown when it is a login provider, CloudManager has no account for it, and the
     * filter allows it. For example, login providers A, B and C, with A already linked and filter
     * [A, B], give [B].
     */
    private List<CloudProviderType> getAvailableProviders() {
        List<CloudProviderType> providers = new ArrayList<>();
        CloudManager manager = CloudManager.getInstance();
        for (CloudProviderType provider : CloudProviderType.getLoginProviders(this)) {
            if (manager.getProvider(provider) == null && isProviderAllowed(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private boolean isProviderAllowed(CloudProviderType provider) {
        return filteredProviders == null || filteredProviders.contains(provider);
    }

    private void setupViews() {

        TextView doneButton = (TextView) this.findViewById(R.id.txt_btn_done);
        TextView titleTv = (TextView) this.findViewById(R.id.txt_app_title);
        providerList = (ListView) this.findViewById(R.id.cloud_service_list);

        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connectivity is checked at tap time, not when the list is built.
                if (InternetController.getInstance().hasInternet()) {
                    CloudProviderType provider = ((CloudProviderType) providerList.getAdapter().getItem(position));
                    // Copying launchIntent keeps its action and extras; setClass only retargets it
                    // at the provider's account activity.
                    Intent launchAccount = new Intent(launchIntent);
                    launchAccount.setClass(CloudAddActivity.this, provider.accountActivity);
                    ActivityLauncher.launchForResult(CloudAddActivity.this, launchAccount, REQUEST_CODE_ADD_ACCOUNT);
                } else {
                    DialogUtils.showErrorDialog(CloudAddActivity.this, R.string.cNoInternetConnectionCheckSettings);
                }
            }
        });


        View.OnClickListener doneListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        if (doneButton != null) {
            doneButton.setOnClickListener(doneListener);
        }
        if (titleTv != null) {
            titleTv.setOnClickListener(doneListener);
        }
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(baseContext));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful account result ends this screen. Any other result leaves the user on
        // the list.
        if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == Activity.RESULT_OK) {
            CloudProviderType providerType = (CloudProviderType) data.getSerializableExtra(EXTRA_CLOUD_PROVIDER);
            // The string resource is a format string filled with the provider's title.
            Toast.makeText(this, String.format(getString(R.string.cEmailAddedSuccesfully), getString(providerType.titleRes)), Toast.LENGTH_SHORT).show();
            // The data is forwarded unchanged, so the caller reads EXTRA_CLOUD_PROVIDER from it
            // too.
            this.setResult(Activity.RESULT_OK, data);
            finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_add_activity);
        launchIntent = getIntent();
        nfcHelper = new NfcHelper(this);
        setupViews();
        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_CLOUD_ADD));
        startService(AnalyticsIntents.dimensionsIntent(CustomDimension.SOURCE, AnalyticsIntents.AnalyticsSource.CLOUD.toString()));
        // Read after setupViews but before onResume first builds the list, so the filter applies
        // to the first display.
        filteredProviders = (List<CloudProviderType>) getIntent().getSerializableExtra(EXTRA_FILTERED_SOURCES);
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
        // A fresh adapter on each resume picks up accounts added or removed while this screen was
        // hidden.
        providerList.setAdapter(new CloudServiceAdapter(this, getAvailableProviders()));
    }

}
