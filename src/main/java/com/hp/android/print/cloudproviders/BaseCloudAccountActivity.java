/*
 * Hosts a cloud provider's sign-in screen. onCreate inflates the cloud_account layout, wires the
 * header views and adds a CloudOAuthFragment to fragment_content, unless a fragment of that type
 * is already there, as after recreation. Subclasses supply the title string and the
 * CloudUrlBuilder that the fragment reads through the OAuthConfigProvider interface. Tapping done
 * or the title reports RESULT_CANCELED and closes the screen.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity for displaying the signin/signup forms for different cloud
 * service providers.
 */
public abstract class BaseCloudAccountActivity extends FragmentActivity implements CloudOAuthFragment.OAuthConfigProvider {

    /**
     * Created in onCreate and used in onResume, so onResume relies on onCreate having run first.
     */
    private NfcHelper nfcHelper;

    /**
     * Each header view is optional in the layout, and a failed lookup is skipped rather than
     * dereferenced. Done and title share one listener, so tapping either returns RESULT_CANCELED
     * to the caller.
     */
    private void setupViews() {

        TextView doneButton = (TextView) this.findViewById(R.id.txt_btn_done);
        TextView titleTv = (TextView) this.findViewById(R.id.txt_app_title);
        TextView settingsTitleTv = (TextView) this.findViewById(R.id.settings_lbl_settings);

        View.OnClickListener doneListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        if (doneButton != null) {
            doneButton.setOnClickListener(doneListener);
        }

        if (titleTv != null) {
            // The same subclass string resource is used for both the app title and the settings
            // title.
            titleTv.setText(getTitleResource());
            titleTv.setOnClickListener(doneListener);
        }

        if (settingsTitleTv != null) {
            settingsTitleTv.setText(getTitleResource());
        }
    }

    /**
     * @return provider-specific configuration for the web authentication
     */
    @Override
    @NonNull
    public abstract CloudUrlBuilder getLoginConfig();

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Wraps the base context with the Calligraphy wrapper so views inflated by this activity
        // get that library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(baseContext));
    }

    protected abstract int getTitleResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_account);
        setupViews();
        nfcHelper = new NfcHelper(this);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored from savedInstanceState is found here. Skipping the add below then
        // avoids stacking a second OAuth fragment in the same container. A fragment of another
        // type makes the cast throw, leaving oauth null, so a new one is added.
        CloudOAuthFragment oauth = null;
        try {
            oauth = (CloudOAuthFragment) fm.findFragmentById(R.id.fragment_content);
        } catch (Exception e) {
            // ignored: a new fragment is added below
        }
        if (oauth == null) {
            CloudOAuthFragment fragment = new CloudOAuthFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_content, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcHelper.nfcOnResume();
    }

}
