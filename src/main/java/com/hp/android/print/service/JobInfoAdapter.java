/*
 * Fills each row of the job controller's list: the platform two-line layout shows the job in its
 * first line, from the array adapter's text of the item, and a status line below it chosen from
 * the job's status.
 */
package com.hp.android.print.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hp.android.print.R;

import java.util.List;

/**
 * Rows of the job controller: the job's document and printer, and its status below.
 */
final class JobInfoAdapter extends ArrayAdapter<JobInfo> {
    private final PrintJobController controller;

    JobInfoAdapter(Context context, PrintJobController controller, List<JobInfo> jobs) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, jobs);
        this.controller = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        JobInfo job = getItem(position);
        // Recycled rows still hold the last job's status text, so every branch sets text2 again
        // instead of leaving it.
        TextView status = (TextView) view.findViewById(android.R.id.text2);
        // A failed job shows its own error message, while printing and queued jobs show fixed
        // strings.
        if (job.status == JobStatus.FAILED) {
            status.setText(job.errorMessage);
        } else if (job.status == JobStatus.PRINTING) {
            status.setText(R.string.job_status_printing);
        } else {
            status.setText(R.string.job_status_queued);
        }
        return view;
    }
}
