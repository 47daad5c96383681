package com.hp.android.print.job;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.homescreen.EprintHomeTabletActivity;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;

/**
 * Service responsible for showing a notification when there are new job notifications.
 * The service keeps two counters in the preferences: the total number of job notifications and
 * the number of new notifications that are yet to be acknowledged. Counters are incremented and
 * decremented by intents, and the status bar notification is shown or hidden accordingly.
 */
public class JobNotificationService extends IntentService {
    private static final String TAG = JobNotificationService.class.getName();
    private static final String CLASS_NAME = JobNotificationService.class.getSimpleName();
    /**
     * Action and extra names are built from the package name, so moving this class to another
     * package changes every public action string and the pref keys.
     */
    private static final String PACKAGE_NAME = JobNotificationService.class.getPackage().getName();

    /*
    The following actions identify events that change the job notifications state.  Behavior defined
    upon receiving these events executes asynchronously.
     */

    /** intent action that shows the notification if there are new notifications */
    public static final String ACTION_SHOW_IF_NEEDED = PACKAGE_NAME + ".action.SHOW_NOTIFICATION_IF_NEEDED";
    /** intent action that resets the new notification count and hides the notification */
    public static final String ACTION_HIDE_NOTIFICATION = PACKAGE_NAME + ".action.HIDE_NOTIFICATION";
    /** intent action that increments both counters and shows the notification */
    public static final String ACTION_INCREMENT_COUNTER = PACKAGE_NAME + ".action.INCREMENT_COUNTER";
    /** intent action that decreases the notification counts */
    public static final String ACTION_DECREMENT_COUNTER = PACKAGE_NAME + ".action.DECREMENT_COUNTER";
    /** intent that allows restarting new notification count without hiding notification bar */
    public static final String ACTION_CLEAR_NEW_COUNTER = PACKAGE_NAME + ".action.CLEAR_NEW_COUNTER";

    /** extra specifying number of notifications to decrease from count (default 1) */
    public static final String EXTRA_DECREMENT_COUNT = PACKAGE_NAME + ".extra.DECREMENT_COUNT";
    /** int pref specifying notification count */
    public static final String PREF_NOTIFICATION_COUNTER = PACKAGE_NAME + ".PREF_NOTIFICATION_COUNTER";
    /** pref specifying number of new notifications that are yet to be acknowledged */
    public static final String PREF_NEW_NOTIFICATION_COUNTER = PACKAGE_NAME + ".PREF_NEW_NOTIFICATION_COUNTER";
    /** Boolean extra specifying if app should open history screen upon opening app from notification panel */
    public static final String EXTRA_OPEN_HISTORY_SCREEN = "OPEN_HISTORY_SCREEN";

    /**
     * Fixed id shared by show and hide, so a later notify replaces the single job notification and
     * cancel removes it.
     */
    private static final int NOTIFICATION_ID = 6000;


    public JobNotificationService() {
        // The name passed to IntentService names its worker thread; intents are handled one at a
        // time on it, in arrival order.
        super(TAG);
    }

    /**
     * Provides value of PREF_NOTIFICATION_COUNTER pref using app preferences
     * @return the number of jobs that are notifiable
     */
    public static int getNotificationCount() {
        // Missing pref reads as 0, so a fresh install behaves as if there are no notifications.
        return getPreferences().getInt(PREF_NOTIFICATION_COUNTER, 0);
    }

    /**
     * Increments a counter that is hosted in pref with the provided key
     * @param counterKey the counter key
     */
    private static void incrementCounter(final String counterKey) {
        // get current counter from preferences
        final int currentCounter = getPreferences().getInt(counterKey, 0);
        // increment counter by 1
        final int newCounter = currentCounter + 1;
        // save counter
        saveCounter(counterKey, newCounter);
    }

    /**
     * Decrement a counter that is hosted in pref with the provided key
     * @param counterKey the counter key
     * @param decrement the number to decrement from current count
     */
    private static void decrementCounter(final String counterKey, final int decrement) {
        // get current counter from preferences
        final int currentCounter = getPreferences().getInt(counterKey, 0);
        // decrement counter
        final int newCounter = currentCounter - decrement;
        // make sure the counter does not go below 0
        saveCounter(counterKey, newCounter >= 0 ? newCounter : 0);
    }

    /**
     * Provides value of PREF_NEW_NOTIFICATION_COUNTER pref using app preferences
     * @return the number of jobs that are new (total number includes other notifications that are not new)
     */
    public static int getNewNotificationCount() {
        // Shown in the notification text; it can be reset to 0 while the total counter keeps its
        // value.
        return getPreferences().getInt(PREF_NEW_NOTIFICATION_COUNTER, 0);
    }

