/*
 * Shows a PDF preview. Unless the inherited shouldFinish check says to close, it parses the
 * launching intent with IntentParser and hands failures to IntentErrorHandler. On success it takes
 * the data URI list from the intent extras and, on a fresh start, installs a PdfPreviewFragment
 * built from it; after recreation it reuses the fragment the FragmentManager restored. finish
 * releases that fragment and clears its pages before closing.
 */
package com.hp.android.print.preview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.common.IntentParseException;
import com.hp.android.print.R;
import com.hp.android.print.utils.IntentErrorHandler;
import com.hp.android.print.utils.IntentParser;
import com.hp.eprint.utils.ActivityLifecycleTracker;

import java.io.IOException;
import java.util.ArrayList;

public class PdfPreviewActivity extends BasePreviewActivity {

    private ArrayList<Uri> dataUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleTracker.onActivityCreate(this);
        boolean shouldFinish = shouldFinish();
        if (!shouldFinish) {
            previewIntent = getIntent();
            boolean ioError = false;
            boolean parseError = false;
            // IO and parse failures are only flagged here so each can be reported after the try
            // block, with the unparsed intent still in previewIntent.
            try {
                previewIntent = IntentParser.parse(previewIntent, this);
            } catch (IOException e) {
                ioError = true;
            } catch (IntentParseException e) {
                parseError = true;
            }

            if (ioError) {
                IntentErrorHandler.handleIoError(previewIntent, this);
            } else if (parseError) {
                IntentErrorHandler.handleParseError(previewIntent, this);
            } else {
                Bundle extras = previewIntent.getExtras();
                dataUris = extras.getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");

                // A saved state means the fragment came back with the activity, so it is looked up
                // instead of rebuilt, which keeps its state.
                if (savedInstanceState == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    previewFragment = PdfPreviewFragment.newInstance(dataUris);

                    ft.replace(R.id.fragment, previewFragment);

                    ft.commit();
                } else {
                    previewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleTracker.onActivityDestroy(this);
    }

    @Override
    public void finish() {
        // previewFragment stays null if parsing failed or shouldFinish was true; otherwise it is
        // cast to PdfPreviewFragment, with release running before clearPages.
        if (previewFragment != null) {
            ((PdfPreviewFragment) previewFragment).release();
            ((PdfPreviewFragment) previewFragment).clearPages();
        }
        super.finish();
    }
}
