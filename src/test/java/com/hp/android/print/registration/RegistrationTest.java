/*
 * Walks cloud registration through the email, PIN and completed screens. It runs against a
 * CloudServicesStandIn started on the port of the app's configured SolStack URL and stopped after
 * each test. requestCode fills the email screen, clicks Activate and pumps the main looper until
 * the confirmation dialog shows. enterCode opens the PIN screen from the intent the email screen
 * started and waits for its progress dialog to close. Dialog contents are read by walking the
 * dialog's view tree for TextView text plus the title, so asserts can find a string resource
 * anywhere in a dialog. The code the server mailed is read back from the cloud object.
 */
package com.hp.android.print.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;


import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.standin.CloudServicesStandIn;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud registration: the email screen requests an activation code, the PIN screen activates the
 * account with it, the completed screen confirms; against the loopback cloud service stand-in the
 * app's own setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String EMAIL = "pat@example.com";

    /**
     * Created fresh for each test, so codes and activations from one test never reach the next.
     */
    private CloudServicesStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        // Only the port of the app's URL is used, so the server answers where the app already
        // sends its requests.
        cloud = new CloudServicesStandIn(URI.create(SolStackClient.getSolStackUrl()).getPort());
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void emailThenCodeActivatesTheAccount() throws Exception {
        Activity email = requestCode(EMAIL);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertNotNull(cloud.mailedCode(EMAIL));
        // The confirmation is dismissed and the looper idled before the started activity is read,
        // because the test expects the PIN screen to follow the dialog.
        sent.dismiss();
        idle();
        Intent pinIntent = shadowOf(email).getNextStartedActivity();
        assertEquals(PinRegistrationActivity.class.getName(), pinIntent.getComponent().getClassName());
        // Between the two screens the account is marked pending but not yet registered.
        assertTrue(EprintAccounts.isRegistrationPending(email));

        // The code the server actually mailed is typed, so this path must end in activation.
        Activity pin = enterCode(pinIntent, cloud.mailedCode(EMAIL));

        Intent completed = shadowOf(pin).getNextStartedActivity();
        assertNotNull(completed);
        assertEquals(ActivationCompletedActivity.class.getName(), completed.getComponent().getClassName());
        assertTrue(EprintAccounts.isRegistered(pin));
        assertEquals(EMAIL, EprintAccounts.getAccountName(pin));
        assertTrue(cloud.isActivated(EMAIL));

        // Built from the intent the PIN screen started, so the completed screen gets the same
        // extras the app passed.
        ActivationCompletedActivity done = Robolectric.buildActivity(ActivationCompletedActivity.class, completed)
                .setup().get();
        assertNotNull(done.findViewById(R.id.txt_congrats_text));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        Activity email = requestCode(EMAIL);
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        Intent pinIntent = shadowOf(email).getNextStartedActivity();
        String code = cloud.mailedCode(EMAIL);
        // Changes only the first character: a leading 0 becomes 1, anything else becomes 0, so
        // "4821" gives "0821" and "0821" gives "1821"; the length stays the same.
        String wrong = code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1);
        Activity pin = enterCode(pinIntent, wrong);

        // A refused code starts no further screen.
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertFalse(EprintAccounts.isRegistered(pin));
        assertFalse(cloud.isActivated(EMAIL));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(dialogText(error).contains(pin.getString(R.string.cInvalidActivationCode)));
    }

    @Test
    public void malformedAddressIsRefused() throws Exception {
        ActivityController<EmailRegistrationActivity> controller = Robolectric.buildActivity(EmailRegistrationActivity.class).setup();
        controller.windowFocusChanged(true);
        EmailRegistrationActivity activity = controller.get();

        TextView address = (TextView) activity.findViewById(R.id.auto_complete_txt_email);
        address.setText("pat.example.com");
        // Activate stays off for what is no address; the keyboard's Enter says why
        assertFalse(activity.findViewById(R.id.txt_btn_activate).isEnabled());
        // dispatchKeyEvent returns true when the field handles the Enter press.
        assertTrue(address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogText(dialog).contains(activity.getString(R.string.cInvalidEmailAddressTitle)));
        // Nothing was mailed for the malformed address and no account name was stored.
        assertNull(cloud.mailedCode("pat.example.com"));
        assertNull(EprintAccounts.getAccountName(activity));
    }

    /**
     * Returns the email screen so the caller can read which activity it started next.
     */
    private Activity requestCode(String address) throws Exception {
        ActivityController<EmailRegistrationActivity> controller = Robolectric.buildActivity(EmailRegistrationActivity.class).setup();
        controller.windowFocusChanged(true);
        EmailRegistrationActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.auto_complete_txt_email)).setText(address);
        activity.findViewById(R.id.txt_btn_activate).performClick();
        waitForDialog(activity.getString(R.string.cActivationCodeSent));
        return activity;
    }

    private Activity enterCode(Intent pinIntent, String code) throws Exception {
        ActivityController<PinRegistrationActivity> controller = Robolectric.buildActivity(PinRegistrationActivity.class, pinIntent).setup();
        controller.windowFocusChanged(true);
        PinRegistrationActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.pinRegistrationCodeText)).setText(code);
        activity.findViewById(R.id.txt_btn_activate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits at most 20 seconds, sleeping 20 ms between looper idles, while the progress dialog
        // is still up; if no dialog was shown the loop is skipped.
        long deadline = System.currentTimeMillis() + 20000;
        while (progress != null && progress.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        // One more idle runs what the task posted as the dialog closed, such as starting the next
        // screen or showing an error.
        idle();
        return activity;
    }

    /** Runs the main looper until a dialog holding the text shows (the background task is done). */
    private static void waitForDialog(String text) throws Exception {
        // Same 20-second limit as enterCode; on timeout the AssertionError names the text that
        // never appeared.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialogText(dialog).contains(text)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog with \"" + text + "\"");
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // The shadow's title is appended after the view tree's text, so a match on the title also
        // counts.
        collect(dialog.getWindow().getDecorView(), sb);
        if (shadowOf(dialog).getTitle() != null) {
            sb.append(shadowOf(dialog).getTitle());
        }
        return sb.toString();
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline; buttons are TextViews, so
     * their labels are included too.
     */
    private static void collect(android.view.View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /**
     * Runs every message now due on the main looper, where activity callbacks and posted task
     * results run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
