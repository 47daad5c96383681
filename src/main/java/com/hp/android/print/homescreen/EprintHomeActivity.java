/*
 * Runs the shared home screen: it hosts the recent-prints fragments and the files, photos, web,
 * cloud and email buttons, and leaves how each source opens to subclasses through the abstract
 * open methods. onCreate builds the layout and wires the buttons. It then creates the fragments,
 * drops stale ones with the same tags and adds new ones in the order RecentPrintStore gives.
 * onResume registers receivers and the connectivity observer, and onPause undoes that. Broadcasts
 * either update badges or set needsRefresh, which the next onResume turns into a refresh of every
 * fragment. The READ_EXTERNAL_STORAGE state decides whether the files and photos fragments are
 * shown, and a granted request opens the asked-for source.
 */
package com.hp.android.print.homescreen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.PageChangeListener;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.SmartAppTipDialogFragment;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.homescreen.recent.photos.RecentPhotosFragment;
import com.hp.android.print.homescreen.recent.files.RecentFilesFragment;
import com.hp.android.print.homescreen.recent.RecentEntitiesFragment;
import com.hp.android.print.homescreen.recent.RecentFragmentListener;
import com.hp.android.print.homescreen.recentemail.RecentEmailFragment;
import com.hp.android.print.homescreen.recent.web.RecentWebFragment;
import com.hp.android.print.homescreen.recent.social.RecentSocialFragment;
import com.hp.android.print.homescreen.recent.cloud.RecentCloudFragment;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.printer.discovery.CloudDiscoveryService;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.android.print.settings.SettingsActivity;
import com.hp.android.print.database.RecentPrintStore;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.BadgeHelper;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.views.CustomLinearLayout;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements RecentFragmentListener so fragments can report scrolling to onScrollingChanged, and
 * EprintObserver so InternetController can push connectivity changes to update.
 */
public abstract class EprintHomeActivity extends AppCompatActivity implements RecentFragmentListener, EprintObserver {
    private static final String TAG = EprintHomeActivity.class.getName();
    /**
     * Read from the HOME_SCREEN preferences with a default of true, so the dialog appears until
     * showWhatsNewIfNeeded writes false.
     */
    public static final String SHOW_WHATS_NEW_KEY = "SHOW_WHATS_NEW_4_0";

    private static final String PREFS_NAME = "HOME_SCREEN";

    private ImageView emailButton;
    private ImageView cloudButton;
    private ImageView webButton;
    private TextView cloudText;
    private TextView emailText;
    private TextView webText;
    private CustomLinearLayout cloudContainer;
    private CustomLinearLayout emailContainer;
    private CustomLinearLayout webContainer;
    private RecentEntitiesFragment filesFragment;
    private RecentEntitiesFragment photosFragment;
    private RecentEntitiesFragment webFragment;
    private RecentEntitiesFragment cloudSocialFragment;
    private RecentEntitiesFragment cloudFragment;
    private RecentEntitiesFragment emailFragment;
    /**
     * Holds the six current fragment instances that refreshFragments and removeFragments walk;
     * onCreate creates it before initFragments, which needs it non-null.
     */
    private List<RecentEntitiesFragment> fragments;

    protected PrintersManager printerManager = PrintersManager.getInstance();
    protected BadgeView settingsBadge;
    protected BadgeView notificationsBadge;

    private NfcHelper nfcHandler;

    // Intent that launched the home screen; passed on to the child screens
    protected Intent launchIntent;
    private PermissionHelper permissionHelper;

    /**
     * Used as both the duration and the tick interval of the CountDownTimer that hides the swipe
     * spinner, so the spinner stays for half a second after a pull.
     */
    public static final int REFRESH_DELAY_MS = 500;
    private CountDownTimer refreshTimer;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by RecentDataResetReceiver and read and cleared in onResume, which defers the refresh
     * until the screen is visible again.
     */
    private boolean needsRefresh = false;

    protected Toolbar toolbar;
    /**
     * One class serves two instances because each is registered for a different action and has to
     * be unregistered on its own.
     */
    protected final AccountStateReceiver activationReceiver = new AccountStateReceiver();
    protected final AccountStateReceiver accountRemovedReceiver = new AccountStateReceiver();
    protected final RecentDataResetReceiver recentDataReceiver = new RecentDataResetReceiver();
    protected final NotificationCountReceiver notificationReceiver = new NotificationCountReceiver();

