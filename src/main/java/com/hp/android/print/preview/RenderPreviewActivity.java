/*
 * Previews a document that must first go through a render step. After the shouldFinish check and
 * IntentParser parsing, with failures passed to IntentErrorHandler, CloudRenderService turns the
 * data URIs into one render URI that is given to a RenderPreviewFragment. When rendering ends, the
 * PreviewCallback method onRenderComplete swaps in a PdfPreviewFragment for the rendered files and
 * keeps the page that was showing. New intents go to the current fragment, or are held in the
 * static pendingIntent while there is none; create, start, stop and destroy are reported to
 * ActivityLifecycleTracker.
 */
package com.hp.android.print.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.common.IntentParseException;
import com.hp.android.print.R;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.utils.IntentErrorHandler;
import com.hp.android.print.utils.IntentParser;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ActivityLifecycleTracker;

import java.io.IOException;
import java.util.ArrayList;

public class RenderPreviewActivity extends BasePreviewActivity implements PreviewCallback {

    private static final String TAG = RenderPreviewActivity.class.getName();
    /**
     * Static, so it outlives this activity instance and is shared by all instances; it is set only
     * by onNewIntent when no fragment exists yet.
     */
    public static Intent pendingIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleTracker.onActivityCreate(this);
        boolean shouldFinish = shouldFinish();
        if (!shouldFinish) {
            boolean ioError = false;
            boolean parseError = false;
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
                final ArrayList<Uri> dataUris = extras.getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
                Uri renderFlowUri = CloudRenderService.toRenderUri(dataUris);
                // On recreation the restored fragment is looked up instead of rebuilt, so the
                // render URI computed above goes unused in that case.
                if (savedInstanceState == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    previewFragment = RenderPreviewFragment.newInstance(renderFlowUri);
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
    public void onRenderComplete(ArrayList<Uri> dataUris, String contentType) {
        // The outgoing fragment is kept in last because previewFragment is reassigned before its
        // page index is read. The index is then copied to the new fragment so the same page stays
        // in view.
        PreviewFragment last = previewFragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        previewFragment = PdfPreviewFragment.newInstance(dataUris, contentType);
        ft.replace(R.id.fragment, previewFragment);
        ft.commit();
        previewFragment.setCurrentPageIndex(last.getCurrentPageIndex());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "::onNewIntent:");
        if (previewFragment != null) {
            previewFragment.onNewIntent(intent);
        } else {
            // A copy of the intent is kept, so later changes to the caller's object do not affect
            // it.
            pendingIntent = new Intent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleTracker.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifecycleTracker.onActivityStop(this);
    }
}
