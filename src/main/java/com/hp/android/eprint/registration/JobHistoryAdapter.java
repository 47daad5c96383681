/*
 * Builds each row of a job-history list from a PrintJobRecord: the top line shows the job's name,
 * and the bottom line shows its state plus its creation time. The creation time is parsed from a
 * string and shown using formats held by the owning PrintJobHistory screen.
 */
package com.hp.android.eprint.registration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hp.android.eprint.api.PrintJobRecord;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Rows of the job history: the job's name, then its state and when it was made, in the screen's
 * date and time formats.
 */
class JobHistoryAdapter extends ArrayAdapter<Object> {

    /**
     * Supplies isoDateFormat for parsing and dateFormat/timeFormat for display.
     */
    private final PrintJobHistory activity;

    JobHistoryAdapter(Context context, PrintJobHistory activity, List<Object> jobs) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, jobs);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass recycles convertView and fills text1 from the item's toString; the next
        // lines then overwrite both lines.
        View view = super.getView(position, convertView, parent);
        // Every list item must be a PrintJobRecord, or this cast throws.
        PrintJobRecord job = (PrintJobRecord) getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(job.getName());
        // A null state starts empty, so a parsed date then leaves a leading space.
        StringBuilder detail = new StringBuilder(job.getState() != null ? job.getState() : "");
        Date created = parse(job.getCreated());
        if (created != null) {
            detail.append(' ').append(activity.dateFormat.format(created))
                    .append(' ').append(activity.timeFormat.format(created));
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(detail);
        return view;
    }

    /**
     * Returns null when the input is null or unparsable, so the row shows only the state.
     */
    private Date parse(String iso) {
        if (iso == null) {
            return null;
        }
        try {
            return activity.isoDateFormat.parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }
}
