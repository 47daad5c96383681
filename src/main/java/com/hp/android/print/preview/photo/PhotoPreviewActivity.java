/*
 * Opens the photo print preview from the launch intent. The intent is normalized first; an
 * IOException or a ServiceException from that step shows a storage message instead of a preview.
 * Otherwise the photo URIs are read from an intent extra and passed to a new PhotoPreviewFragment
 * on first start, while after recreation the fragment already held by the fragment manager is
 * looked up instead. ActivityTracker is told of both creation and destruction.
 */
package com.hp.android.print.preview.photo;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.exception.ServiceException;
import com.hp.eprint.utils.ActivityTracker;

import java.io.IOException;
import java.util.ArrayList;

public class PhotoPreviewActivity extends BasePreviewActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityTracker.onCreate(this);

    // When the intent is redirected to sharing, none of the preview setup below runs.
    if (redirectToShareIfNeeded()) return;

    boolean sdcardError = false;
    boolean noSpaceError = false;
    try {
      launchIntent = PrintUriUtils.normalizeIntent(launchIntent, getContentResolver());
    } catch (IOException e) {
      sdcardError = true;
    } catch (ServiceException e) {
      noSpaceError = true;
    }

    if (sdcardError) {
      FileUtils.showPreviewNoSdCardMessage(launchIntent, this);
    } else if (noSpaceError) {
      FileUtils.showPreviewSdCardSpaceNotAvailable(launchIntent, this);
    } else {
      ArrayList<Uri> files = null;
      if (launchIntent != null) {
        files = launchIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
      }

      // An error dialog appears only on a fresh start without files; on recreation the fragment is
      // restored even when the extra is missing.
      if (files == null && savedInstanceState == null) {
        DialogUtils.showErrorDialog(this, getString(R.string.cErrorFileInvalid), dismissListener);
      } else {
        if (savedInstanceState == null) {
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          // The fragment is created and committed only once, because on recreation the fragment
          // manager restores it into R.id.fragment.
          fragment = PhotoPreviewFragment.newInstance(files);
          transaction.replace(R.id.fragment, fragment);
          transaction.commit();
        } else {
          fragment = (PrintPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    ActivityTracker.onDestroy(this);
  }
}
