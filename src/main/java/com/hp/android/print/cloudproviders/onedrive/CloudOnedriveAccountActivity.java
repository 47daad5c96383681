/*
 * Account screen for OneDrive. It gives the base activity the title resource shown here and, on
 * each call, a new OneDriveAuthProvider that builds the login URL and exchanges the code from the
 * redirect.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.support.annotation.NonNull;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.BaseCloudAccountActivity;
import com.hp.android.print.cloudproviders.CloudUrlBuilder;

/**
 * Signs a OneDrive account in through its login page.
 */
public class CloudOnedriveAccountActivity extends BaseCloudAccountActivity {

    @Override
    protected int getTitleResource() {
        return R.string.cOneDrive;
    }

    @NonNull
    @Override
    public CloudUrlBuilder getLoginConfig() {
        return new OneDriveAuthProvider();
    }
}
