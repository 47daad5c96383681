/*
 * Chooses, from the printer category string stored in a job Bundle, the status-icon strategy, the
 * status-label strategy and the details activity class used for that job. All three methods read
 * the same extra key and test it against the same three category strings. LOCAL and PPL jobs share
 * icon and label strategies but open different details activities. A missing or unrecognised
 * category makes each method return null, so callers must handle null.
 */
package com.hp.android.print.job;

import android.os.Bundle;

public class JobHistoryFactory {

    public static JobHistoryAdapter.StatusDisplay getStatusIconStrategy(Bundle job) {
        JobHistoryAdapter.StatusDisplay strategy = null;
        String category = job.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");

        if ("com.hpeprint.intent.category.LOCAL".equals(category) || "com.hpeprint.intent.category.PPL".equals(category)) {
            strategy = new JobHistoryAdapter.PrinterStatusDisplay();
        } else if ("com.hpeprint.intent.category.CLOUD".equals(category)) {
            strategy = new JobHistoryAdapter.CloudStatusDisplay();
        }

        return strategy;
    }

    public static JobHistoryAdapter.JobStatusLabel getStatusMessageStrategy(Bundle job) {
        JobHistoryAdapter.JobStatusLabel strategy = null;
        String category = job.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");

        if ("com.hpeprint.intent.category.LOCAL".equals(category) || "com.hpeprint.intent.category.PPL".equals(category)) {
            // Label strategies are built around the job Bundle itself, unlike the icon strategies,
            // which take no arguments.
            strategy = new JobHistoryAdapter.PrintJobStatusLabel(job);
        } else if ("com.hpeprint.intent.category.CLOUD".equals(category)) {
            strategy = new JobHistoryAdapter.CloudStatusLabel(job);
        }

        return strategy;
    }

    public static Class<? extends JobDetailsActivity> getJobDetailsActivityClass(Bundle job) {
        Class<? extends JobDetailsActivity> clazz = null;

        String category = job.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        if ("com.hpeprint.intent.category.LOCAL".equals(category)) {
            clazz = LocalJobDetailsActivity.class;
        } else if ("com.hpeprint.intent.category.CLOUD".equals(category)) {
            clazz = CloudJobDetailsActivity.class;
        } else if ("com.hpeprint.intent.category.PPL".equals(category)) {
            clazz = PplJobDetailsActivity.class;
        }

        return clazz;
    }
}
