/*
 * Shadow classes that let framework tab screens run under Robolectric. Most subclasses here are
 * empty and exist only to name a class, so that Robolectric runs the framework's code for it
 * instead of its own shadow. EmbeddedActivity passes finish on to the parent, and TabActivities
 * replaces the path LocalActivityManager uses to start tabs. A test lists them all together,
 * because FrameworkTabActivity and FrameworkActivityGroup inherit the finish handling, and the
 * TabHost and TabSpec shadows leave indicators and content to the framework. Each
 * LocalActivityManager gets its own TabActivities shadow, so each tab screen keeps its own started
 * activities.
 */
package com.hp.android.print.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support for screens made of tabs that each show an activity (the printer picker, a
 * TabActivity, and the print locations' ActivityGroup): a test names all of these shadows in its
 * {@code @Config(shadows = ...)}.
 * <p>
 * Robolectric's own shadows of these classes keep tabs to themselves: its TabHost adds the tab
 * indicators to the host instead of its TabWidget and starts no tab content, its TabActivity hands
 * out a new TabHost instead of the one in the screen's layout, and its ActivityGroup knows no
 * embedded activity. The shadows here leave TabActivity, ActivityGroup and TabHost to the
 * framework's code. What the framework's LocalActivityManager does through the ActivityThread,
 * which Robolectric does not run, is done here through Robolectric's activity controller: a tab's
 * activity is created and resumed with the screen as its parent, and, as Activity.finish does for
 * an embedded activity, its finish is handed to the parent.
 */
public final class TabScreens {

    private TabScreens() {
    }

    /** An embedded activity's finish goes to its parent, as on a device. */
    @Implements(Activity.class)
    public static class EmbeddedActivity extends ShadowActivity {
        @Implementation
        protected void finish() {
            // The child's finish is recorded first, so isFinishing holds for it whatever the
            // parent does.
            super.finish();
            // A top-level activity has no parent and finishes as usual.
            if (getParent() != null) {
                getParent().finishFromChild(realActivity);
            }
        }
    }

    /**
     * Extending EmbeddedActivity gives ActivityGroup and its subclasses the same finish handling;
     * no other method is shadowed, so the framework's ActivityGroup code runs.
     */
    @Implements(ActivityGroup.class)
    public static class FrameworkActivityGroup extends EmbeddedActivity {
    }

    /**
     * The same for the support library's screens (a job's details): Robolectric keeps for them the
     * shadow an earlier test without these shadows gave them, unless their class is named here.
     */
    @Implements(className = "android.support.v7.app.AppCompatActivity")
    public static class SupportActivity extends EmbeddedActivity {
    }

    /** And for the support library's FragmentActivity (the map of print locations). */
    @Implements(className = "android.support.v4.app.FragmentActivity")
    public static class SupportFragmentActivity extends EmbeddedActivity {
    }

    /**
     * Extends FrameworkActivityGroup just as TabActivity extends ActivityGroup, which keeps the
     * shadow hierarchy in line with the class hierarchy.
     */
    @Implements(TabActivity.class)
    public static class FrameworkTabActivity extends FrameworkActivityGroup {
    }

    /**
     * Only ShadowViewGroup's view handling is kept, and no TabHost method is overridden.
     */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    /**
     * This shadow has no base class and no methods, so TabSpec runs entirely as the framework
     * wrote it.
     */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /** Starts each tab's activity once, with the screen that holds the tabs as its parent. */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        /**
         * The LocalActivityManager this shadow belongs to, filled in by Robolectric; its private
         * mParent is the screen that holds the tabs.
         */
        @RealObject
        private LocalActivityManager manager;
        /**
         * Keyed by tab id, so going back to a tab reuses its activity instead of creating a new
         * one; entries are never removed.
         */
        private final Map<String, Activity> started = new HashMap<>();
        /**
         * Null until the first startActivity, so getCurrentActivity returns null before any tab is
         * shown.
         */
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity activity = started.get(id);
            if (activity == null) {
                // The parent is read from the real manager on each call, so it is whatever the
                // framework gave the manager.
                Activity parent = ReflectionHelpers.getField(manager, "mParent");
                // The class comes from the intent's component: an intent with no component throws
                // NullPointerException, and a class that is not an Activity throws
                // ClassCastException from asSubclass.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                activity = controller.get();
                // The parent is set in three places before create, so onCreate already sees it:
                // Activity's mParent, which getParent and finish read; mEmbeddedID, the tab id;
                // and the shadow's parent, which Robolectric reads.
                ReflectionHelpers.setField(Activity.class, activity, "mParent", parent);
                ReflectionHelpers.setField(Activity.class, activity, "mEmbeddedID", id);
                shadowOf(activity).setParent(parent);
                // Takes the activity through the lifecycle a visible tab needs, with no saved
                // state; the activity is never paused when another tab is shown.
                controller.create().start().postCreate(null).resume();
                started.put(id, activity);
            }
            // Set on every call, whether the activity was just created or reused.
            current = activity;
            // The framework puts this window's decor view into the tab's content area.
            return activity.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Returns null for an id that was never started.
            return started.get(id);
        }
    }
}
