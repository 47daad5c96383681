/*
 * Opens CoachmarkActivity with an ORIGIN_SCREEN value and checks which hint views it shows for a
 * photo preview and for a PDF preview, and that a tap on the overlay finishes it with RESULT_OK.
 */
package com.hp.android.print.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.hp.android.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Coachmarks over the preview show the hints of the screen they cover and close on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class CoachmarkActivityTest {

    private static CoachmarkActivity show(String origin) {
        Intent intent = new Intent(PreviewTestSupport.context(), CoachmarkActivity.class);
        intent.putExtra(CoachmarkActivity.ORIGIN_SCREEN, origin);
        // setup takes the activity through create, start and resume, so its views exist before the
        // checks read their visibility.
        return Robolectric.buildActivity(CoachmarkActivity.class, intent).setup().get();
    }

    @Test
    public void photoCoachmarksShowEditingAndCloseOnATap() {
        CoachmarkActivity coachmarks = show("SHOW_COACHMARK_PHOTO");
        assertEquals(View.VISIBLE, coachmarks.findViewById(R.id.edit_your_photos).getVisibility());
        assertEquals(View.GONE, coachmarks.findViewById(R.id.tap_to_zoom).getVisibility());

        // performClick returns true only when a click listener is set, so this also checks that
        // the overlay handles taps.
        assertTrue(coachmarks.findViewById(R.id.overlay_content).performClick());
        assertTrue(coachmarks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coachmarks).getResultCode());
    }

    @Test
    public void documentCoachmarksShowZooming() {
        CoachmarkActivity coachmarks = show("SHOW_COACHMARK_PDF");
        assertEquals(View.VISIBLE, coachmarks.findViewById(R.id.tap_to_zoom).getVisibility());
        // The PDF origin shows the reverse of the photo case: the zoom hint is visible and the
        // editing hint is gone.
        assertEquals(View.GONE, coachmarks.findViewById(R.id.edit_your_photos).getVisibility());
    }
}
