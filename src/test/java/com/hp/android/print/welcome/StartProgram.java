/*
 * Drives the app under Robolectric along the path the launcher starts, then reports the screen
 * reached. start() resolves the launcher activity and lets the splash timer expire on the paused
 * main looper. It then follows each newly started intent until a screen starts nothing, prints the
 * visible texts and renders a PNG. The public helpers serve other tests: startActivity sets up any
 * activity named by an explicit intent, startHomeThroughAgreement plays the first-run agreement,
 * and tap and tapRow click only what a user could see.
 */
package com.hp.android.print.welcome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Runs the program as Android would start it from the launcher: the launcher intent of the
 * package, the activity it names, the splash left to pass, each screen it then starts. Prints the
 * screen shown at the end with its visible texts and writes its picture beside the build
 * (target/start-screen.png, or -Dstart.screenshot=FILE). Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    /** Longer than the splash, so its timer has ended. */
    private static final Duration SPLASH_PASS = Duration.ofMillis(WelcomeActivity.SPLASH_DELAY_MS + 500);

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity; otherwise this is null and startActivity
        // fails on it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = startActivity(launch);
        // The main looper is paused, so the splash's delayed work runs only when its clock is
        // moved past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH_PASS);

        // follow each screen the shown one starts, as the system would
        for (Intent next = shadowOf(shown).getNextStartedActivity(); next != null; next = shadowOf(shown).getNextStartedActivity()) {
            shown = startActivity(next);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Shown activity: " + shown.getClass().getName());
        System.out.print(texts);
        System.out.println("Screenshot: " + writeScreenshot(root).getAbsolutePath());
    }

    /**
     * Starts the program from the launcher as start() does, accepts the data-usage agreement as a
     * new user does, and returns the home screen then started.
     */
    public static Activity startHomeThroughAgreement() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity welcome = startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(SPLASH_PASS);
        // The welcome screen starts the agreement for a result, so the request is read from the
        // for-result queue.
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        Activity agreement = startActivity(request.intent);
        ((CheckBox) agreement.findViewById(R.id.agreement_checkbox)).setChecked(true);
        agreement.findViewById(R.id.continue_button).performClick();
        // Robolectric does not pass a finished activity's result back by itself; this delivers the
        // agreement's result code to the welcome screen, and idling then lets it start home.
        shadowOf(welcome).receiveResult(request.intent, shadowOf(agreement).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(welcome).getNextStartedActivity();
        // the agreement and the home screen are shown, so a later wait for a started screen waits
        shadowOf(welcome).clearNextStartedActivities();
        return startActivity(home);
    }

    public static Activity startActivity(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /** Taps the view as a user does, who sees it shown and with a size on the laid-out screen. */
    public static void tap(View view) {
        // isShown is false if the view or any ancestor is hidden; performClick returns true only
        // when a click listener ran.
        assertTrue(view.isShown());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list's row at the position, shown on the laid-out list. */
    public static void tapRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Children count from the first visible row: position 5 with row 3 at the top is child 2,
        // and a position off screen has no child.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row.isShown());
        list.performItemClick(row, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first in child order; a view that is not VISIBLE is skipped with its whole subtree,
     * and button and check box labels are printed as TextView texts.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static File writeScreenshot(View root) throws Exception {
        // A root that was never laid out reports 0 by 0, which createBitmap rejects, so 480 by 800
        // is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.screenshot property overrides the path; a relative path resolves against the
        // working directory, and the parent folders are created so the first write succeeds.
        File file = new File(System.getProperty("start.screenshot", "target/start-screen.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
