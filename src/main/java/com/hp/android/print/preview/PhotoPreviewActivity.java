/*
 * Shows a photo preview. Unless the inherited shouldFinish check says to close, it parses
 * previewIntent with IntentParser and passes IO or parse failures to IntentErrorHandler. A
 * successful parse without a data URI list shows an invalid-file error dialog on a fresh start.
 * Otherwise a PhotoPreviewFragment is created from the URIs, or after recreation the fragment the
 * FragmentManager restored is reused.
 */
package com.hp.android.print.preview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.common.IntentParseException;
import com.hp.android.print.R;
import com.hp.android.print.utils.ErrorDialogHelper;
import com.hp.android.print.utils.IntentErrorHandler;
import com.hp.android.print.utils.IntentParser;
import com.hp.eprint.utils.ActivityLifecycleTracker;

import java.io.IOException;
import java.util.ArrayList;

public class PhotoPreviewActivity extends BasePreviewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleTracker.onActivityCreate(this);
        boolean shouldFinish = shouldFinish();
        if (!shouldFinish) {
            boolean ioError = false;
            boolean parseError = false;
            try {
                // This method does not assign previewIntent from getIntent first; it parses the
                // value the field already holds.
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
                ArrayList<Uri> dataUris = previewIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");

                // getParcelableArrayListExtra returns null when the extra is missing. After
                // recreation the null case is not checked, since the restored fragment is looked
                // up instead of being built from the list.
                if (dataUris == null && savedInstanceState == null) {
                    ErrorDialogHelper.show(this, getString(R.string.cErrorFileInvalid), errorHandler);
                } else {
                    if (savedInstanceState == null) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        previewFragment = PhotoPreviewFragment.newInstance(dataUris);
                        ft.replace(R.id.fragment, previewFragment);
                        ft.commit();
                    } else {
                        previewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleTracker.onActivityDestroy(this);
    }
}
