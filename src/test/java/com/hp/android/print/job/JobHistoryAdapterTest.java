/*
 * Checks JobHistoryAdapter directly on a bare activity. Two jobs share id 1 but differ in
 * category, and an update must change only the one whose id and category both match. The newer job
 * must stay first.
 */
package com.hp.android.print.job;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows of the history: newest first, and an update reaches only the job of the same id and
 * category, since the job tables number their rows each from one.
 */
@RunWith(RobolectricTestRunner.class)
public class JobHistoryAdapterTest {

    /**
     * Builds a job bundle holding only the keys the adapter matches and sorts on: id, category,
     * created time and status.
     */
    private static Bundle job(int id, String category, long created, String status) {
        Bundle job = new Bundle();
        job.putInt("com.hpeprint.intent.extra.JOB_ID", id);
        job.putString("org.ralvino.intent.extra.PRINTER_CATEGORY", category);
        job.putLong("com.hpeprint.intent.extra.JOB_CREATED_DATE", created);
        job.putString("com.hpeprint.intent.extra.JOB_STATUS", status);
        return job;
    }

    @Test
    public void updateMatchesIdAndCategoryAndListStaysNewestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JobHistoryAdapter adapter = new JobHistoryAdapter(activity);
        adapter.addJob(job(1, "com.hpeprint.intent.category.CLOUD", 1000, "PENDING"));
        // The LOCAL job was created at 2000, later than the CLOUD job's 1000, so it is listed
        // first.
        adapter.addJob(job(1, "com.hpeprint.intent.category.LOCAL", 2000, "PROCESSING"));

        // The update carries a created time of 0 and matches only the LOCAL row. The checks below
        // show that row still first, with SUCCESS, while the CLOUD row keeps PENDING.
        adapter.updateJob(job(1, "com.hpeprint.intent.category.LOCAL", 0, "SUCCESS"));

        assertEquals("com.hpeprint.intent.category.LOCAL", adapter.getJobs().get(0).getString("org.ralvino.intent.extra.PRINTER_CATEGORY"));
        assertEquals("SUCCESS", adapter.getJobs().get(0).getString("com.hpeprint.intent.extra.JOB_STATUS"));
        assertEquals("PENDING", adapter.getJobs().get(1).getString("com.hpeprint.intent.extra.JOB_STATUS"));
    }
}
