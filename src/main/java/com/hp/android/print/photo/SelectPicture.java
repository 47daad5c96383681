/*
 * An activity that loops the user through choosing an image and previewing it. On a fresh start it
 * may first show the what's-new screen, then opens a content picker for images. Each picked Uri
 * goes to PhotoPreviewActivity, and the picker opens again when that preview returns OK, while any
 * other result finishes the activity. It also makes one usage-tracking call per activity instance,
 * kept across recreation through saved state.
 */
package com.hp.android.print.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.hp.android.print.IntentKeys;
import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.android.print.preview.photo.PhotoPreviewActivity;

public class SelectPicture extends Activity {
    /**
     * Request codes that let onActivityResult tell the picker, preview and what's-new results
     * apart.
     */
    private static final int REQUEST_CODE_PICTURE = 2;
    private static final int REQUEST_PHOTO_PREVIEW = 3;
    private static final int REQUEST_WHATS_NEW = 1193046;

    /**
     * Saved in instance state so that recreating the activity does not track it a second time.
     */
    private boolean tracked = false;

    private void launchPicker() {
        final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        getIntent.putExtra(IntentKeys.TITLE, getString(R.string.app_name));
        try {
            // If no activity can handle an image GET_CONTENT request, the user sees a failure
            // toast and this activity finishes.
            startActivityForResult(getIntent, REQUEST_CODE_PICTURE);
        } catch (android.content.ActivityNotFoundException ex) {
            // No picker available: tell the user and finish.
            final Toast toast = Toast.makeText(this, "SelectPicture", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText(R.string._eprint_raster_status_failure_content_not_found);
            toast.show();
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
        case REQUEST_WHATS_NEW:
            // The picker opens whatever result the what's-new screen returns.
            launchPicker();
            break;

        default:
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_CODE_PICTURE) {
                    final Intent previewIntent = new Intent(this, PhotoPreviewActivity.class);
                    // The picked image's Uri travels as the preview intent's data.
                    previewIntent.setData(intent.getData());
                    startActivityForResult(previewIntent, REQUEST_PHOTO_PREVIEW);

                } else if (requestCode == REQUEST_PHOTO_PREVIEW) {
                    // just re-launch the picker after they've been previewed
                    launchPicker();

                } else {
                    Log.e(SelectPicture.class.getSimpleName(), "Unexpected result");
                    finish();
                }
            } else {
                // something went wrong (didn't get a picture)
                finish();
            }
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launches only on a fresh start. If the what's-new screen was started, the picker waits
        // until its result arrives.
        if (savedInstanceState == null
                && !WhatsNewActivity.startForResultIfNeeded(this, "ORIGIN_IPRINT_PHOTO",
                REQUEST_WHATS_NEW)) {
            launchPicker();
        }

        if (savedInstanceState != null) {
            tracked = savedInstanceState.getBoolean("tracked", false);
        }
        if (!tracked) {
            UsageTracker.trackActivity(getClass());
            tracked = true;
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stored before super so the flag is part of the saved state.
        outState.putBoolean("tracked", tracked);
        super.onSaveInstanceState(outState);
    }
}
