/*
 * Lists the linked cloud accounts through CloudListFragment and routes the user onward. Choosing
 * an account opens CloudContentListActivity, the add button opens CloudAddActivity, and an
 * unlinked account leads to a relink prompt. selectionIntent starts as a copy of the launch intent
 * and is kept across recreation in saved state. It carries the caller's extras, plus the chosen
 * account, into every activity launched from here. Selections are recorded with
 * PendingActionsManager, and onResume rebuilds the list and disables adding once the login
 * provider count equals the linked account count.
 */
package com.hp.android.print.cloudproviders;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.homescreen.recent.cloud.RecentCloudFragment;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;

import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CloudListActivity extends FragmentActivity implements CloudListFragment.CloudListListener {

    public static final int REQUEST_CODE_CONTENT_LIST = 768;
    public static final int REQUEST_CODE_RELINK = 457;
    private static final String SELECTION_INTENT_KEY = "CloudListActivity.SelectionIntent";
    /**
     * Accumulates EXTRA_CLOUD_ACCOUNT and PROVIDER_ADDED_KEY over the screen's life, and is saved
     * in onSaveInstanceState.
     */
    private Intent selectionIntent;
    private NfcHelper nfcHelper;
    private ImageView addButton;

    private void setupListeners() {

        TextView titleTv = (TextView) this.findViewById(R.id.txt_app_title);
        addButton = (ImageButton) this.findViewById(R.id.iv_add);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Copying selectionIntent forwards the caller's extras, and any previously chosen
                // account, to the add screen.
                Intent addCloudIntent = new Intent(selectionIntent);
                addCloudIntent.setComponent(new ComponentName(CloudListActivity.this, CloudAddActivity.class));
                ActivityLauncher.launchForResult(CloudListActivity.this, addCloudIntent, CloudAddActivity.REQUEST_CODE_ADD_CLOUD);
            }
        });

        titleTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onAccountSelected(CloudAccount acc) {
        // Providers listed in RecentCloudFragment.SOURCES are recorded as CLOUD, and every other
        // provider as CLOUD_SOCIAL.
        JobCategory category = Arrays.asList(RecentCloudFragment.SOURCES).contains(acc.provider) ? JobCategory.CLOUD : JobCategory.CLOUD_SOCIAL;
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE, category.name()));

        // The account goes on selectionIntent itself, not only on the copy, because the relink
        // dialog later reads it back from there.
        selectionIntent.putExtra(CloudContentListActivity.EXTRA_CLOUD_ACCOUNT, acc);
        Intent cloudContentListIntent = new Intent(selectionIntent);
        cloudContentListIntent.setClass(this, CloudContentListActivity.class);
        ActivityLauncher.launchForResult(this, cloudContentListIntent, REQUEST_CODE_CONTENT_LIST);
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(baseContext));
    }

    @Override
    public void onAccountRemoved(CloudAccount acc) {
        // After a removal at least one provider is free again, so adding is re-enabled.
        addButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The content list ended with an unlinked account, so the user is asked whether to relink
        // it.
        if (requestCode == REQUEST_CODE_CONTENT_LIST && resultCode == CloudContentListActivity.RESULT_CODE_DONE) {
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The account read here is the one most recently selected in
                    // onAccountSelected.
                    CloudAccount acc = (CloudAccount) selectionIntent.getSerializableExtra(CloudContentListActivity.EXTRA_CLOUD_ACCOUNT);

                    if (acc != null && acc.provider != null) {
                        Intent launchAccount = new Intent(selectionIntent);
                        launchAccount.setClass(CloudListActivity.this, acc.provider.accountActivity);
                        ActivityLauncher.launchForResult(CloudListActivity.this, launchAccount, REQUEST_CODE_RELINK);
                    }
                }
            };
            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            DialogUtils.showTwoButtonDialog(this, R.string.account_unlinked_title, R.string.account_unlinked_msg, R.string.cOK, R.string.cCancel, ok, cancel).show();
        } else if (requestCode == REQUEST_CODE_RELINK && resultCode == Activity.RESULT_OK) {
            // After a successful relink, the provider is stored under PROVIDER_ADDED_KEY and the
            // list fragment is rebuilt.
            CloudProviderType provider = (CloudProviderType) data.getSerializableExtra(CloudAddActivity.EXTRA_CLOUD_PROVIDER);
            selectionIntent.putExtra(CloudListFragment.PROVIDER_ADDED_KEY, provider);
            showCloudFragment();
        } else if (resultCode == Activity.RESULT_OK && requestCode == CloudAddActivity.REQUEST_CODE_ADD_CLOUD) {
            // After a successful add, the new account is fetched from CloudManager by provider
            // type and opened just like a normal selection, so adding leads straight into
            // browsing.
            CloudProviderType providerType = (CloudProviderType) data.getSerializableExtra(CloudAddActivity.EXTRA_CLOUD_PROVIDER);
            onAccountSelected(CloudManager.getInstance().getProvider(providerType));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_list_activity);

        DialogUtils.initialize(this);
        if (savedInstanceState != null) {
            // Restores the intent carrying earlier choices. On a fresh start it stays null and the
            // launch intent is copied.
            selectionIntent = savedInstanceState.getParcelable(SELECTION_INTENT_KEY);
        }
        if (selectionIntent == null) {
            selectionIntent = new Intent(getIntent());
        }
        nfcHelper = new NfcHelper(this);
        setupListeners();
        // Recorded on every onCreate, including recreation.
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_PRINT_SOURCE, JobCategory.CLOUD.name()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!NfcHelper.isNfcPerformingTask() && nfcHelper.parseNfcIntent(intent) != null) {
            Toast.makeText(this, R.string.cNFCSelectContent, Toast.LENGTH_LONG).show();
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
        showCloudFragment();
        // The add button is disabled when the two counts match. For example, 4 login providers and
        // 4 linked accounts disable it, and 4 and 3 enable it.
        if (CloudProviderType.getLoginProviders(this).length == CloudManager.getInstance().getAllProviders().size()) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the chosen account and added provider survive recreation.
        if (selectionIntent != null) {
            outState.putParcelable(SELECTION_INTENT_KEY, selectionIntent);
        }
    }

    private void showCloudFragment() {
        // Always false here, so newInstance always receives false.
        boolean showAddedProvider = false;

        CloudListFragment fragment = CloudListFragment.newInstance(showAddedProvider);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        // This method also runs from onActivityResult. commitAllowingStateLoss avoids the
        // IllegalStateException a plain commit throws once state has been saved.
        transaction.commitAllowingStateLoss();
    }

}
