/*
 * Application subclass that sets up the app's shared state when the process starts and exposes it
 * through static accessors. Those accessors read the single instance that onCreate stores.
 * attachBaseContext catches any failure in the base attach and turns it into a blocking error
 * dialog, or a toast sequence, that ends the process. onCreate stores the instance first, then
 * starts the WPrintConnection library, location updates, diagnostics and analytics, the title
 * string, Picasso and the default font. runBasicInit is called separately and starts the job
 * database and print-related services. The Wi-Fi Direct discovery object is built on first request
 * on its own handler thread, and it feeds the printers it finds into the DiscoveryManager.
 */
package com.hp.android.print;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserManager;
import android.support.annotation.MainThread;
import android.support.multidex.MultiDexApplication;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.cloudproviders.dropbox.DropboxThumbnailHandler;
import com.hp.android.print.cloudproviders.onedrive.OneDriveImageRequestHandler;
import com.hp.android.print.diagnosticsandusage.DiagnosticsManager;
import com.hp.android.print.job.JobDatabase;
import com.hp.android.print.job.JobNotificationService;
import com.hp.android.print.printer.discovery.CloudDiscoveryService;
import com.hp.android.print.printer.discovery.PplDiscoveryService;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.android.print.utils.DeviceInfo;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.ServiceIntentRouter;
import com.hp.android.print.webbrowser.WebBrowserFragment;
import com.hp.eprint.local.wprint.WPrintConnection;
import com.hp.eprint.utils.AppConfig;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class EprintApplication extends MultiDexApplication {
    public static final String DOLLAR_SIGN = "$";
    private final static String TAG = "EprintApplication";

    private DiagnosticsManager diagnosticsManager;

    /**
     * 40 * 1000 / 2 gives 20000 ms, the delay used by scheduleDelayedMessage.
     */
    private static final int DISPATCH_DELAY_MS = 40 * 1000 / 2;


    /**
     * Keeps a reference to the application itself.
     */
    private static EprintApplication sInstance = null;
    /**
     * Doubles as the SharedPreferences file name in getPreferences; it stays null until onCreate
     * sets it after initAnalytics.
     */
    private static String packageName = null;
    private static String appTitle = null;
    private static String nativeLibraryDir = null;
    /**
     * Starts as true and is only written and read through setEnabledFlag and getEnabledFlag.
     */
    private static Boolean sEnabledFlag = true;

    /**
     * Set to true by runBasicInit once the job database is initialized.
     */
    private static Boolean sBootstrapped = false;
    private static boolean sOpenedBy3thApp = false;


    public static EprintApplication getInstance() {
        return sInstance;
    }

    /**
     * MultiDexApplication installs its secondary dex files during this call. Any Throwable is
     * logged and shown to the user, and showInstallErrorDialog then ends the process through
     * System.exit.
     */
    @Override
    protected void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(base);
        } catch (Throwable t) {
            Logger.error(TAG, "Error installing application " + t + " " + t.getClass());
            showInstallErrorDialog(base, t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Tries three levels of fallback: localized strings or hard-coded ones, a Holo-themed builder
     * or a plain one, and finally a toast sequence when no alert window can be made. The calling
     * thread blocks on the latch until the alert thread finishes, then exits the process.
     */
    private void showInstallErrorDialog(final Context context, final Throwable exception) {

        String cOopsString;
        String cIncorrectInstallString;
        String cOkString;

        // Try to get production strings, if it fails go ahead with the default strings
        try {
            // Resources may be unreachable when the install is broken, so any Throwable here
            // switches to the literal strings below.
            cOopsString = context.getString(R.string.cOops);
            cIncorrectInstallString = context.getString(R.string.cIncorrectInstall);
            cOkString = context.getString(R.string.cOK);
        } catch (Throwable e) {
            Logger.error(TAG, "Can't access localizable resources, go ahead with default strings");
            cOopsString = "Oops!";
            cIncorrectInstallString = "Sample  Print is installed incorrectly. To resolve this issue please uninstall Sample Print and install it again";
            cOkString = "OK";
        }

        final String title = cOopsString;
        final String message = cIncorrectInstallString;
        final String okString = cOkString;

        // Try to create a dialog, if it fails we display the toast
        AlertDialog.Builder dialogBuilder = null;
        try {
            // If the themed builder cannot be created, a plain builder is tried. If that also
            // fails, builder stays null and the toast path is taken.
            dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Light_Dialog);
        } catch (Throwable t) {
            try {
                dialogBuilder = new AlertDialog.Builder(context);
            } catch (Throwable tt) {
                Logger.error(TAG, "Can't create the dialog, go ahead displaying the toast");
            }
        }

        final AlertDialog.Builder builder = dialogBuilder;
        // Count of 1: the alert thread releases it exactly once, either after its looper loop
        // ends, when no looper exists, or when it catches an error.
        final CountDownLatch latch = new CountDownLatch(1);

        // The dialog runs on a new thread with its own Looper because the calling thread is about
        // to block on the latch and cannot process UI messages.
        Thread alertThread = new Thread() {
            public void run() {
                Logger.error(TAG, "Alert thread is running");
                try {
                    // Warning: Looper won't create if already exists
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();

                    if (looper == null) {
                        // No looper available: nothing can be shown, just release the waiting thread.
                        latch.countDown();
                    } else {

                        final AlertDialog alert;

                        if (builder != null) {
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setPositiveButton(okString,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Quitting the looper ends Looper.loop below, which
                                            // releases the latch and lets the waiting thread exit
                                            // the process.
                                            looper.quit();
                                        }
                                    });
                            alert = builder.create();
                        } else {
                            alert = null;
                        }

                        Window alertWindow = null;
                        if (alert != null) {
                            alertWindow = alert.getWindow();
                        }

                        if (alertWindow != null) {
                            Logger.error(TAG, "Alert is available, present it");
                            // TYPE_TOAST lets the alert window be added from a plain Context,
                            // which has no activity window token.
                            alertWindow.setType(WindowManager.LayoutParams.TYPE_TOAST);
                            alert.show();
                        } else {
                            Logger.error(TAG, "Alert is not available try to display the toast");
                            // This handler is bound to the alert thread's looper prepared above,
                            // so the posted runnables only run inside Looper.loop.
                            final Handler handler = new Handler();
                            final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

                            // Shows the toast at 0, 2000, 4000 and 6000 ms, so the message stays
                            // visible through repeated long toasts. The runnable below quits the
                            // looper at 10000 ms.
                            for (int i = 0; i < 4; ++i) {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        toast.show();
                                    }
                                }, i * 2000);
                            }

                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    looper.quit();
                                }
                            }, 10000);
                        }

                        // Blocks until looper.quit is called, either from the OK button or from
                        // the 10-second runnable.
                        Looper.loop();
                        latch.countDown();

                    }
                } catch (Throwable t) {
                    Logger.error(TAG, "Worker thread running error " + t);
                    latch.countDown();
                }
            }
        };

        Logger.error(TAG, "Running alert thread");
        alertThread.start();
        try {
            Logger.error(TAG, "Main thread: waiting for alert thread");
            // Waits until the alert thread counts the latch down.
            latch.await();
        } catch (final InterruptedException e) {
            Logger.error(TAG, "Main thread: wait interrupted");
        } finally {
            Logger.error(TAG, "Main thread: done, exiting");
            // The process ends here whether the wait completed or was interrupted, so this method
            // never returns normally.
            System.exit(0);
        }
    }

    public static void setEnabledFlag(Boolean flagEnabled) {
        sEnabledFlag = flagEnabled;
    }

    public static void setBootstrapped(boolean bootstrapped) {
        sBootstrapped = bootstrapped;
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static Context getAppContext() {
        return sInstance;
    }

    public static String getAppTitle() {
        return appTitle;
    }

    public static String getNativeLibraryDir() {
        return nativeLibraryDir;
    }

    /** The folder the app's native libraries are installed in. */
    public static String getAppNativeLibPath() {
        return getNativeLibraryDir();
    }

    public static Boolean getEnabledFlag() {
        return sEnabledFlag;
    }

    public static Boolean getBootstrapped() {
        return sBootstrapped;
    }

    /** Set when another app handed over the content to print. */
    public static void setOppenedBy3thApp(boolean openedBy3thApp) {
        sOpenedBy3thApp = openedBy3thApp;
    }

    public static boolean getOppenedBy3thApp() {
        return sOpenedBy3thApp;
    }

    /**
     * Valid only after onCreate has set both sInstance and packageName.
     */
    public static SharedPreferences getPreferences() {
        return sInstance.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    public static DiagnosticsManager getDiagnosticsManager() {
        return sInstance.diagnosticsManager;
    }

    /**
     * Needs sInstance and its DiagnosticsManager, so onCreate calls it only after creating the
     * manager. Crash reporting and analytics are controlled by two separate consent checks.
     */
    public static void initAnalytics() {
        DiagnosticsManager instance = getDiagnosticsManager();
        boolean isCrashReportingEnabled = instance.isDataCollectionAllowed();
        boolean isAnalyticsEnabled = instance.isAcceptedAndAllowApplications();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getAppContext());

        // setting "Dry run" (the real data is not sent while it's true)
        analytics.setDryRun(!isAnalyticsEnabled);

        if (isAnalyticsEnabled) {
            // setting custom "Dispatch period"
            analytics.setLocalDispatchPeriod(AppConfig.getInt("dispatchPeriod"));
        }

        if (isCrashReportingEnabled) {
            // Crashlytics is registered with Fabric only when data collection is allowed.
            // Otherwise no crash kit is started for this process.
            Fabric.with(getAppContext(), new Crashlytics());
        }
    }

    public static void scheduleDelayedMessage() {
        // Posts an empty message with what = 0 to the AnalyticsHandler after DISPATCH_DELAY_MS,
        // which is 20 seconds.
        AnalyticsHandler.getInstance().sendEmptyMessageDelayed(0, DISPATCH_DELAY_MS);
    }

    @SuppressLint("NewApi")
    public static boolean isAccountModificationRestricted() {
        // UserManager.getUserRestrictions is available from API 18. On older versions this always
        // reports no restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            UserManager userManager = (UserManager) sInstance.getSystemService(Context.USER_SERVICE);
            Bundle userRestrictions = userManager.getUserRestrictions();
            if (userRestrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)) {
                return true;
            }
        }
        return false;
    }

    /** A restricted profile may not add or change accounts. */
    public static boolean isRestrictedProfile() {
        return isAccountModificationRestricted();
    }

    /**
     * Returns an empty string when the package lookup fails. Otherwise it returns the versionName
     * as stored, which initAppTitle checks for null.
     */
    public static String getVersionName() {

        String versionName = "";
        try {
            PackageInfo pInfo = sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(TAG, "exception while getting versionName via sApplication ", e);
        }
        return versionName;
    }


    /**
     * Access to a global instance of the Wi-Fi Direct manager.
     *
     * @return Wi-Fi Direct manager instance
     */
    @MainThread
    public static com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery getWifiDirectManager() {
        return getInstance().getOrCreateWifiDirectManager();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every static accessor used below, including getAppContext and
        // getDiagnosticsManager, reads sInstance.
        sInstance = this;

        WPrintConnection.initLibrary();

        //start location monitoring
        LocationUtils.startLocationUpdates(this);
        // The DiagnosticsManager must exist before initAnalytics runs on the next line.
        diagnosticsManager = new DiagnosticsManager(this);
        initAnalytics();
        packageName = sInstance.getPackageName();
        initAppTitle();

        // A first-time user who has not accepted the diagnostics terms has any stored account
        // removed. AsyncTask.execute runs the removal off the main thread.
        if (!diagnosticsManager.isAccepted() && diagnosticsManager.isFirstTimeUser()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    EprintAccounts.removeAccount(EprintApplication.this);
                }
            });
        }

        DeviceInfo.logDeviceInfo();
        nativeLibraryDir = this.getApplicationInfo().nativeLibraryDir;


        // Builds the Picasso singleton with extra request handlers for Dropbox thumbnails and
        // OneDrive images, loaded on a cached thread pool. setSingletonInstance throws if Picasso
        // already created its default instance, so this has to run before any other Picasso use.
        Picasso.Builder builder = new Picasso.Builder(getAppContext());
        builder.addRequestHandler(new DropboxThumbnailHandler());
        builder.addRequestHandler(new OneDriveImageRequestHandler());
        builder.executor(Executors.newCachedThreadPool());
        Picasso picasso = builder.build();
        Picasso.setSingletonInstance(picasso);

        // Makes this font asset the default for text views that CalligraphyContextWrapper wraps.
        // The fontPath attribute can override it per view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HPSimplified_Lt.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // Writes WasLaunched = true only when the key is absent, so an existing value is kept on
        // later launches.
        SharedPreferences sp = getSharedPreferences(LAUNCH_INFO_PREFS, Context.MODE_PRIVATE);
        if (!sp.contains(WAS_LAUNCHED_KEY))
            sp.edit().putBoolean(WAS_LAUNCHED_KEY, true).apply();

    }

    /**
     * Run basic application initialization logic.
     */
    public void runBasicInit() {
        final Context ctx = sInstance;
        Logger.info(TAG, "Executing basic initialization logic");

        InternetController.getInstance();
        JobDatabase.initialize(ctx);

        // remember that we have completed our initial startup
        EprintApplication.setBootstrapped(true);

        // The remaining steps hand work to services by intent: old-job deletion through
        // ServiceIntentRouter, a cloud data sync, a reset of PplDiscoveryService printer data, and
        // the job notification check.
        ServiceIntentRouter.routeIntent(ctx, new Intent("com.hpeprint.intent.action.DELETE_OLD_JOBS"));


        Intent syncActionIntent = new Intent(CloudDiscoveryService.SYNC_DATA_IF_NEEDED_ACTION);
        // setClass makes the intent explicit, so the action is delivered only to
        // CloudDiscoveryService.
        syncActionIntent.setClass(ctx, CloudDiscoveryService.class);
        ctx.startService(syncActionIntent);


        Intent pplResetIntent = new Intent("com.hpeprint.intent.action.RESET_PRINTER_DATA");
        pplResetIntent.setClass(ctx, PplDiscoveryService.class);
        ctx.startService(pplResetIntent);

        // start job notification service
        Intent intent = new Intent(ctx, JobNotificationService.class);
        intent.setAction(JobNotificationService.ACTION_SHOW_IF_NEEDED);
        ctx.startService(intent);

        // Resets the web browser's stored state and then shows the activation notification, after
        // the services above have been started.
        WebBrowserFragment.clearState();

        PinRegistrationActivity.showActivationNotification();
    }


    /**
     * Builds "name version, code". For example, app_name "Print", versionName "4.1" and
     * VERSION_CODE 12 give "Print 4.1, 12". The version part is skipped when versionName is null
     * or empty.
     */
    private void initAppTitle() {
        appTitle = getString(R.string.app_name);
        String versionName = getVersionName();
        // The version code is the build constant here rather than read from the package.
        String versionCode = Integer.toString(AppConstants.VERSION_CODE);

        if (versionName != null && !versionName.equals("")) {
            appTitle += " " + versionName;
        }

        // Integer.toString always yields digits, with a minus sign for negatives, so the code part
        // is always appended.
        if (versionCode != null && !versionCode.equals("")) {
            appTitle += ", " + versionCode;
        }

        Logger.verbose(TAG, appTitle + " instantiated");

    }


    /**
     * Get or create new Wi-Fi Direct manager
     *
     * @return Wi-Fi Direct manager
     */
    private com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery getOrCreateWifiDirectManager() {
        // Created lazily with no locking; the @MainThread annotation on the public accessor marks
        // the main thread as the calling thread.
        if (wifiDirectManager != null) {
            return wifiDirectManager;
        }
        // The discovery object runs its work on this dedicated HandlerThread's looper. The thread
        // is started before its looper is read, because getLooper returns null for a thread that
        // has not started.
        HandlerThread thread = new HandlerThread("WiFiDirectManager");
        thread.start();
        wifiDirectManager = new com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery(this, thread.getLooper());

        // Discovery events are ignored. Each update adds every listed printer to the
        // DiscoveryManager singleton.
        wifiDirectManager.addPrinterListener(new com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery.PrinterListener() {
            @Override
            public void onDiscoveryEvent(com.hp.android.print.printer.discovery.p2p.ConnectionEvents.ConnectionEvent status) {
            }

            @Override
            public void onPrintersUpdated(Collection<? extends WifiP2pPrinter> printers) {
                final DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
                for (WifiP2pPrinter printer : printers) {
                    discoveryManager.addPrinter(printer);
                }
            }

        });


        // Keeps InternetController informed of the current Wi-Fi Direct device whenever it
        // changes.
        wifiDirectManager.setDeviceListener(new com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery.DeviceListener() {
            @Override
            public void onDeviceChanged(WifiP2pDevice wifiDirectDevice) {
                InternetController.getInstance().setWifiP2pDevice(wifiDirectDevice);
            }
        });
        return wifiDirectManager;
    }


    /**
     * Wi-Fi Direct Manager instance, created on first access.
     */
    private com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery wifiDirectManager;

    /**
     * Preferences file and key for the first-launch flag written at the end of onCreate.
     */
    private static final String LAUNCH_INFO_PREFS = "LaunchInfo";
    private static final String WAS_LAUNCHED_KEY = "WasLaunched";

}
