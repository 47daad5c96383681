/*
 * Shows one email's details by hosting an EmailDetailsFragment in R.id.container under a title bar
 * whose arrow and title text both act as Back. The email path and subject are read from the
 * launching intent through EmailStorage. The fragment reports results through the
 * AttachmentListener callbacks, and each one is turned into a print intent. A single ready
 * attachment goes to this app's own package, while rendered body pages are forwarded on the
 * launching intent with an email-body flag. NFC handling is delegated to NfcHelper, which follows
 * the activity's pause and resume.
 */
package com.hp.android.print.email;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.email.callbacks.AttachmentListener;
import com.hp.android.print.email.gmail.EmailStorage;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EmailDetailsActivity extends FragmentActivity implements AttachmentListener {
    private static final String TAG = EmailDetailsActivity.class.getName();

    EmailDetailsFragment fragment;

    NfcHelper nfcManager;

    private TextView titleView;
    private String emailId;
    private String emailTitle;

    /**
     * One listener is shared by the arrow icon and the title text, so tapping either one behaves
     * like the system Back key.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * This uses findViewById, so it must run after setContentView in onCreate or the lookups
     * return null.
     */
    private void initViews() {
        ImageView upButton = (ImageView) findViewById(R.id.ic_arrow);
        titleView = (TextView) findViewById(R.id.txt_email_title);
        upButton.setOnClickListener(backClickListener);
        titleView.setOnClickListener(backClickListener);
    }

    private void showTitle() {
        titleView.setText(emailTitle);
    }

    @Override
    public void onAttachmentReady(Uri data, FileType type) {
        // The print action's data extra holds a list of URIs, so the single attachment is wrapped
        // in a one-element list.
        ArrayList<Uri> dataArray = new ArrayList<>();
        dataArray.add(data);
        Intent printIntent = new Intent();
        // Limiting the intent to this app's package keeps the print action from resolving to
        // another app that declares the same action.
        printIntent.setPackage(getPackageName());
        printIntent.setAction("org.ralvino.intent.action.PRINT");
        printIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", dataArray);
        printIntent.setType(type.getMimeType());
        ActivityLauncher.startPrint(this, printIntent);
    }

    @Override
    public void onPagesReady(ArrayList<Uri> dataArray) {
        // Copying the launching intent keeps all of its extras, including AUTO_RENDER_BODY, in the
        // forwarded print request.
        Intent printIntent = new Intent(this.getIntent());
        printIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", dataArray);

        // The MIME type is the string form of the portrait web-page FileType constant, not the
        // attachment-style getMimeType used above.
        String mimeType = FileType.EPRINT_WEB_PORTRAIT.toString();

        printIntent.setAction("org.ralvino.intent.action.PRINT");
        printIntent.setType(mimeType);
        printIntent.putExtra("IsEmailBody", true);

        // Render body and finish if asked for
        if (this.getIntent().getExtras().getBoolean("AUTO_RENDER_BODY")) {
            // finish() only schedules the activity to close, so the forward below still runs in
            // auto-render mode.
            finish();
        }

        // This drops any explicit component copied from the launching intent, so the request is
        // not sent back to that original target.
        printIntent.setComponent(null);
        ActivityLauncher.forwardPrint(this, printIntent);
    }

    @Override
    public void setSwipeEnabled(boolean started) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so that Calligraphy can apply its fonts to the views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_details);
        DialogUtils.initialize(this);
        nfcManager = new NfcHelper(this);
        final Intent intent = this.getIntent();
        final Bundle extras = intent.getExtras();
        emailId = EmailStorage.getSelectedEmailPath(intent);
        emailTitle = EmailStorage.getSelectedEmailSubject(intent);
        // This assumes the launching intent carries extras; a missing bundle would throw here.
        final EmailProvider emailHostSelected = (EmailProvider) extras.getSerializable("com.hpeprint.intent.extra.EMAIL_HOST_SELECTED");
        final boolean autoRenderBody = extras.getBoolean("AUTO_RENDER_BODY", false);

        // create the fragment
        EmailDetailsFragment currentFragment = null;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the previous fragment, so it
        // is reused instead of a second one being stacked.
        final Fragment f = fragmentManager.findFragmentById(R.id.container);
        if (f != null && f instanceof EmailDetailsFragment) {
            currentFragment = (EmailDetailsFragment) f;
        }

        if (currentFragment == null) {
            fragment = EmailDetailsFragment.newInstance(emailId, emailHostSelected, autoRenderBody);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace rather than add, so the container only ever holds this one fragment.
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        } else {
            fragment = currentFragment;
        }

        // The views are bound and the title is set on every creation, because recreated views lose
        // any text that was set in code.
        initViews();
        showTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The stored email file is removed only when the activity is truly finishing, not on a
        // configuration change, so a recreated activity can still read it.
        if (isFinishing()) {
            EmailStorage.deleteEmailFile(emailId);
            emailId = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "::onNewIntent");
        //only scan a new tag for jobs to restart if no other nfc task is being executed, and there is a valid NFC tag
        if (!NfcHelper.isNfcPerformingTask() && nfcManager.parseNfcIntent(intent) != null)
            Toast.makeText(EmailDetailsActivity.this, R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // NFC listening is switched off and on in step with the activity's own pause and resume.
        nfcManager.nfcOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcManager.nfcOnResume();
    }
}
