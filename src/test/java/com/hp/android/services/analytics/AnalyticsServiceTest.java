/*
 * Checks AnalyticsService by calling onHandleIntent directly on the test thread and reading the
 * hits it logs under the GoogleAnalytics tag. Consent is written to the data-collection
 * preferences before each call. The log is cleared in setUp, so each test counts only its own
 * hits.
 */
package com.hp.android.services.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens' analytics intents reach the analytics library through AnalyticsService, only with
 * the user's consent unless the intent forces tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    private AnalyticsService service;

    @Before
    public void setUp() {
        service = Robolectric.buildIntentService(AnalyticsService.class).create().get();
        ShadowLog.clear();
    }

    private static void consent(boolean accepted) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DataCollectionPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("DataCollectionPreferences.Accepted", accepted).commit();
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            // Each logged message is one hit holding its parameters as &key=value pairs, in the
            // order the intents were handled.
            hits.add(item.msg);
        }
        return hits;
    }

    @Test
    public void pageAndEventReachTheAnalyticsLibrary() {
        consent(true);
        service.onHandleIntent(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS));
        service.onHandleIntent(AnalyticsIntents.eventIntent("Printing", "Paper Size", "A4 Paper", 2));

        List<String> hits = hits();
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("&cd=/settings"));
        // Spaces in the event's action and label become underscores, as Paper Size turns into
        // Paper_Size, and the value 2 arrives as &ev=2.
        assertTrue(hits.get(1), hits.get(1).contains("&ec=Printing") && hits.get(1).contains("&ea=Paper_Size")
                && hits.get(1).contains("&el=A4_Paper") && hits.get(1).contains("&ev=2"));
    }

    @Test
    public void nothingIsTrackedWithoutConsentUnlessForced() {
        consent(false);
        service.onHandleIntent(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_SETTINGS));
        assertTrue(hits().isEmpty());

        // The second argument true forces tracking, so the page is logged although consent is
        // false.
        service.onHandleIntent(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WELCOME_DIAGNOSTICS, true));
        assertEquals(1, hits().size());
    }

    @Test
    public void dimensionCarriesItsIndexAndValue() {
        consent(true);
        service.onHandleIntent(AnalyticsIntents.dimensionsIntent(CustomDimension.SOURCE, "Photos"));
        // SOURCE maps to index 4, so its value appears under cd4.
        assertTrue(hits().get(0).contains("&cd4=Photos"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownActionIsRejected() {
        consent(true);
        // An action the service does not know is rejected with IllegalArgumentException, even with
        // consent given.
        service.onHandleIntent(new Intent("unknown").putExtra("page", "/x"));
    }
}
