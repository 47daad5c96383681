/*
 * Checks that the first preference category of the job settings screen has a two-sided option
 * titled "2-sided". The activity class is whichever one the package manager resolves the action
 * to, so the test follows the manifest rather than a fixed class.
 */
package com.hp.android.print.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;

import com.hp.eprint.printer.data.DuplexMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The job settings screen as another app opens it, with the JOB_SETUP action.
 */
@RunWith(RobolectricTestRunner.class)
public class JobSetupActivityTest {

    @Test
    public void theTwoSidedListOfAJobThatCanPrintTwoSidedIsTitledTwoSided() throws Exception {
        Intent intent = new Intent("org.ralvino.intent.action.JOB_SETUP");
        // Flags 0 asks for the best match; if no activity declares the action, screen is null and
        // the next statement throws NullPointerException.
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        // The resolved name is loaded by reflection and narrowed with asSubclass, so a class
        // outside the JobSetupActivity hierarchy fails here with ClassCastException.
        JobSetupActivity activity = Robolectric.buildActivity(
                Class.forName(screen.activityInfo.name).asSubclass(JobSetupActivity.class), intent).setup().get();

        Preference duplex = ((JobSetupPreferenceCategory) activity.getPreferenceScreen().getPreference(0))
                .getPreferenceByClass(DuplexMode.class);
        assertNotNull(duplex);
        assertEquals("2-sided", duplex.getTitle().toString());
    }
}
