/*
 * Shows the disclaimers of the directory attached to the printer in the launch intent and, for a
 * print request, holds the print job until they are accepted. When the intent is a print request
 * and the disclaimers need not be shown, it goes straight to JobPrintActivity without setting a
 * layout. Otherwise it shows the directory name and disclaimers, with an agree-and-print button
 * only for print requests. Accepting marks the directory accepted, asks PplDiscoveryService to
 * update it, and launches the job with request code 3; that request's result becomes this
 * activity's result before it finishes.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.directory.DisclaimerDisplayPolicy;
import com.hp.eprint.ppl.data.directory.Disclaimer;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ServiceDisclaimerActivity extends Activity {

    private static final String TAG = ServiceDisclaimerActivity.class.getName();

    public static final String SHADOW_BACKGROUND_EXTRA = "HasShadowBackground";

    private Intent launchIntent;

    private Directory directory;

    private TextView disclaimerTitleLabel;

    private TextView disclaimerTextLabel;

    private TextView agreeNoteLabel;

    private View doneButton;

    private View modalView;

    private void startDirectoryService(String directoryId) {
        Intent intent = new Intent(this, PplDiscoveryService.class);
        intent.setAction(PplDiscoveryService.ACTION_UPDATE_DIRECTORY);
        intent.putExtra("DIRECTORY_ID", directoryId);
        startService(intent);
    }

    /**
     * A print request needs the expected print action plus either an EXTRA_JOB parcelable or a
     * non-empty data array; any other intent only displays the disclaimers.
     */
    private boolean isPrintIntent() {
        return launchIntent != null &&
               launchIntent.getAction() != null &&
               launchIntent.getAction().equals("org.ralvino.intent.action.PRINT") &&
               (launchIntent.getParcelableExtra("EXTRA_JOB") != null ||
                CollectionUtils.isNotEmpty(launchIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY")));
    }

    /**
     * Disclaimers show every time under the ALWAYS policy; under any other policy they show only
     * until they have been accepted.
     */
    private boolean needsDisclaimer() {
        return directory.getDisclaimerDisplayPolicy() == DisclaimerDisplayPolicy.ALWAYS ||
               !directory.isDisclaimersAccepted();
    }

    private void startPrintJob() {
        // The copy keeps the action and extras; only the target class changes.
        Intent intent = new Intent(launchIntent);
        intent.setClass(this, JobPrintActivity.class);
        ActivityLauncher.launchForResult(this, intent, 3);
    }

    private void showDirectoryName() {
        String directoryName = directory.getName();
        ((TextView) findViewById(R.id.service_disclaimer_lbl_action_bar_title)).setText(directoryName);
        agreeNoteLabel = (TextView) findViewById(R.id.service_disclaimer_lbl_agree_and_print_note);
        // The directory name fills the format argument of the note's string resource.
        agreeNoteLabel.setText(String.format(getString(R.string.cThisWontBeShownAgain), directoryName));
    }

    private void showDisclaimers() {
        disclaimerTitleLabel = (TextView) findViewById(R.id.service_disclaimer_lbl_disclaimer_title);
        disclaimerTextLabel = (TextView) findViewById(R.id.service_disclaimer_lbl_disclaimer_text);
        // The first disclaimer's title goes in the title label; every disclaimer's text, with the
        // titles of the later ones, goes in the text label.
        StringBuilder allText = new StringBuilder();
        boolean first = true;
        for (Disclaimer disclaimer : directory.getDisclaimers().getList()) {
            if (first) {
                disclaimerTitleLabel.setText(disclaimer.getTitle());
            } else {
                // For disclaimers A and B, the title label shows A's title and the text label
                // shows A's text, a blank line, B's title, a blank line, then B's text.
                allText.append("\n\n").append(disclaimer.getTitle()).append("\n\n");
            }
            allText.append(disclaimer.getText());
            first = false;
        }
        disclaimerTextLabel.setText(allText);
    }

    private void setupAgreeButton() {
        if (isPrintIntent()) {
            findViewById(R.id.service_disclaimer_ctn_agree_and_print).setVisibility(View.VISIBLE);
            // Under ALWAYS the disclaimers show each time, so the note that they will not be shown
            // again is hidden.
            if (directory.getDisclaimerDisplayPolicy() == DisclaimerDisplayPolicy.ALWAYS) {
                agreeNoteLabel.setVisibility(View.GONE);
            }
            Button agreePrintButton = ((Button) findViewById(R.id.service_disclaimer_btn_agree_and_print));
            agreePrintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = directory.getId();
                    // Acceptance is set on this directory object, and the service gets the
                    // directory id to update.
                    directory.setDisclaimersAccepted(true);
                    startDirectoryService(id);
                    startPrintJob();

                    if (modalView != null) {
                        // Hide the modal view while this activity is finishing.
                        modalView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the request code used by startPrintJob.
        if (requestCode == 3) {
            Logger.info(TAG, "Request for activity end received");
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);

        launchIntent = getIntent();

        CombinedPrinter combinedPrinter =
                (CombinedPrinter) launchIntent.getExtras()
                        .getSerializable("com.hpeprint.intent.extra.PRINTER_SERIALIZED");
        // The directory comes from the serialized printer extra.
        directory = combinedPrinter != null ?
                combinedPrinter.getDirectory() :
                null;

        // An accepted print request with no ALWAYS policy skips the layout entirely.
        if (isPrintIntent() && !needsDisclaimer()) {
            startPrintJob();
        } else {
            setContentView(R.layout.service_disclaimer);

            showDirectoryName();
            showDisclaimers();
            setupAgreeButton();

            doneButton = findViewById(R.id.service_map_btn_done);
            modalView = findViewById(R.id.modal);

            if (doneButton != null) {
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTING_TERMS_MPL_SERVICE));

            FrameLayout modalBg = (FrameLayout) findViewById(R.id.modal_bg);
            // The shadow appears only when the extra is true; by default the modal background is
            // made transparent.
            Boolean shadowEnable = getIntent().getBooleanExtra(SHADOW_BACKGROUND_EXTRA, false);
            if (!shadowEnable && modalBg != null) {
                modalBg.setBackgroundResource(android.R.color.transparent);
            }
        }
    }
}
