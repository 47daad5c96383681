/*
 * Shows a tap-to-dismiss hint overlay whose layout, analytics page and visible hints depend on two
 * intent extras, SHARE_TABLET_PREVIEW and ORIGIN_SCREEN. Tapping anywhere in the overlay finishes
 * with RESULT_OK. The NFC helper is resumed and paused with the activity, and new intents are only
 * logged.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.Log;
import com.hp.android.services.analytics.AnalyticsAPI;

/**
 * Coachmark overlay shown over the preview screen; tapping it closes the
 * overlay.
 */
public class CoachmarkActivity extends Activity {
	private static final String TAG = CoachmarkActivity.class.getName();
	public static String ORIGIN_SCREEN = "ORIGIN_SCREEN";
	private RelativeLayout mRootView;
	private Intent mIntent;
	private NfcHelper mNfcHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIntent = getIntent();
		mNfcHelper = new NfcHelper(this);

		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		Boolean isShareActivity = mIntent.getExtras().getBoolean("SHARE_TABLET_PREVIEW", false);
		if (isShareActivity)
			setContentView(R.layout.preview_coachmark_share);
		else
			setContentView(R.layout.preview_coachmark);


		mRootView = (RelativeLayout) findViewById(R.id.overlay_content);
		mRootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The launching intent, with its extras, is handed back as the result data.
				setResult(RESULT_OK, getIntent());
				finish();
			}

		});

		// A missing origin becomes an empty string, which selects the single-coachmark analytics
		// page and the last visibility branch below.
		String originScreen = mIntent.getExtras().getString(ORIGIN_SCREEN, "");

		if (originScreen.equals("SHOW_COACHMARK_PHOTO")) {
			Intent i = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_PHOTO_COACHMARK);
			startService(i);
		} else {
			Intent i = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_SINGLE_COACHMARK);
			startService(i);
		}
		View tapToZoom = findViewById(R.id.tap_to_zoom);
		View editImage = findViewById(R.id.edit_your_photos);
		View swipe = findViewById(R.id.swipe_between_page);

		if (editImage == null) {
			editImage = new View(this);
		}

		if (originScreen.equals("SHOW_COACHMARK_PHOTO")) {
			editImage.setVisibility(View.VISIBLE);
			tapToZoom.setVisibility(View.GONE);// disabled
		} else if (originScreen.equals("SHOW_COACHMARK_WEB")) {
			editImage.setVisibility(View.GONE);
			tapToZoom.setVisibility(View.GONE);
		} else if (originScreen.equals("SHOW_COACHMARK_RENDER_PHOTO")) {
			editImage.setVisibility(View.GONE);
			tapToZoom.setVisibility(View.GONE);
			if (swipe != null) {
				swipe.setVisibility(View.GONE);
			}
		} else {
			editImage.setVisibility(View.GONE);
			tapToZoom.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		mNfcHelper.nfcOnResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mNfcHelper.nfcOnPause();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "::onNewIntent:ignored");
	}

}
