/*
 * Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger, not served): a
 * small text badge laid over the top right corner of a target view. show/a and hide/b, the
 * library's full and shrunk names, show and hide it.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView
{
    public BadgeView(Context context, View target)
    {
        super(context);
        setVisibility(View.GONE);
        setGravity(Gravity.CENTER);
        setPadding(8, 0, 8, 0);
        if (target != null && target.getParent() instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);

            FrameLayout container = new FrameLayout(context);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            parent.addView(container, index, targetParams);
        }
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
    }

    public void show(Animation animation)
    {
        setVisibility(View.VISIBLE);
        startAnimation(animation);
    }

    /**
     * The animate flag is ignored, so the badge goes at once; in the library, hide(true) fades it
     * out.
     */
    public void hide(boolean animate)
    {
        clearAnimation();
        setVisibility(View.GONE);
    }

    public void a()
    {
        show();
    }

    public void a(Animation animation)
    {
        show(animation);
    }

    public void b(boolean animate)
    {
        hide(animate);
    }
}
