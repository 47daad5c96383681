/*
 * Opens LocalJobDetailsActivity under Robolectric with a local job's intent and reads which action
 * buttons it shows. The job's status alone decides the buttons: PROCESSING shows cancel and hides
 * remove, and SUCCESS shows remove and hides cancel.
 */
package com.hp.android.print.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hp.android.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The details of a local job offer to stop it while it prints and to remove it once it is done.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJobDetailsActivityTest {

    /**
     * The intent the history opens a local job's details with. It carries the LOCAL category, job
     * id 7, the given status, the job's handle, and one file named report.pdf in the JOB_FILES
     * list.
     */
    private static Intent details(Application app, String status) {
        Bundle file = new Bundle();
        file.putString("com.hpeprint.intent.extra.JOB_FILE_NAME", "report.pdf");
        ArrayList<Bundle> files = new ArrayList<Bundle>();
        files.add(file);
        return new Intent(app, LocalJobDetailsActivity.class)
                .putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", "com.hpeprint.intent.category.LOCAL")
                .putExtra("com.hpeprint.intent.extra.JOB_ID", 7)
                .putExtra("com.hpeprint.intent.extra.JOB_STATUS", status)
                .putExtra("print-job-handle", "job-7")
                .putParcelableArrayListExtra("com.hpeprint.intent.extra.JOB_FILES", files);
    }

    @Test
    public void aPrintingJobCanOnlyBeStopped() {
        LocalJobDetailsActivity activity = Robolectric.buildActivity(LocalJobDetailsActivity.class,
                details(RuntimeEnvironment.getApplication(), PrintJobStatus.PROCESSING.name())).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.job_details_btn_cancel_job).getVisibility());
        // Remove is GONE rather than invisible, so it takes no room while the job prints.
        assertEquals(View.GONE, activity.findViewById(R.id.job_details_btn_remove).getVisibility());
    }

    @Test
    public void aFinishedJobCanOnlyBeRemoved() {
        LocalJobDetailsActivity activity = Robolectric.buildActivity(LocalJobDetailsActivity.class,
                details(RuntimeEnvironment.getApplication(), PrintJobStatus.SUCCESS.name())).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.job_details_btn_remove).getVisibility());
        // Only "not visible" is required here, so cancel may be either hidden or gone.
        assertTrue(activity.findViewById(R.id.job_details_btn_cancel_job).getVisibility() != View.VISIBLE);
    }
}