    /**
     * Runs on activation completed or account removed and recomputes the settings badge from the
     * registration state.
     */
    private final class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "User has (de)activated the app. Removing badge");
            updateNotificationBadge();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so unlike the account receivers it
     * keeps the notifications badge current while the activity is paused.
     */
    private final class NotificationCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "Change on the number of new notifications. Updating badge");
            BadgeHelper.updateBadge(false, notificationsBadge);
        }
    }

    /**
     * Only raises a flag; registered through LocalBroadcastManager, so only broadcasts from this
     * process reach it, and the fragment refresh waits for the next onResume.
     */
    private class RecentDataResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            needsRefresh = true;
        }
    }

    /**
     * Maps a category to the instance that createFragments made; any category not listed here
     * yields null.
     */
    private RecentEntitiesFragment getFragmentFor(JobCategory category) {
        RecentEntitiesFragment result = null;
        switch (category) {
            case FILES:
                result = filesFragment;
                break;
            case PHOTOS:
                result = photosFragment;
                break;
            case CLOUD:
                result = cloudFragment;
                break;
            case CLOUD_SOCIAL:
                result = cloudSocialFragment;
                break;
            case WEB:
                result = webFragment;
                break;
            case EMAIL:
                result = emailFragment;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Touches only web, email and cloud, the sources that need a connection; the files and photos
     * entries stay enabled whatever the connectivity.
     */
    private void setButtonsEnabled(boolean enabled) {
        cloudText.setEnabled(enabled);
        cloudButton.setEnabled(enabled);
        webText.setEnabled(enabled);
        webButton.setEnabled(enabled);
        emailText.setEnabled(enabled);
        emailButton.setEnabled(enabled);
    }

    /**
     * The settings click copies launchIntent at click time, so SettingsActivity gets the extras of
     * the intent that opened the home screen; onCreate sets launchIntent before calling this.
     */
    private void setupSettingsAndRefresh() {
        View settingsButton = findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(launchIntent);
                intent.setComponent(new ComponentName(EprintHomeActivity.this, SettingsActivity.class));
                ActivityLauncher.launch(EprintHomeActivity.this, intent);
            }
        });

        final int badgeFgColor = Color.parseColor("#FFFFFF");
        settingsBadge = new BadgeView(this, settingsButton);
        settingsBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_badge_notifications));
        settingsBadge.setTextColor(badgeFgColor);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Each pull asks every fragment to refresh only if stale, then hides the spinner after
        // REFRESH_DELAY_MS whether or not that work has finished.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFragments();

                // Cancelling the earlier timer means a second pull within 500 ms restarts the
                // countdown instead of letting the older timer hide the spinner early.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }

                refreshTimer = new CountDownTimer(REFRESH_DELAY_MS, REFRESH_DELAY_MS) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                };

                refreshTimer.start();
            }
        });
    }

    /**
     * Create first so removeFragments can look up tags from the new instances, remove any
     * same-tagged fragments left in the manager, then add; executePendingTransactions applies the
     * commits now, so isAdded is accurate when onResume calls updateFragments.
     */
    private void initFragments() {
        createFragments();
        removeFragments();
        addFragments();

        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Called from onResume when no reset is pending. With storage permanently denied it removes
     * files and photos; otherwise it adds both again when either one is missing.
     */
    public void updateFragments() {
        if (permissionHelper.isPermanentlyDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            getSupportFragmentManager().beginTransaction().
                    remove(filesFragment).
                    remove(photosFragment).
                    commit();
        } else if (!photosFragment.isAdded() || !filesFragment.isAdded()) {
            // Both fragments are added even if only one of them was missing, each tagged with its
            // class name as on the other code paths.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.fragmentContainer, filesFragment, filesFragment.getFragmentName()).
                    add(R.id.fragmentContainer, photosFragment, photosFragment.getFragmentName()).
                    commit();
        }
    }

    /**
     * Shared by the swipe listener and refreshHandler; each fragment decides through
     * refreshIfStale whether its data needs reloading.
     */
    private void refreshFragments() {
        for (RecentEntitiesFragment fragment : fragments) {
            fragment.refreshIfStale();
        }
    }

    /**
     * Each add appends to the container, so the order from RecentPrintStore sets the on-screen
     * order. Files and photos are skipped while storage is permanently denied, and the class-name
     * tag is what removeFragments searches for.
     */
    private void addFragments() {
        for (JobCategory category : new RecentPrintStore().getOrderedSources()) {
            if ((category.equals(JobCategory.FILES) || category.equals(JobCategory.PHOTOS)) &&
                    permissionHelper.isPermanentlyDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                continue;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            RecentEntitiesFragment fragment = getFragmentFor(category);
            transaction.add(R.id.fragmentContainer, fragment, fragment.getClass().getName());
            transaction.commit();
        }
    }

    private void createFragments() {
        // The list is cleared first because createFragments can run again. Without the clear, old
        // instances would stay in the list that refreshFragments walks.
        fragments.clear();

        filesFragment = RecentFilesFragment.newInstance();
        photosFragment = RecentPhotosFragment.newInstance();
        webFragment = RecentWebFragment.newInstance();
        cloudSocialFragment = new RecentSocialFragment();
        cloudFragment = new RecentCloudFragment();
        emailFragment = new RecentEmailFragment();

        // This order only sets the walk order for refresh and removal; display order comes from
        // addFragments.
        fragments.add(filesFragment);
        fragments.add(photosFragment);
        fragments.add(webFragment);
        fragments.add(cloudSocialFragment);
        fragments.add(cloudFragment);
        fragments.add(emailFragment);
    }

    // Force destroying fragments. Avoid creating multiple fragments with same tag
    private void removeFragments() {
        for (Fragment fragment : fragments) {
            // Tags are class names, so looking up the new instance's class finds the fragment of
            // the same type left from an earlier instance of this activity.
            Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getName());
            if (oldFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
            }
        }
    }

    /**
     * Subclasses start the screen for each source; these are called from the button clicks and
     * from a granted permission result.
     */
    abstract void openFiles();
    abstract void openPhotos();
    abstract void openWeb();
    abstract void openCloud();
    abstract void openEmail();

    private void showInternetRequired() {
        Toast.makeText(this, R.string.cInternetConnectionRequired, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks CloudDiscoveryService to sync only if needed; onRestart calls it, so it runs when the
     * user comes back to a stopped screen, not on first create.
     */
    private void startCloudDiscovery() {
        Intent intent = new Intent(this, CloudDiscoveryService.class);
        intent.setAction(CloudDiscoveryService.SYNC_DATA_IF_NEEDED_ACTION);
        startService(intent);
    }

    /**
     * Called from onCreate and again from onConfigurationChanged. Web, email and cloud check
     * connectivity again at click time, so a click while offline shows a toast instead of opening
     * the source.
     */
    void setupHomeButtons() {
        webButton = (ImageView) findViewById(R.id.button_web);
        webText = (TextView) findViewById(R.id.txt_web);
        webContainer = (CustomLinearLayout) findViewById(R.id.home_screen_ctn_web);
        webContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetController.getInstance().hasInternet()) {
                    openWeb();
                } else {
                    showInternetRequired();
                }
            }
        });
        emailButton = (ImageView) findViewById(R.id.button_email);
        emailText = (TextView) findViewById(R.id.txt_email);
        emailContainer = (CustomLinearLayout) findViewById(R.id.home_screen_ctn_email);
        emailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetController.getInstance().hasInternet()) {
                    openEmail();
                } else {
                    showInternetRequired();
                }
            }
        });
        cloudButton = (ImageView) findViewById(R.id.button_cloud);
        cloudText = (TextView) findViewById(R.id.txt_cloud);
        cloudContainer = (CustomLinearLayout) findViewById(R.id.home_screen_ctn_cloud);
        cloudContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetController.getInstance().hasInternet()) {
                    openCloud();
                } else {
                    showInternetRequired();
                }
            }
        });

        // Sets the starting state from the current connectivity; later changes arrive through
        // update once registerReceivers adds this observer.
        setButtonsEnabled(InternetController.getInstance().hasInternet());

        findViewById(R.id.home_screen_ctn_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // REQUEST_FILES is matched in onRequestPermissionsResult to open files once the
                // permission is granted.
                if (!permissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage,
                            PermissionHelper.REQUEST_FILES);
                    startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_FILES_PERMISSION_REQUEST));
                } else {
                    openFiles();
                }
            }
        });

        findViewById(R.id.home_screen_ctn_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // REQUEST_PHOTOS is matched in onRequestPermissionsResult to open photos once the
                // permission is granted.
                if (!permissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage,
                            PermissionHelper.REQUEST_PHOTOS);
                    startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PHOTOS_PERMISSION_REQUEST));
                } else {
                    openPhotos();
                }
            }
        });

        // Notifications button opens the job history
        int notificationsBadgeColor = getResources().getColor(R.color.eprint_white);
        View notificationsButton = findViewById(R.id.button_notifications);
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(launchIntent);
                intent.setClass(EprintHomeActivity.this, JobHistoryActivity.class);
                ActivityLauncher.launch(EprintHomeActivity.this, intent);
            }
        });
        notificationsBadge = new BadgeView(this, notificationsButton);
        notificationsBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_badge_notifications));
        notificationsBadge.setTextColor(notificationsBadgeColor);
        // Sets the badge once as the screen is built; NotificationCountReceiver updates it again
        // when the count changes.
        BadgeHelper.updateBadge(true, notificationsBadge);
    }

    /**
     * Only InternetController notifications are handled, and their payload is unboxed as the
     * connectivity flag that enables or disables the network sources.
     */
    @Override
    public void update(EprintObservable observable, Object o) {
        if (observable instanceof InternetController) {
            setButtonsEnabled((boolean) o);
        }
    }

    /**
     * Disables swipe-to-refresh while a fragment list scrolls, so a scroll gesture at the top is
     * not taken as a pull.
     */
    @Override
    public void onScrollingChanged(boolean isScrolling) {
        swipeRefreshLayout.setEnabled(!isScrolling);
    }

    /**
     * Wraps the base context with CalligraphyContextWrapper, so views inflated for this activity
     * go through that library's font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Called from onResume and undone by unregisterReceivers from onPause.
     */
    protected void registerReceivers() {
        registerReceiver(activationReceiver, new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED"));
        registerReceiver(accountRemovedReceiver, new IntentFilter("com.hpeprint.intent.action.ACCOUNT_REMOVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(recentDataReceiver, new
                IntentFilter("com.hpeprint.intent.action.RESET_RECENT_DATA"));

        InternetController.getInstance().addObserverAndNotify(this, true);
    }

    /**
     * Leaves the local recentDataReceiver registered, so reset broadcasts sent while paused still
     * set needsRefresh; onDestroy removes it.
     */
    protected void unregisterReceivers() {
        unregisterReceiver(activationReceiver);
        unregisterReceiver(accountRemovedReceiver);
        InternetController.getInstance().deleteObserver(this);
    }

    /**
     * The flag is written false before the dialog is shown, so it appears at most once even if the
     * screen is left while it is open. onResume calls this only after diagnostics consent.
     */
    void showWhatsNewIfNeeded() {
        SharedPreferences sharedPreferences = EprintApplication.getAppContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean showWhatsNew = sharedPreferences.getBoolean(SHOW_WHATS_NEW_KEY, true);
        if (showWhatsNew) {
            // Show only once
            sharedPreferences.edit().putBoolean(SHOW_WHATS_NEW_KEY, false).apply();
            SmartAppTipDialogFragment smartAppDialogFragment = new SmartAppTipDialogFragment();
            smartAppDialogFragment.show(getFragmentManager(), "new_home_screen");
        }
    }

    /**
     * Order matters: the fragment list must exist before initFragments, launchIntent before the
     * click listeners that copy it, and permissionHelper before setupHomeButtons and initFragments
     * use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityTracker.onCreate(this);
        Logger.info(TAG, "Starting " + EprintApplication.getAppTitle());

        fragments = new ArrayList<>();

        setContentView(R.layout.home_screen);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        permissionHelper = new PermissionHelper(this);
        nfcHandler = new NfcHelper(this);

        registerReceiver(notificationReceiver, new IntentFilter("com.hpeprint.intent.action.UPDATE_NOTIFICATION_COUNT"));

        launchIntent = getIntent();

        // Used only for the log line, whose logged value equals
        // EprintApplication.getEnabledFlag().
        final boolean launchedDirectly = !EprintApplication.getEnabledFlag();
        Logger.info(TAG, "Launched by 3rd app? " + !launchedDirectly);

        // Ask for diagnostics and usage consent if not yet accepted
        if (!EprintApplication.getDiagnosticsManager().isAccepted()) {
            // Setup continues while the consent screen is shown.
            Intent intent = new Intent(this, DiagnosticsAndUsageActivity.class);
            // The request code is checked in onActivityResult. If consent is still not given, the
            // home screen finishes.
            ActivityLauncher.launchForResult(this, intent, DiagnosticsAndUsageActivity.REQUEST_CODE);
        }

        setupSettingsAndRefresh();
        setupHomeButtons();
        initFragments();

        // Basic app init
        ((EprintApplication) EprintApplication.getAppContext()).runBasicInit();
    }

    /**
     * The new intent is only checked for NFC content and does not replace launchIntent, so child
     * screens keep receiving the original intent's extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "::onNewIntent");
        if (!NfcHelper.isNfcPerformingTask() && nfcHandler.parseNfcIntent(intent) != null) {
            Toast.makeText(this, R.string.cNFCSelectContent, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the two receivers that live for the whole activity; the others were already removed
     * in onPause.
     */
    @Override
    public void onDestroy() {
        PinRegistrationActivity.cancelActivationNotification();
        ActivityTracker.onDestroy(this);
        nfcHandler.nfcOnDestroy();
        unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recentDataReceiver);

        super.onDestroy();
    }

    /**
     * Handles only the consent request; the phone subclass calls this first and then handles its
     * own request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == DiagnosticsAndUsageActivity.REQUEST_CODE &&
                !EprintApplication.getDiagnosticsManager().isAccepted()) {
            // Data usage not accepted
            Logger.error(TAG, "Data usage is not accepted, finishing");
            finish();
        }
    }

    /**
     * Runs instead of recreation when the activity handles the change itself; setup runs again to
     * bind fresh listeners and badges, while the fragments stay as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsIntents.sendOrientationEvent(newConfig);
        // Re-bind the toolbar and home buttons
        setupSettingsAndRefresh();
        setupHomeButtons();
    }

    @Override
    protected void onPause() {
        nfcHandler.nfcOnPause();
        unregisterReceivers();
        super.onPause();
    }

    /**
     * Only the first permission and result are forwarded, as each request asks for one permission.
     * When granted, the source matching the request code opens and both storage fragments reload
     * now that storage is readable; a denial does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length >= 1 && grantResults.length >= 1) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0], new PageChangeListener() {
                @Override
                public void onPermissionResult(int requestCode, boolean granted) {
                    if (granted) {
                        switch (requestCode) {
                            case PermissionHelper.REQUEST_FILES:
                                openFiles();
                                break;
                            case PermissionHelper.REQUEST_PHOTOS:
                                openPhotos();
                                break;
                            default:
                                break;
                        }
                        filesFragment.refresh();
                        photosFragment.refresh();
                    }
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        // Runs only when returning from a stopped state, before the base restart.
        startCloudDiscovery();
        super.onRestart();
    }

    /**
     * Receivers are registered here rather than in onCreate so connectivity and account changes
     * are only handled while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntelligentFileDeletion.requestFlushIfDue();

        PendingActionsManager.getInstance().deactivateCurrent();

        startAnalyticsServices();

        nfcHandler.nfcOnResume();
        updateNotificationBadge();

        registerReceivers();

        SharedPreferences settings = EprintApplication.getAppContext().getSharedPreferences("PERMISSION_PREFS", Context.MODE_PRIVATE);

        // The PERMISSION_GRANTED key is removed after use so the reload happens once per grant.
        if (settings.getBoolean("PERMISSION_GRANTED", false)) {
            // the user has granted the permission, refresh the archive in order to display the files
            filesFragment.refresh();
            photosFragment.refresh();

            // clean the shared preferences
            SharedPreferences.Editor sharedEditor = settings.edit();
            sharedEditor.remove("PERMISSION_GRANTED");
            sharedEditor.apply();
        }

        // A pending reset goes through refreshHandler and skips updateFragments for this resume;
        // otherwise updateFragments syncs the storage fragments with the permission state.
        if (needsRefresh) {
            refreshHandler.sendEmptyMessage(0);
            needsRefresh = false;
        } else {
            updateFragments();
        }

        if (EprintApplication.getDiagnosticsManager().isAccepted()) {
            showWhatsNewIfNeeded();
        }
    }

    /**
     * Bound to the main looper so refreshFragments runs on the UI thread; the message content is
     * ignored.
     */
    Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refreshFragments();
        }
    };

    /**
     * Sends five analytics events on every resume, two of them built from launchIntent.
     */
    protected void startAnalyticsServices() {
        startService(AnalyticsIntents.connectionTypeEvent());
        startService(AnalyticsIntents.printPathEvent(launchIntent));
        startService(AnalyticsIntents.printerModelEvent(launchIntent));
        startService(AnalyticsIntents.activationEvent());
        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_HOME_SCREEN));
    }

    /**
     * The settings badge shows "1" while registration is pending; the isShown checks make each
     * branch act only when the badge state has to change.
     */
    protected void updateNotificationBadge() {
        if (EprintAccounts.isRegistrationPending(this)) {
            if (!settingsBadge.isShown()) {
                settingsBadge.setText("1");
                settingsBadge.a();
            }
        } else {
            if (settingsBadge.isShown()) {
                settingsBadge.b(true);
            }
        }
    }

}
