/*
 * Opens SearchServiceNoMapsActivity without activating any account and checks that the search
 * container is hidden while the not-activated panel is shown.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.hp.android.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchServiceNoMapsActivityTest {

    @Test
    public void withoutAnActivatedAccountThePrintLocationSearchAsksToActivate() {
        SearchServiceNoMapsActivity activity = Robolectric.buildActivity(SearchServiceNoMapsActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.search_service_ctn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_service_ctn_not_activated).getVisibility());
        // The text is compared with the resource string, so the check holds in any locale.
        assertEquals(activity.getString(R.string.cTakeAdvantageNoNearBy),
                ((TextView) activity.findViewById(R.id.search_service_lbl_not_activated)).getText().toString());
    }
}
