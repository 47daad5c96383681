/*
 * Shows the count of new job notifications on a badge view. A positive count becomes the badge
 * text, and the animation flag picks which of two calls is made on the view. A zero or negative
 * count makes a call only when the badge is currently shown.
 */
package com.hp.eprint.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.hp.android.print.job.JobNotificationService;
import com.readystatesoftware.viewbadger.BadgeView;

public final class BadgeHelper {

    /**
     * Both fades reverse and end fully opaque. Forwards goes 1 to 0 to 1 and lasts 2 seconds, with
     * one repeat of 1000 ms. Otherwise it goes 0 to 1 to 0 to 1 and lasts 3 seconds, with two
     * repeats.
     */
    private static Animation createFadeAnimation(final boolean forwards) {
        final Animation fadeAnimation;

        if (forwards) {
            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setRepeatCount(1);
        } else {
            fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setRepeatCount(2);

        }

        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setDuration(1000);
        return fadeAnimation;

    }

    public static void updateBadge(final boolean animation, final BadgeView badgeView) {
        final int newNotificationCount = JobNotificationService.getNewNotificationCount();

        if (newNotificationCount > 0) {
            badgeView.setText(String.valueOf(newNotificationCount));
            if (animation) {
                badgeView.a();
            } else {
                // The fade direction follows visibility: a badge that is already shown gets the
                // fade that starts from opaque.
                badgeView.a(createFadeAnimation(badgeView.isShown()));
            }
        } else if (badgeView.isShown()) {
            badgeView.b(true);
        }
    }

}
