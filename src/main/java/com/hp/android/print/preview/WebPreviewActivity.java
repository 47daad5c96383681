/*
 * Shows a web or email-body preview. onCreate reads the IsEmailBody extra, then loadFragment picks
 * a WebPreviewFragment or an email fragment from EmailPreviewFragmentFactory for the intent's data
 * URIs and puts it in the fragment container.
 */
package com.hp.android.print.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.print.R;
import com.hp.android.print.email.EmailPreviewFragmentFactory;
import com.hp.eprint.utils.ActivityLifecycleTracker;

import java.util.ArrayList;

public class WebPreviewActivity extends BasePreviewActivity {
    public static final String EXTRA_IS_EMAIL_BODY = "IsEmailBody";

    public boolean isEmailBody = false;

    private void loadFragment() {
        Intent intent = getIntent();
        // May be null if the extra is missing; it is passed on to the fragment unchanged.
        ArrayList<Uri> dataUris = intent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (!isEmailBody) {
            previewFragment = WebPreviewFragment.newInstance(dataUris);
        } else {
            previewFragment = EmailPreviewFragmentFactory.create(dataUris);
        }

        ft.replace(R.id.fragment, previewFragment);
        ft.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleTracker.onActivityCreate(this);

        // Must be read before loadFragment, which branches on it. loadFragment runs on every
        // create, including recreation, and its replace swaps out any restored fragment.
        isEmailBody = getIntent().getBooleanExtra(EXTRA_IS_EMAIL_BODY, false);
        loadFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleTracker.onActivityDestroy(this);
    }
}
