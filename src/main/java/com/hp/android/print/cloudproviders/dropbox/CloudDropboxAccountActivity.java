/*
 * Dropbox account screen: it fills in the base account activity's hooks with the Dropbox title
 * string and a fresh DropboxAuthenticator, which builds and handles the login flow.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.support.annotation.NonNull;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.BaseCloudAccountActivity;
import com.hp.android.print.cloudproviders.CloudUrlBuilder;

public class CloudDropboxAccountActivity extends BaseCloudAccountActivity {

    public static final String ACCOUNT_ID = "YOUR_DROPBOX_APP_KEY";

    @Override
    protected int getTitleResource() {
        return R.string.cDropbox;
    }

    @NonNull
    @Override
    public CloudUrlBuilder getLoginConfig() {
        return new DropboxAuthenticator();
    }
}
