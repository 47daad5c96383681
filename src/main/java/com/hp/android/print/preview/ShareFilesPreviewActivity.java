/*
 * Entry activity for previewing shared files on tablets. On first run it sends the incoming intent
 * to the welcome screen and waits for a broadcast; otherwise, or once a broadcast marked as coming
 * from diagnostics arrives, it places a ShareContainerFragment in the main content area. A
 * welcome-finished broadcast without that mark sends the same intent on to the diagnostics and
 * usage screen, so the preview appears only after both screens.
 */
package com.hp.android.print.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.welcome.WelcomeActivity;

public class ShareFilesPreviewActivity extends EprintTabletMainActivity {

    public static final String TAG = ShareFilesPreviewActivity.class.getName();
    /**
     * The container found by tag or newly created, so re-creation reuses an existing one instead
     * of adding a duplicate.
     */
    private ShareContainerFragment activeContent;
    private WelcomeFinishedReceiver mWelcomeFinishedReceiver;

    /**
     * onCreate handles the following use cases:
     * <ul>
     * <li>New activity creation</li>
     * <li>Activity creation after a change in configuration</li>
     * <li>Activity re-creation after the activity was killed by the OS</li>
     * </ul>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!loadWelcome()) {
            loadSharedFileFragment();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super.onSaveInstanceState.
    }

    public void loadSharedFileFragment() {

        activeContent = (ShareContainerFragment) getSupportFragmentManager().findFragmentByTag(
                ShareContainerFragment.TAG);

        if (activeContent == null) {
            activeContent = new ShareContainerFragment();
        } else {

            // If it is already attached, a restore has put it back and a second transaction is not
            // needed.
            if (activeContent.isAdded()) {
                return;
            }
        }

        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        // Added to the back stack under "share", though onBackPressed here finishes the activity
        // directly.
        fragmentTransaction.addToBackStack("share");
        fragmentTransaction.replace(R.id.main_content, activeContent, ShareContainerFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Finishes instead of popping the back stack, so one back press leaves the preview.
        finish();

    }

    private boolean loadWelcome() {
        boolean welcomeShown = false;
        // Returns true only when the welcome screen was started, and onCreate then waits for the
        // receiver instead of loading the preview.
        if (WelcomeActivity.isFirstTimeUser()) {

            welcomeShown = true;
            Intent intent = getIntent();
            // Reuses the incoming intent, so its extras, including the shared URIs, reach the
            // welcome screen and later the diagnostics screen.
            intent.setClass(this, WelcomeActivity.class);
            intent.putExtra("com.hpeprint.intent.action.FINISH_WELCOME", true);
            mWelcomeFinishedReceiver = new WelcomeFinishedReceiver();
            // One receiver handles both broadcasts on this action: first the one from welcome,
            // then the one marked DIAGNOSTICS.
            registerReceiver(mWelcomeFinishedReceiver, new IntentFilter("com.hpeprint.intent.action.WELCOME_FINISHED"));
            ActivityUtils.startActivity(this, intent);
        }
        return welcomeShown;
    }

    /**
     * A class that receives a notification that informs us that the welcome fragments were
     * finished. In this case, this activity will continue the flow.
     */
    private class WelcomeFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, so a plain welcome-finished broadcast moves on to
            // diagnostics.
            boolean broadcastCameFromDiagnostics = intent.getBooleanExtra(
                    "DIAGNOSTICS", false);

            if (!broadcastCameFromDiagnostics) {
                getIntent().setClass(ShareFilesPreviewActivity.this,
                        DiagnosticsAndUsageActivity.class);
                ActivityUtils.startActivity(ShareFilesPreviewActivity.this, getIntent());
            } else {
                loadSharedFileFragment();
                Log.d(TAG, "Loading after the welcome");

            }
        }

    }

}
