/*
 * Hosts the preview for a list of page URIs taken from the launching intent. It chooses between
 * the web preview and the email preview fragment using the IsEmailBody extra. onCreate reads that
 * flag before building the fragment, because showPreviewFragment branches on it. The chosen
 * fragment replaces the content of the R.id.fragment container.
 */
package com.hp.android.print.preview.web;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.print.R;
import com.hp.android.print.email.EmailPreviewFragment;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.eprint.utils.ActivityTracker;

import java.util.ArrayList;

public class WebPreviewActivity extends BasePreviewActivity {

    public static final String EXTRA_IS_EMAIL_BODY = "IsEmailBody";

    private void showPreviewFragment(){
        // Both fragment factories receive this list as is. WebPreviewFragment.newInstance loops
        // over it, so the extra must be present.
        ArrayList<Uri> imageUriList = getIntent().getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        System.gc();

        if (!isEmailBody) {
            fragment = WebPreviewFragment.newInstance(imageUriList);
        } else {
            fragment = EmailPreviewFragment.newInstance2(imageUriList);
        }

        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Defaults to false and is set from the intent in onCreate before the fragment is chosen.
     */
    public boolean isEmailBody=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityTracker.onCreate(this);
        isEmailBody = getIntent().getBooleanExtra(EXTRA_IS_EMAIL_BODY, false);
        showPreviewFragment();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.onDestroy(this);
    }
}