    /**
     * Stores new counter in preferences.  This method expects
     * a value bigger or equal to 0.
     * @param key the pref key to save
     * @param counter the new counter value to store
     */
    private static void saveCounter(final String key, final int counter) {
        Logger.info(TAG, "Updating notification counter for " + key);
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, counter);
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the read that follows in onHandleIntent already sees the new value.
        editor.apply();
        Logger.info(TAG, "New notification count for " + key + ": " + counter);
    }

    /**
     * Provides the application's SharedPreferences object
     * @return the preferences object
     */
    private static SharedPreferences getPreferences() {
        // Both counters live in the application's shared preferences, so they survive process
        // death and are read by the static getters from any component.
        return EprintApplication.getPreferences();
    }

    /**
     * Gets the resource id of the right notification icon image depending on SDK version
     * @return resource id
     */
    private int getNotificationIcon() {
        // From Lollipop on, the white logo is used; older versions get the other drawable.
        final boolean useWhiteIcon = Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.notification_hp_logo_white : R.drawable.notification_hp_logo;
    }

    private void showNotification() {
        Logger.info(TAG, "About to show job notification");
        // Swiping the notification away starts this service with ACTION_CLEAR_NEW_COUNTER, which
        // zeroes the new count but keeps the total.
        final Intent deleteIntent = new Intent(this, getClass());
        deleteIntent.setAction(JobNotificationService.ACTION_CLEAR_NEW_COUNTER);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code 0 and refreshes its extras
        // on each show.
        final PendingIntent deletePendingIntent = PendingIntent.getService(this,
                0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent contentIntent;
        // Phones open the history screen directly; tablets open the home screen with
        // EXTRA_OPEN_HISTORY_SCREEN set so it can switch to history.
        if (DialogUtils.isPortraitRequired()) {
            contentIntent = new Intent(this, JobHistoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            contentIntent = new Intent(this, EprintHomeTabletActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra(EXTRA_OPEN_HISTORY_SCREEN, true);
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // make notification text
        String text = null;
        // Picks plural, singular or generic text: 3 gives the plural string with 3, 1 the singular
        // string, 0 the "see all" string.
        final int notificationCount = getNewNotificationCount();
        if (notificationCount > 1) {
            text = String.format(getString(R.string.cYouHaveNewNotifications), notificationCount);
        } else if (notificationCount > 0) {
            text = String.format(getString(R.string.cYouHaveNewNotification), notificationCount);
        } else {
            text = getString(R.string.cSeeAllNotifications);
        }

        // get notification icon resource
        final int icon = getNotificationIcon();
        // getNotification() builds the notification; setWhen uses the current time so each show
        // updates the timestamp.
        final Notification notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(icon)
                .setTicker(getString(R.string.cHPEPrint))
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(deletePendingIntent)
                .setContentTitle(getString(R.string.cHPEPrint))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .getNotification();

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Removes the notification icon and alert from the status bar
     */
    private void hideNotification() {
        Logger.info(TAG, "About to hide job notification");
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Sends a broadcast to notify UI elements that need to update their content when the notification count changes
     */
    private void sendUpdateBroadcast() {
        // UI elements showing the counts listen for this action to refresh after any counter
        // change.
        final Intent broadcastIntent = new Intent("com.hpeprint.intent.action.UPDATE_NOTIFICATION_COUNT");
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or one without an action is ignored and sends no update broadcast.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            Logger.info(TAG, CLASS_NAME + " started with no defined action. Quitting");
            return;
        }

        Logger.info(TAG, CLASS_NAME + " started with action " + action);

        // Showing changes no counter, so this branch returns before the update broadcast.
        if (action.equals(ACTION_SHOW_IF_NEEDED)) {
            // only show notification if notification count is greater than 0
            if (getNewNotificationCount() > 0) {
                showNotification();
            }
            return;
        } else if (action.equals(ACTION_HIDE_NOTIFICATION)) {
            // save the new notification counter value
            saveCounter(PREF_NEW_NOTIFICATION_COUNTER, 0);
            // hide the notification
            hideNotification();
        } else if (action.equals(ACTION_INCREMENT_COUNTER)) {
            // increment the total number of jobs that have any type of notification
            incrementCounter(PREF_NOTIFICATION_COUNTER);
            // increment the total number of new jobs that have been notified
            incrementCounter(PREF_NEW_NOTIFICATION_COUNTER);
            // show the notification
            showNotification();
        } else if (action.equals(ACTION_DECREMENT_COUNTER)) {
            // get decrement count from intent
            final int deleteCount = intent.getIntExtra(EXTRA_DECREMENT_COUNT, 1);
            // decrement total number of jobs that have any notification
            decrementCounter(PREF_NOTIFICATION_COUNTER, deleteCount);
            // decrement the new notification count
            decrementCounter(PREF_NEW_NOTIFICATION_COUNTER, deleteCount);
            // hide stat bar icon if counter is now 0
            if(getNotificationCount() == 0) {
                // Hiding is tied to the total count, not the new count, so the notification stays
                // while any notifiable job remains.
                hideNotification();
            }
        } else if (action.equals(ACTION_CLEAR_NEW_COUNTER)) {
            // save the new count so that notification alert panel refreshes the text correctly, but does
            // not hide the notification.
            saveCounter(PREF_NEW_NOTIFICATION_COUNTER, 0);
        } else {
            // Unknown actions change nothing and send no broadcast.
            return;
        }

        // if flow reaches this point, it means counter changed
        sendUpdateBroadcast();
    }

    /**
     * Receiver for service
     */
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            // Intents received by this receiver are forwarded to JobNotificationService.
            return JobNotificationService.class;
        }
    }
}
