/*
 * Opens the PDF preview screen unless the base class redirects to sharing. It first normalizes the
 * launch intent, and shows a storage-space message on a service failure or a no-SD-card message on
 * an I/O failure. Otherwise it reads the URI list extra. On a fresh launch it installs a preview
 * fragment for the first URI, and after recreation it reattaches the fragment that already exists.
 * ActivityTracker is notified on create and on destroy.
 */
package com.hp.android.print.preview.pdf;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.exception.ServiceException;
import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.eprint.utils.ActivityTracker;

import java.io.IOException;
import java.util.ArrayList;

public class PdfPreviewActivity extends BasePreviewActivity {

	private ArrayList<Uri> fileUris;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.onCreate(this);

		if (!redirectToShareIfNeeded()) {

			// These flags record which exception was thrown, so the matching message is chosen
			// after the try block; a service failure is checked before an I/O failure.
			boolean serviceException = false;
			boolean ioException = false;

			// If normalization throws, launchIntent keeps the raw intent, and that is what the
			// error message helpers receive.
			launchIntent = getIntent();
			try {
				// Prep the content URI
				launchIntent = PrintUriUtils.normalizeIntent(launchIntent, getContentResolver());
			} catch (IOException ioe) {
				ioException = true;
			} catch (ServiceException se) {
				serviceException = true;
			}

			if (serviceException) {
				FileUtils.showPreviewSdCardSpaceNotAvailable(launchIntent, this);
			} else if (ioException) {
				FileUtils.showPreviewNoSdCardMessage(launchIntent, this);
			} else {

				if(launchIntent != null && launchIntent.getExtras() != null){
					fileUris = launchIntent.getExtras().getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
				}

				// The error dialog appears only on a fresh launch. On recreation an empty or
				// missing list falls through to the else branch, which only looks up the existing
				// fragment and never reads the list.
				if ((fileUris == null || fileUris.isEmpty()) && savedInstanceState == null) {
					DialogUtils.showErrorDialog(this, getString(R.string.cErrorFileInvalid), dismissListener);
				}
				else{
					if (savedInstanceState == null) {
						FragmentManager fana = getSupportFragmentManager();
						FragmentTransaction fatra = fana.beginTransaction();
						// The list holds at least one URI here, since null and empty are checked above.
						fragment = PdfPreviewFragment.createFromUri(fileUris.get(0));
						fatra.replace(R.id.fragment, fragment);
						fatra.commit();
					} else {
						// On recreation the fragment manager has already restored the fragment, so
						// it is fetched by container id rather than created again.
						fragment = (PrintPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTracker.onDestroy(this);
	}

}
