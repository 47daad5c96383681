/*
 * Tablet home screen: a main menu fragment sits beside a content area inside a horizontal scroll
 * view. Menu callbacks clear the back stack and put one section (files, photos, web, email or
 * cloud) into main_content. Print, settings, orientation changes and scrollRightLater scroll the
 * view toward its right end, retrying on later layout passes until the scroll takes effect. A
 * resumed flag, set in onPostResume and cleared in onPause and onSaveInstanceState, gates menu
 * clicks and defers back presses. Storage permission grants re-run the click that asked for them.
 * New intents go to the fragment under the last reported page name.
 */
package com.hp.android.print;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.hp.android.print.cloudproviders.CloudContainerFragment;
import com.hp.android.print.email.EmailAccountsFragment;
import com.hp.android.print.file.FileBrowserFragment;
import com.hp.android.print.file.FileBrowserHostFragment;
import com.hp.android.print.gallery.GalleryFragment;
import com.hp.android.print.nfc.ActionsProvider;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.IntentProvider;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.webbrowser.WebBrowserContainerFragment;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.views.CustomHorizontalScrollView;
import com.hp.eprint.views.PreviewBaseActivity;
import com.hp.eprint.views.TabletContainer;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EprintTabletMainActivity extends FragmentActivity
        implements MainMenuFragment.MainMenuListener, ActionsProvider, PrintPreviewListener, OnContainerFragmentLoaded, IntentProvider {

    /**
     * Extra naming the section to open at launch; onCreate compares it against each section's
     * fragment tag.
     */
    public static final String START_FRAGMENT_KEY = "StartFragment";

    /** Set by a tab on back: whether its last entry is leaving, so that this screen may close. */
    public static boolean canFinish;
    /**
     * When true, the first email section shown is asked to refresh its list.
     */
    public static final String EXTRA_EMAIL_RECENTLY_ADDED = "email_recently_added";

    private static final String SELECTED_FRAGMENT_KEY = "SelectedFragment";

    /**
     * Back stack entry names; each show method adds exactly one entry, named with one of these.
     */
    private static final String FILE_TAG = "File";
    private static final String PHOTO_TAG = "Photo";
    private static final String WEB_TAG = "Web";
    private static final String EMAIL_TAG = "Email";
    private static final String CLOUD_TAG = "Cloud";

    private MainMenuFragment mainMenuFragment;

    /**
     * Page name last reported by a container. onNewIntent looks up the receiving fragment by this
     * tag, and it is saved across recreation under SELECTED_FRAGMENT_KEY.
     */
    private String selectedFragmentTag;

    private CustomHorizontalScrollView scrollView;

    public static final String TAG = EprintTabletMainActivity.class.getName();
    private NfcHelper lifecycleHelper;
    private PermissionHelper permissionHelper;

    /**
     * Set by settings, orientation changes and scrollRightLater. The global layout listener clears
     * it once scrollToEnd succeeds.
     */
    private boolean needsScrollAdjust = false;

    private boolean openMailOnStart = false;

    private Intent originalIntent;

    // true between onPostResume and onPause/onSaveInstanceState
    private boolean resumed;
    /**
     * Static and consumed once by dispatchKeyEvent, which turns the next back key release into a
     * direct onBackPressed call.
     */
    public static boolean exitPending = false;
    /**
     * Records a back press that arrived while not resumed; onPostResume replays it.
     */
    private boolean pendingBackPress = false;

    private boolean isActivityResumed() {
        return resumed;
    }

    private void showFileFragment() {
        // Without read permission, a request is made with REQUEST_FILES; onRequestPermissionsResult
        // re-runs onFileClicked when it is granted.
        if (PermissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            FileBrowserHostFragment fragment = new FileBrowserHostFragment();

            // Clearing first keeps at most one section on the stack, so onBackPressed can treat a
            // count of 1 as "leave the screen".
            clearBackStack();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(FILE_TAG);
            transaction.replace(R.id.main_content, fragment, FileBrowserHostFragment.TAG);
            transaction.commit();
        } else {
            permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage, PermissionHelper.REQUEST_FILES);
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_FILES_PERMISSION_REQUEST));
        }
    }

    private void showPhotoFragment() {
        if (PermissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Only the activity's current intent loses this extra. originalIntent was copied in
            // onCreate and still carries it for getOriginalIntent.
            getIntent().removeExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
            GalleryFragment fragment = new GalleryFragment();

            clearBackStack();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(PHOTO_TAG);
            transaction.replace(R.id.main_content, fragment, GalleryFragment.TAG);
            transaction.commit();
        } else {
            permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage, PermissionHelper.REQUEST_PHOTOS);
            startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PHOTOS_PERMISSION_REQUEST));
        }
    }

    private void showWebFragment() {

        getIntent().removeExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
        WebBrowserContainerFragment fragment = new WebBrowserContainerFragment();

        clearBackStack();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(WEB_TAG);
        transaction.replace(R.id.main_content, fragment, WebBrowserContainerFragment.TAG);
        transaction.commit();
    }

    private void showEmailFragment() {
        EmailAccountsFragment emailFragment = new EmailAccountsFragment();

        clearBackStack();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(EMAIL_TAG);
        transaction.replace(R.id.main_content, emailFragment, EmailAccountsFragment.CLASS_NAME);
        transaction.commit();

        // Cleared after first use, so only the first email section shown after launch gets a
        // pending refresh.
        if (openMailOnStart) {
            openMailOnStart = false;
            emailFragment.setRefreshPending(true);
        }
    }

    private void showCloudFragment() {
        CloudContainerFragment fragment = new CloudContainerFragment();

        clearBackStack();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(CLOUD_TAG);
        transaction.replace(R.id.main_content, fragment, CloudContainerFragment.CONTAINER_CLASS_NAME);
        transaction.commit();
    }


    /**
     * Returns false only when fullScroll left scrollX unchanged, so the layout listener keeps
     * needsScrollAdjust set and tries again. Example: content 2000 px wide, menu width 300 px,
     * display 1280 px gives screenWidth 980. A 1280 px view at scrollX 0 has its right edge at
     * 1280, not 2000, so it scrolls right.
     */
    private boolean scrollToEnd() {
        int scrollChildWidth = scrollView.getChildAt(0).getWidth();
        boolean changedScroll = true;
        int fragmentWidth = (int) getResources().getDimension(R.dimen.main_menu_fragment_width);

        if (DialogUtils.shouldAddSideOffset()) {
            fragmentWidth += DialogUtils.getSideOffset(EprintTabletMainActivity.this);
        }

        int screenWidth = DialogUtils.getDisplayWidth(EprintTabletMainActivity.this) - fragmentWidth;
        // Right edge of the visible area in content coordinates; it equals the content width when
        // the view is already at its right end.
        int scrollViewRightHalf = scrollView.getWidth() + scrollView.getScrollX();
        if (scrollChildWidth <= screenWidth) {
            Logger.info(TAG, "1- Cancelling the unnecessary scroll right");
        } else if (scrollViewRightHalf == scrollChildWidth) {
            Logger.info(TAG, "2- Cancelling the unnecessary scroll right");
        } else {
            Logger.info(TAG, "Scroll content width: " + scrollChildWidth);
            Logger.info(TAG, "Screen width: " + screenWidth);
            Logger.info(TAG, "Total scrolled: " + scrollViewRightHalf);
            int xLocation = scrollView.getScrollX();
            Logger.info(TAG, "Initial Scroll: " + xLocation);

            scrollView.fullScroll(View.FOCUS_RIGHT);

            Logger.info(TAG, "Final Scroll: " + scrollView.getScrollX());
            // Stays true when no scroll was needed (the content fits, or it is already at the
            // end), because nothing is left to retry.
            changedScroll = (xLocation != scrollView.getScrollX());
        }
        return changedScroll;
    }

    /**
     * Pops from the first entry inclusive, which empties the stack. popBackStack only queues the
     * pop, so the caller's replace transaction runs after it.
     */
    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public NfcHelper getPendingActions() {
        return lifecycleHelper;
    }

    @Override
    public Intent getOriginalIntent() {
        return originalIntent;
    }

    @Override
    public void onPageNameChanged(String pageName) {
        // The tab highlight and the saved tag both follow the page that reported itself.
        mainMenuFragment.updateSelectedTab(pageName);
        selectedFragmentTag = pageName;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy default font set in the application apply
        // to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onFileClicked() {
        // Clicks are ignored when not resumed, because a fragment commit after onSaveInstanceState
        // throws IllegalStateException.
        if (isActivityResumed()) {
            showFileFragment();
        }
    }

    @Override
    public void onGalleryClicked() {
        if (isActivityResumed()) {
            showPhotoFragment();
        }
    }

    @Override
    public void onWebBrowserClicked() {
        if (isActivityResumed()) {
            showWebFragment();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Only the back key's release with exitPending set is intercepted. It calls onBackPressed
        // directly and reports the event as not handled, while every other event goes through
        // normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                exitPending) {

            exitPending = false;
            onBackPressed();
            handled = false;
        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    public void onEmailClicked() {
        if (isActivityResumed()) {
            showEmailFragment();
        }
        EmailAccountsFragment emailAccountsView = new EmailAccountsFragment();

    }

    @Override
    public void onCloudClicked() {
        if (isActivityResumed()) {
            showCloudFragment();
        }
    }

    @Override
    public void onPrintClicked() {
        // Scrolls immediately, unlike settings, which waits for the next layout pass.
        scrollToEnd();
    }

    @Override
    public void onCancelClicked() {
        // Posted so that it runs after pending layout work, then scrolls back to the left end.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.computeScroll();
                scrollView.fullScroll(View.FOCUS_LEFT);
            }
        });
    }

    @Override
    public void onSettingsClicked() {
        // scroll the screen to the right on the next layout pass
        needsScrollAdjust = true;
    }

    // the source containers shown in main_content report here

    @Override
    public void onFragmentLoaded(String tag) {
        onPageNameChanged(tag);
    }

    @Override
    public void setHorizontalScrollEnabled(boolean enabled) {
        // Forwards the flag to the custom scroll view's horizontal intercept setting.
        scrollView.sethorizontalScrollIntercept(enabled);
    }

    @Override
    public void scrollRight() {
        scrollToEnd();
    }

    @Override
    public void scrollRightLater() {
        // scroll the screen to the right on the next layout pass, and again as the content widens
        needsScrollAdjust = true;
        // Removing before adding keeps the listener registered at most once.
        scrollView.getChildAt(0).removeOnLayoutChangeListener(rightEndShown);
        scrollView.getChildAt(0).addOnLayoutChangeListener(rightEndShown);
    }

    // Shows the right end of the content on each of its layout passes, as what was added takes its
    // width (a preview widens once its pages and printer show), until the screen is scrolled away
    // from that end.
    private final View.OnLayoutChangeListener rightEndShown = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View content, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Keeps following the right end while an adjust is pending or the view was at the old
            // right end. Example: old width 1500, scrollX 300, view width 1200 gives 1500 ≥ 1500,
            // so it scrolls to the new width. scrollTo on a HorizontalScrollView clamps to the
            // maximum scroll, so passing the full width is enough.
            if (needsScrollAdjust || scrollView.getScrollX() + scrollView.getWidth() >= oldRight - oldLeft) {
                scrollView.scrollTo(right - left, 0);
            } else {
                content.removeOnLayoutChangeListener(this);
            }
        }
    };


    @Override
    public void onBackPressed() {
        if (!resumed) {
            // A back press before onPostResume is deferred instead of committing fragment changes
            // in a saved state.
            pendingBackPress = true;
        } else {
            // the files and web sections are containers, not previews: back goes to their inner stack
            Fragment previewFragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
            // The section in main_content gets the first chance: a preview through
            // handleBackPressed, a container through its own inner stack.
            boolean handledByPreview = previewFragment instanceof PreviewBaseActivity ? ((PreviewBaseActivity) previewFragment).handleBackPressed()
                    : previewFragment instanceof TabletContainer && ((TabletContainer) previewFragment).onBackPressed();

            if (!handledByPreview) {
                // A count of 1 means only the section's own entry remains. The screen clears the
                // tab highlight and finishes instead of popping to an empty content area.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    mainMenuFragment.updateSelectedTab("");
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Null until the first configuration change, so the first change always asks for a scroll
     * adjust.
     */
    Integer lastOrientation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (lastOrientation == null || newConfig.orientation != lastOrientation) {
            needsScrollAdjust = true;
        }

        lastOrientation = newConfig.orientation;

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        permissionHelper = new PermissionHelper(this);

        openMailOnStart = getIntent().getBooleanExtra(EXTRA_EMAIL_RECENTLY_ADDED, false);
        // keep an untouched copy of the launch intent
        originalIntent = new Intent(getIntent());

        ActivityTracker.onCreate(this);

        // The tag is restored from the saved state, or empty on a fresh start.
        if (savedInstanceState == null) {
            selectedFragmentTag = "";
        } else {
            selectedFragmentTag = savedInstanceState.getString(SELECTED_FRAGMENT_KEY, "");
        }

        lifecycleHelper = new NfcHelper(this);
        mainMenuFragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_f_main_menu);

        scrollView = (CustomHorizontalScrollView) findViewById(R.id.home_screen_hsv_scroll_main);

        // After recreation the fragment manager restores the section itself, so only the tab
        // highlight is updated here.
        if (!selectedFragmentTag.isEmpty()) {
            mainMenuFragment.updateSelectedTab(selectedFragmentTag);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(START_FRAGMENT_KEY)) {
                String startFragmentTag = extras.getString(START_FRAGMENT_KEY);

                mainMenuFragment.updateSelectedTab(startFragmentTag);

                // A start tag that matches none of these only highlights the tab and shows no
                // section.
                if (startFragmentTag.equals(FileBrowserFragment.TAG)) {
                    showFileFragment();
                } else if (startFragmentTag.equals(GalleryFragment.TAG)) {
                    showPhotoFragment();
                } else if (startFragmentTag.equals(WebBrowserContainerFragment.TAG)) {
                    showWebFragment();
                } else if (startFragmentTag.equals(EmailAccountsFragment.CLASS_NAME)) {
                    showEmailFragment();
                } else if (startFragmentTag.equals(CloudContainerFragment.CONTAINER_CLASS_NAME)) {
                    showCloudFragment();
                }
            }
        }

        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // Runs on every layout of the scroll view and is never removed. While an adjust is pending
        // it calls scrollToEnd, and it stays pending until a call succeeds.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (needsScrollAdjust) {
                    needsScrollAdjust = !scrollToEnd();
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Each lifecycle callback also forwards to NfcHelper and ActivityTracker so they track the
        // same states.
        lifecycleHelper.nfcOnDestroy();

        ActivityTracker.onDestroy(this);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "::onNewIntent:ignored");
        // The fragment found under the last reported page name is cast to PreviewBaseActivity and
        // receives the new intent. With no tag or no such fragment, the intent is only logged.
        if (selectedFragmentTag != null && !selectedFragmentTag.isEmpty()) {
            PreviewBaseActivity fragment = (PreviewBaseActivity)
                    getSupportFragmentManager().findFragmentByTag(selectedFragmentTag);
            if (fragment == null) {
                Logger.info(TAG, "Could not find active fragment to handle NFC");
            } else {
                fragment.deliverIntent(intent);
            }
        } else {
            Logger.info(TAG, "No active fragment to handle NFC");
        }

    }

    @Override
    protected void onPause() {
        // Cleared before anything else, so clicks and back presses during the pause are ignored or
        // deferred.
        resumed = false;
        lifecycleHelper.nfcOnPause();

        ActivityTracker.onPause(this);

        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Set only after super.onPostResume, once the fragments are resumed. A back press deferred
        // while paused is replayed right after.
        resumed = true;

        if (pendingBackPress) {
            pendingBackPress = false;
            onBackPressed();
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission and its result are passed on. Empty arrays, as for an
        // interrupted request, are skipped.
        if (permissions.length >= 1 && grantResults.length >= 1) {

            permissionHelper.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0], new PermissionResultListener() {
                @Override
                public void onPermissionResult(final int requestCode, final boolean permissionGranted) {
                    if (permissionGranted) {
                        // run on the next looper cycle
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                switch (requestCode) {
                                    case PermissionHelper.REQUEST_FILES: {
                                        EprintTabletMainActivity.this.onFileClicked();
                                        break;
                                    }
                                    case PermissionHelper.REQUEST_PHOTOS: {
                                        EprintTabletMainActivity.this.onGalleryClicked();
                                        break;
                                    }
                                }

                                // Written for any granted request code, not only the two handled
                                // in the switch above.
                                SharedPreferences.Editor editor = EprintApplication.getAppContext().getSharedPreferences("PERMISSION_PREFS", MODE_PRIVATE).edit();
                                editor.putBoolean("PERMISSION_GRANTED", true);
                                editor.apply();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycleHelper.nfcOnResume();

        ActivityTracker.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // After the state is saved, fragment commits would throw, so clicks are ignored and back
        // presses are deferred until onPostResume sets this again.
        resumed = false;
        if (selectedFragmentTag != null) {
            outState.putString(SELECTED_FRAGMENT_KEY, selectedFragmentTag);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ActivityTracker receives every lifecycle callback of this activity, from onCreate
        // through onDestroy.
        ActivityTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityTracker.onStop(this);
    }



}
