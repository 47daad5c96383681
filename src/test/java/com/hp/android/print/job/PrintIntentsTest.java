/*
 * Exercises two static rules in PrintIntents on blocked reason strings: mapping a list of reasons
 * to a failure status, and deciding whether a bundle of reasons holds only transient blocks.
 */
package com.hp.android.print.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which a blocked local job is judged from the printer's blocked reasons.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintIntentsTest {

    private static Bundle blocked(String... reasons) {
        Bundle bundle = new Bundle();
        // Stores the reasons under the key that hasOnlyTransientBlocks reads.
        bundle.putStringArray("print-job-blocked-info", reasons);
        return bundle;
    }

    @Test
    public void firstKnownBlockedReasonNamesTheFailure() {
        // device-busy is passed over, and jam, which comes before cover-open, decides the status,
        // so the first reason with a failure mapping wins.
        assertEquals(PrintJobStatus.FAILED_BLOCKED_REASON__JAMMED,
                PrintIntents.getJobStatusFromBlockedInfo(new String[] { "device-busy", "jam", "cover-open" }));
        assertEquals(PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_PAPER,
                PrintIntents.getJobStatusFromBlockedInfo(new String[] { "input-media-supply-empty" }));
        // A list holding only a transient reason maps to no status at all.
        assertNull(PrintIntents.getJobStatusFromBlockedInfo(new String[] { "device-busy" }));
    }

    @Test
    public void onlyBusyOrUnknownBlocksAreTransient() {
        assertTrue(PrintIntents.hasOnlyTransientBlocks(blocked("device-busy", "unknown")));
        // A bundle without the reasons key counts as holding only transient blocks.
        assertTrue(PrintIntents.hasOnlyTransientBlocks(new Bundle()));
        assertFalse(PrintIntents.hasOnlyTransientBlocks(blocked("device-busy", "marker-ink-empty")));
    }
}
