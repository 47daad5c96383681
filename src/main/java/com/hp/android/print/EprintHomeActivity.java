/*
 * Base home screen that shows a splash view over the home layout, wires a settings button with a
 * badge, and hands the activity's own launch intent, stamped with the selected printer, to each
 * screen it opens. Subclasses supply the entry views through bindViews and the enabled or disabled
 * look of an entry through setEntryEnabled. onCreate and onConfigurationChanged both inflate the
 * layout and then run setupSettingsButton, bindViews and hideSplashScreen in that order, since
 * hiding the splash needs the splashView that bindViews assigns. Resume sends analytics, starts
 * NFC foreground handling, refreshes the badge and registers receivers; pause stops NFC and
 * unregisters them.
 */
package com.hp.android.print;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.auth.AuthUtils;
import com.hp.android.print.job.JobNotificationDialogActivity;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.discovery.CloudDiscoveryService;
import com.hp.android.print.printer.manager.PrinterManager;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.android.print.settings.SettingsActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.EventObserver;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsUrl;
import com.hp.android.services.analytics.AnalyticsUtils;
import com.hp.eprint.utils.AccountStateNotifier;
import com.hp.eprint.utils.ActivityLifecycleTracker;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Home screen of the eprint app.
 */
public abstract class EprintHomeActivity extends JobNotificationDialogActivity
        implements EventObserver {

    /**
     * Read by hideSplashScreen; when true the splash fades out after a delay, and the extra is
     * then removed so later calls hide the splash at once.
     */
    public static final String EXTRA_SHOW_SPLASH_SCREEN = "SHOW_SPLASH_SCREEN";
    /**
     * The phone subclass uses this as the key of its show-once cloud promo flag in shared
     * preferences, not as an intent extra.
     */
    public static final String EXTRA_SHOW_CLOUD_PRINTING = "SHOW_CLOUD_PRINTING";
    private static final String HOME_SCREEN_PREFS = "HOME_SCREEN";
    /**
     * The splash stays fully visible for this long before the fade starts, so with
     * FADE_DURATION_MS it is gone after about 2000 ms.
     */
    private static final int SPLASH_DELAY_MS = 1500;
    private static final int FADE_DURATION_MS = 500;
    static final String TAG = EprintHomeActivity.class.getName();

    /**
     * NFC.
     */
    private NfcHelper nfcHelper;

    /**
     * Receives the activation completed broadcast.
     */
    protected final EventReceiver activationReceiver = new EventReceiver(this);

    /**
     * Receives the account removed broadcast.
     */
    protected final EventReceiver accountRemovedReceiver = new EventReceiver(
            this);

    /**
     * Configured printers.
     */
    protected PrinterManager printerManager = PrinterManager.getInstance();

    /**
     * Badge on the settings button.
     */
    protected BadgeView settingsBadge;

    /**
     * Intent to launch next screen.
     */
    protected Intent launchIntent;

    /**
     * Splash screen view.
     */
    protected View splashView;

    /**
     * Notifications badge.
     */
    protected BadgeView notificationBadge;

    /**
     * Shows a toast message for entries that are currently disabled.
     */
    protected View.OnClickListener toastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setEntryEnabled attaches this listener to disabled entries, so tapping one shows
            // this long toast instead of opening a screen.
            Toast.makeText(EprintHomeActivity.this,
                    R.string.cInternetConnectionRequired, Toast.LENGTH_LONG)
                    .show();
        }
    };

    /**
     * Hook called once from onCreate, before the views are bound; the phone subclass overrides it.
     */
    void showCloudPromo() {
        // Do nothing
    }

    /**
     * Runs after each layout inflation, building a new BadgeView around the freshly found button,
     * so settingsBadge points at the button of the current layout.
     */
    private void setupSettingsButton() {
        View settingsButton = findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // launchIntent is read when the button is clicked, by which time onCreate has set
                // it; the printer is stamped before the component is switched to settings.
                prepareLaunch();
                launchIntent.setComponent(new ComponentName(EprintHomeActivity.this, SettingsActivity.class));
                ActivityLauncher.launch(EprintHomeActivity.this, launchIntent);
            }
        });

        // Parsed as white and applied below as the badge's text colour.
        int badgeBgColor = Color.parseColor("#FFFFFF");

        settingsBadge = new BadgeView(this, settingsButton);
        settingsBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_badge_notifications));
        settingsBadge.setTextColor(badgeBgColor);
    }

    private void hideSplashScreen() {
        // Only a launch intent carrying the flag gets the delayed fade; configuration changes and
        // launches without it hide the splash at once.
        if (launchIntent.getBooleanExtra(EXTRA_SHOW_SPLASH_SCREEN, false)) {
            Logger.debug(TAG, "Hiding Splash Screen with animation.");
            hideSplashAnimated();
            // Removing the flag stops a later onConfigurationChanged, which calls this method
            // again, from replaying the delay and fade, and keeps the flag off the intents passed
            // to later screens.
            launchIntent.removeExtra(EXTRA_SHOW_SPLASH_SCREEN);
        } else {
            Logger.debug(TAG, "Hiding Splash Screen w/o animation.");
            hideSplashImmediately();
        }
    }

    // After a delay, fades the splash view out and requests the location
    private void hideSplashAnimated() {
        // A Handler built with no arguments uses the calling thread's looper, here the main
        // thread, so the runnable touches views on the UI thread after SPLASH_DELAY_MS.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeOutSplash();
                // The location request is only attempted on this animated path, not when the
                // splash is hidden immediately.
                requestLocation();
            }
        }, SPLASH_DELAY_MS);
    }

    // No animation: hides the splash view and re-adds it to its parent
    private void hideSplashImmediately() {
        // The parent must be a ViewGroup or the cast throws; addView with no index appends the
        // splash as the parent's last child, where it stays GONE and takes no space.
        ViewGroup splashParent = (ViewGroup) splashView.getParent();
        splashParent.removeView(splashView);
        splashView.setVisibility(View.GONE);
        splashParent.addView(splashView);
    }

    private void fadeOutSplash() {
        // Fades from opaque to transparent; the end callback makes the view GONE, because an alpha
        // animation alone leaves the view's visibility unchanged and it would reappear opaque.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(FADE_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                hideSplashImmediately();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        splashView.startAnimation(animation);
    }

    private void requestLocation() {
        // Sends the request only for a signed-in user with a pending request, then clears the
        // pending flag so it is sent once until something sets the flag again.
        if(isSignedIn() && LocationUtils.isRequestPending(this)){
            startService(AnalyticsUtils.urlIntent(AnalyticsUrl.URL_LOCATION_REQUEST));
            LocationUtils.setRequestPending(this, false);
        }
    }

    private boolean isSignedIn() {
        return AuthUtils.isSignedIn(this);
    }

    /**
     * Called only from onRestart, so discovery runs when the activity comes back after being
     * stopped, not on first creation.
     */
    private void startCloudDiscovery() {
        Intent intent = new Intent(this, CloudDiscoveryService.class);
        intent.setAction(CloudDiscoveryService.ACTION_DISCOVER);
        startService(intent);
    }

    abstract void setEntryEnabled(boolean enabled, View container, View icon,
            TextView label);

    /**
     * This method is invoked either after the activity is created or after an
     * orientation change.
     *
     * This method is expected to bind to resources of the configured context.
     */
    abstract void bindViews();

    /**
     * Called from onCreate and from every onResume; subscribing to AccountStateNotifier is what
     * delivers sign-in changes to update in the subclass.
     */
    protected void registerReceivers() {
        registerReceiver(activationReceiver,
                new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED"));

        registerReceiver(accountRemovedReceiver,
                new IntentFilter("com.hpeprint.intent.action.ACCOUNT_REMOVED"));

        AccountStateNotifier.getInstance().register(this, true);
    }

    /**
     * Called from onPause; undoes the two receiver registrations and the notifier subscription
     * made in registerReceivers.
     */
    protected void unregisterReceivers() {
        unregisterReceiver(activationReceiver);
        unregisterReceiver(accountRemovedReceiver);

        AccountStateNotifier.getInstance().unregister(this);
    }

    /**
     * Carries over currently selected printer to the next screen.
     */
    protected void prepareLaunch() {
        // launchIntent is the intent that started this activity, reused for every screen opened
        // from here, so the printer extra and any earlier extras travel with it.
        IntentUtils.putSelectedPrinter(launchIntent, printerManager.getSelectedPrinter());
    }

    /**
     * Runs on every resume and starts five analytics service requests; the launched and source
     * requests are built from the launch intent.
     */
    protected void sendHomeAnalytics() {
        startService(AnalyticsUtils.sessionIntent());
        startService(AnalyticsUtils.launchedIntent(launchIntent));
        startService(AnalyticsUtils.sourceIntent(launchIntent));
        startService(AnalyticsUtils.deviceIntent());
        startService(AnalyticsUtils.urlIntent(AnalyticsUrl.URL_HOME_SCREEN));
    }

    /**
     * Shows a fixed text of 1 whenever something is unread, whatever the count, and hides the
     * badge otherwise; each branch acts only when the badge is not already in the wanted state.
     */
    protected void updateNotificationBadge(){
        if(AuthUtils.hasUnread(this)){
            if(!settingsBadge.isShown()) {
                settingsBadge.setText("1");
                settingsBadge.a();
            }
        } else if (settingsBadge.isShown()) {
            settingsBadge.b(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs results that are not OK or carry no data; the subclass handles successful
        // results after calling this.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Logger.debug(TAG, "EPrintHomeActivity.onActivityResult requestCode: " + requestCode + " data: " + data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsUtils.trackConfiguration(newConfig);
        // The layout is inflated again, so every view reference and the settings badge are rebuilt
        // below before the splash is hidden.
        setContentView(R.layout.home_screen);

        setupSettingsButton();
        bindViews();
        hideSplashScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleTracker.trackCreate(this);

        Logger.debug(TAG, "Starting " + EprintApplication.getVersionName());
        setContentView(R.layout.home_screen);

        // Created here because onResume and onPause call into it on every cycle.
        nfcHelper = new NfcHelper(this);

        // Must be set before hideSplashScreen reads its extra and before any click runs
        // prepareLaunch.
        launchIntent = getIntent();

        Logger.debug(TAG, "Launched by 3rd app? " + EprintApplication.isLaunchedByThirdApp().booleanValue());

        showCloudPromo();

        setupSettingsButton();
        bindViews();
        hideSplashScreen();
        registerReceivers();

        ((EprintApplication) EprintApplication.getInstance()).initialize();
    }

    @Override
    public void onDestroy() {
        PinRegistrationActivity.clearPending();
        ActivityLifecycleTracker.trackDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "::onNewIntent");

        // Short-circuits so readTag is not called while NFC handling is busy; the toast appears
        // only when a tag was read from the intent.
        if (NfcHelper.isBusy() || nfcHelper.readTag(intent) == null) {
            // Not our intent
        } else {
            Toast.makeText(this, R.string.cNFCSelectContent, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        // Stops the NFC foreground handling that onResume started, before the activity leaves the
        // foreground.
        nfcHelper.stopForeground();

        unregisterReceivers();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        startCloudDiscovery();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        sendHomeAnalytics();
        nfcHelper.startForeground();

        updateNotificationBadge();
        registerReceivers();
        super.onResume();
    }

}
