/*
 * Drives JobNotificationService by calling onHandleIntent directly with its counter actions. It
 * then checks the static counters against the notifications the NotificationManager holds. Raising
 * the counter posts one notification however many jobs there are, and removing jobs down to zero
 * cancels it.
 */
package com.hp.android.print.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A finished job raises the job notification; removing the last job takes it away again.
 */
@RunWith(RobolectricTestRunner.class)
public class JobNotificationServiceTest {

    /**
     * An intent aimed at the service that carries only the given action.
     */
    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), JobNotificationService.class).setAction(action);
    }

    @Test
    public void finishedJobShowsNotificationUntilItIsRemoved() {
        JobNotificationService service = Robolectric.buildIntentService(JobNotificationService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        service.onHandleIntent(action(JobNotificationService.ACTION_INCREMENT_COUNTER));
        service.onHandleIntent(action(JobNotificationService.ACTION_INCREMENT_COUNTER));
        // Two increments count two jobs but post a single notification.
        assertEquals(2, JobNotificationService.getNotificationCount());
        assertEquals(1, shadowOf(manager).size());

        // two jobs removed at once; the counter never goes below zero
        service.onHandleIntent(action(JobNotificationService.ACTION_DECREMENT_COUNTER)
                .putExtra(JobNotificationService.EXTRA_DECREMENT_COUNT, 3));
        assertEquals(0, JobNotificationService.getNotificationCount());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void swipingTheNotificationAwayKeepsTheJobsCounted() {
        JobNotificationService service = Robolectric.buildIntentService(JobNotificationService.class).create().get();
        service.onHandleIntent(action(JobNotificationService.ACTION_INCREMENT_COUNTER));

        // Clearing the new counter zeroes only the new count, and the total of 1 stays.
        service.onHandleIntent(action(JobNotificationService.ACTION_CLEAR_NEW_COUNTER));

        assertEquals(1, JobNotificationService.getNotificationCount());
        assertEquals(0, JobNotificationService.getNewNotificationCount());
    }
}
