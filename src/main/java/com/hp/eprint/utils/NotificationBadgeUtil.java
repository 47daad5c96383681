package com.hp.eprint.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.hp.android.print.job.JobNotificationService;
import com.readystatesoftware.viewbadger.BadgeView;

public final class NotificationBadgeUtil {

    /**
     * Display, animate or hide badge, depending on the status of the notification set.
     * 
     * @param stickBadge if true, will keep the badge displayed and will set text immediately, else
     *        will start the animation by displaying alternatively the badge and the text.
     */
    public static void setupNotificationBadge(boolean stickBadge, BadgeView mNotificationBadge) {
        // A count of zero or less hides the badge.
        final int newNotificationCount = JobNotificationService.getNewNotificationCount();
        if (newNotificationCount > 0) {
            mNotificationBadge.setText(String.valueOf(newNotificationCount));
            if (stickBadge) {
                mNotificationBadge.show();
            } else {
                // The visibility before the update decides whether the animation starts by fading
                // out or by fading in.
                boolean wasBadgeDisplayed = mNotificationBadge.isShown();
                mNotificationBadge.show(getBadgeAnimation(wasBadgeDisplayed));
            }
        } else {
            if (mNotificationBadge.isShown()) {
                // The badge is hidden only when it is showing, so calling this repeatedly does not
                // start the hide animation again.
                mNotificationBadge.hide(true);
            }
        }
    }

    /**
     * Create comprehensive an animation to display the notification badge in the action bar.
     * 
     * @param wasBadgeDisplayed if true, the current badge is already displayed, need to be removed
     *        first else no badge is displayed.
     * @return the animation
     */
    private static Animation getBadgeAnimation(boolean wasBadgeDisplayed) {
        final AlphaAnimation badgeAnimation;
        if (wasBadgeDisplayed) {
            // Fade out, then reverse back in: two 1 second passes that end fully visible.
            badgeAnimation = new AlphaAnimation(1.0f, 0.0f);
            badgeAnimation.setRepeatCount(1);
        } else {
            // Fade in, out, and in again with REVERSE: three 1 second passes that end fully
            // visible.
            badgeAnimation = new AlphaAnimation(0.0f, 1.0f);
            badgeAnimation.setRepeatCount(2);
        }
        badgeAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        badgeAnimation.setDuration(1000);
        return badgeAnimation;
    }

}
