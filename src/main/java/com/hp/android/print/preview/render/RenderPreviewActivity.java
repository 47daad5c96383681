/*
 * Opens a print preview from the launch intent. The intent is normalized, and the first URI in its
 * parcelable list extra goes to a PreviewRenderFragment placed in the fragment container. When
 * showJobDetails is called, that child is replaced by a PdfPreviewFragment that takes over the old
 * child's preview controller. On recreation the restored fragment is looked up rather than
 * rebuilt. An intent that arrives before any fragment exists is copied into the static
 * pendingIntent. The start, stop, create and destroy lifecycle calls are reported to
 * ActivityTracker.
 */
package com.hp.android.print.preview.render;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.exception.ServiceException;
import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ActivityTracker;

import java.io.IOException;
import java.util.ArrayList;

public class RenderPreviewActivity extends BasePreviewActivity implements JobDetailsListener {

	private static final String TAG = RenderPreviewActivity.class.getName();

    public static Intent pendingIntent = null;

    @Override
    public void showJobDetails(JobDetails jobDetails) {

		// Keep the outgoing fragment so its preview controller can be handed to the replacement
		// after the swap.
		PrintPreviewFragment previewFragment = fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment = PdfPreviewFragment.newInstance(jobDetails);
		transaction.replace(R.id.fragment, fragment);
        transaction.commit();
		// commit only schedules the transaction, so the controller is set on the new fragment
		// before the transaction runs on the main thread.
		fragment.setPreviewController(previewFragment.getPreviewController());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		ActivityTracker.onCreate(this);

        // The preview is built only when no redirect to share took place; otherwise the rest of
        // onCreate is skipped.
        if (!redirectToShareIfNeeded()) {

            boolean readFailed = false;
            boolean serviceFailed = false;

            // normalizeIntent replaces launchIntent, and the two exception types are tracked
            // separately so that each gets its own message.
            try {
                launchIntent = PrintUriUtils.normalizeIntent(launchIntent, getContentResolver());
            } catch (IOException e) {
				readFailed = true;
			} catch (ServiceException e) {
                serviceFailed = true;
            }

			// On either failure no fragment is created and the invalid-file dialog below is not
			// shown.
			if (readFailed == true) {
                FileUtils.showPreviewNoSdCardMessage(launchIntent, this);
            } else if (serviceFailed == true) {
                FileUtils.showPreviewSdCardSpaceNotAvailable(launchIntent, this);
            } else {

                ArrayList<Uri> fileArrayList = null;
                if (launchIntent!= null && launchIntent.getExtras() != null) {
                    // Only the first URI of this list is previewed.
                    fileArrayList = launchIntent.getExtras().getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
                }
				FragmentManager fragmentManager = getSupportFragmentManager();

				// On a fresh start the fragment is built from the intent; after recreation the
				// FragmentManager has already restored it, so it is only looked up, which avoids a
				// duplicate.
				if (savedInstanceState == null) {
	                if (fileArrayList == null || fileArrayList.isEmpty()) {
	                } else {
						FragmentTransaction transaction = fragmentManager.beginTransaction();
	                    fragment = PreviewRenderFragment.newInstance(fileArrayList.get(0));
	                    transaction.replace(R.id.fragment, fragment);
	                    transaction.commit();
	                }
				} else {
					try {
						fragment = (PrintPreviewFragment) fragmentManager.findFragmentById(R.id.fragment);
					} catch (Exception e) {
						Logger.error(TAG, "Failed to locate printPreviewFragment");
					}
				}

				// This is reached with fragment null when the URI list was missing or empty on a
				// fresh start, or when no fragment was found after recreation.
				if (fragment == null) {
                    DialogUtils.showErrorDialog(this, getString(R.string.cErrorFileInvalid), dismissListener);
                }
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.onDestroy(this);
	}

    @Override
	protected void onNewIntent(Intent newIntent) {

		super.onNewIntent(newIntent);

        Logger.debug(TAG, "::onNewIntent:");

		// When no fragment exists yet, the intent is copied into the static field, which outlives
		// this activity instance.
		if (fragment != null) {
			fragment.onNewIntent(newIntent);
		} else {
			pendingIntent = new Intent(newIntent);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        ActivityTracker.onStop(this);
	}

}
