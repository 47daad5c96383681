package com.hp.android.print.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.file.FileBrowser;
import com.hp.android.print.gallery.AlbumGalleryList;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.job.JobNotificationService;
import com.hp.android.print.utils.ActivityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen the launcher picks shows the sources and opens each one's screen; the
 * notification badge follows the job counter's broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class EprintHomeActivityTest {

    private static String nextStarted(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void menuOpensTheChosenSourceScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get();

        home.findViewById(R.id.home_screen_ctn_files).performClick();
        assertEquals(FileBrowser.class.getName(), nextStarted(home));
        home.findViewById(R.id.home_screen_ctn_photos).performClick();
        assertEquals(AlbumGalleryList.class.getName(), nextStarted(home));
        home.findViewById(R.id.button_notifications).performClick();
        assertEquals(JobHistoryActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void finishedJobShowsOnTheNotificationBadge() throws InterruptedException {
        Activity home = Robolectric.buildActivity(ActivityLauncher.getHomeActivity(), new Intent()).setup().get();

        // a print service tells the notification service of a finished job
        Robolectric.buildIntentService(JobNotificationService.class,
                new Intent(JobNotificationService.ACTION_INCREMENT_COUNTER)).create().startCommand(0, 1);

        TextView badge = null;
        for (int i = 0; i < 500 && badge == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (TextView view : findBadges(home)) {
                if ("1".contentEquals(view.getText()) && view.isShown()) {
                    badge = view;
                }
            }
        }
        assertTrue("no badge shows the new job", badge != null);
    }

    private static java.util.List<TextView> findBadges(Activity activity) {
        java.util.List<TextView> badges = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), badges);
        return badges;
    }

    private static void collect(android.view.View view, java.util.List<TextView> badges) {
        if (view instanceof com.readystatesoftware.viewbadger.BadgeView) {
            badges.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), badges);
            }
        }
    }
}
