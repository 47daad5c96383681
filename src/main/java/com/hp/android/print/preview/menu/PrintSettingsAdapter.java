package com.hp.android.print.preview.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Grid adapter for the options of a print setting
 *
 */
public class PrintSettingsAdapter extends BaseAdapter implements PrintSettingsGridView
        .HeaderProvider {
    /**
     * Index given by the creator
     */
    final int index;
    /**
     * Listener notified of the selection
     */
    private final EditionSelectionListener filter;
    /**
     * Text of the header
     */
    private final String header;
    /**
     * Options shown in the grid
     */
    private final List<PrintJobInfo> jobs;
    /**
     * True when there is a header and an option is highlighted
     */
    private boolean hasSelectableEdition;
    /**
     * Dialog asking whether the editions may be lost
     */
    private AlertDialog.Builder confirmDialog;
    /**
     * Selected option
     */
    private PrintJobInfo job;

    /**
     * @param context      the context
     * @param index        the index of this adapter
     * @param contentFlags the options to show
     * @param jobInfo      the selected option
     * @param header       the text of the header
     * @param listener     the listener of the selection
     */
    PrintSettingsAdapter(Context context, int index, Set<? extends PrintJobInfo> contentFlags, PrintJobInfo jobInfo, @Nullable final String header, EditionSelectionListener listener) {
        this.index = index;
        filter = listener;
        // The builder is reused, and each confirmation sets a new positive button before showing
        // it.
        confirmDialog = new AlertDialog.Builder(context).setMessage(R.string.cYouLoseEditions).setNegativeButton(R.string.cNo, null);
        List infoList = new ArrayList<>();
        if (contentFlags != null) {
            infoList.addAll(contentFlags);
        }
        if (!infoList.isEmpty()) {
            // Only the first element is checked; all options are assumed to be of one comparable
            // type, or the sort throws ClassCastException.
            if (infoList.get(0) instanceof Comparable) {
                Collections.sort(infoList);
            }
        }
        jobs = infoList;
        // The listener hears of the first selection while the adapter is built, with both flags
        // false.
        applySelection(jobInfo, false, false);
        this.header = header;
        // The header has to be set first, because hasSelectable returns false when there is no
        // header.
        this.hasSelectableEdition = hasSelectable(jobs);
    }

    /**
     * Selects an option and notifies the listener
     *
     * @param jobInfo      the option
     * @param onDemand     passed on to the listener
     * @param confirmation passed on to the listener
     */
    private void applySelection(PrintJobInfo jobInfo, final boolean onDemand, boolean confirmation) {
        job = jobInfo;
        notifyDataSetChanged();
        filter.onSelectionChanged(job, onDemand, confirmation);
    }

    /**
     * Asks for confirmation before selecting the option
     *
     * @param layout     the clicked item
     * @param jobSetting the option
     */

    private void confirmSelection(final CustomLinearLayout layout, final PrintJobInfo jobSetting) {
        confirmDialog.setPositiveButton(R.string.cYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectJob(layout, jobSetting, true);
            }
        }).show();
    }

    /**
     * Deselects all items of the grid and selects the option
     *
     * @param layout     the clicked item
     * @param jobSetting the option
     * @param onDemand   passed on to the listener
     */
    private void selectJob(final CustomLinearLayout layout, PrintJobInfo jobSetting, boolean
            onDemand) {
        // This assumes the item is a direct child of a GridView; any other parent throws
        // ClassCastException.
        final GridView list = (GridView) layout.getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View other = list.getChildAt(i);
            if (other instanceof CustomLinearLayout) {
                final CustomLinearLayout otherLayout = (CustomLinearLayout) other;
                otherLayout.setCustomSelected(false);
            }
        }
        // The selection is always passed as on demand; the last flag tells whether the user
        // confirmed the dialog.
        applySelection(jobSetting, true, onDemand);
    }

    /**
     * @param jobInfo the options
     * @return true when there is a header and one of the options is highlighted
     */
    private boolean hasSelectable(@NonNull final List<PrintJobInfo> jobInfo) {
        if (this.header != null) {
            for (final PrintJobInfo currentJob : jobInfo) {
                if (currentJob.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the index of the selected option, or -1 when there is none
     */
    int getSelectedIndex() {
        if (job != null) {
            return jobs.indexOf(job);
        }
        return -1;
    }

    /**
     * Inflates the header showing the header text
     */
    @Override
    public View createHeaderView(final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) EprintApplication.getAppContext
                ().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(R.layout.preview_settings_options_header, null);
        ((TextView) root.findViewById(R.id.preview_Settings_header_text)).setText(header);
        return root;
    }

    /**
     * Replaces the options when they changed and updates the selection
     *
     * @param contentFlags the new options
     * @param jobInfo      the selected option
     */
    void updateJobs(Set<? extends PrintJobInfo> contentFlags, PrintJobInfo jobInfo) {
        final List newList = new ArrayList<>();
        boolean listChanged = false;
        if (contentFlags != null) {
            newList.addAll(contentFlags);
        }
        if (!newList.isEmpty()) {
            if (newList.get(0) instanceof Comparable) {
                Collections.sort(newList);
            }
        }
        // The list counts as changed when the sizes differ, or when any option at the same sorted
        // position differs in equality or in its highlight.
        if (newList.size() != jobs.size()) {
            listChanged = true;
        } else {
            Iterator<PrintJobInfo> newItr = newList.iterator();
            Iterator<PrintJobInfo> oldItr = jobs.iterator();
            while (newItr.hasNext() && oldItr.hasNext()) {
                final PrintJobInfo current = oldItr.next();
                final PrintJobInfo newItem = newItr.next();
                if (!current.equals(newItem) || current.isSelected() != newItem.isSelected()) {
                    listChanged = true;
                    break;
                }
            }
        }
        if (listChanged) {
            jobs.clear();
            // The list is changed in place so that the final field keeps the same list the grid
            // reads from.
            jobs.addAll(newList);
            job = jobInfo;
            hasSelectableEdition = hasSelectable(newList);
            // A changed option list invalidates the data, so the grid rebuilds its views instead
            // of rebinding them.
            notifyDataSetInvalidated();
            filter.onSelectionChanged(job, false, false);
        } else {
            // A null selection is always passed on, even when it has not changed.
            if (jobInfo != null && jobInfo.equals(job)) {
                return;
            } else {
                job = jobInfo;
                notifyDataSetChanged();
                filter.onSelectionChanged(job, false, false);
            }
        }
    }

    /**
     * @return true when the header should be shown
     */
    @Override
    public boolean hasHeader() {
        return hasSelectableEdition;
    }

    /**
     * @return number of options
     */
    @Override

    public int getCount() {
        return jobs.size();
    }

    /**
     * @param position the position
     * @return always null
     */
    @Override
    public Object getItem(int position) {
        // The grid gets its options from getView; nothing uses getItem or item ids.
        return null;
    }

    /**
     * @param position the position
     * @return always 0
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * @param position the position of the option
     * @param view     the view to reuse
     * @param parent   the parent
     * @return the button of the option
     */
    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        CustomLinearLayout layout;
        final Context context = EprintApplication.getAppContext();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view of any other type, such as a header, is not reused; a new button is
        // inflated.
        if (!(view instanceof CustomLinearLayout)) {
            layout = (CustomLinearLayout) inflater.inflate(R.layout.print_settings_button_model,
                    null);
        } else {
            layout = (CustomLinearLayout) view;
        }
        final PrintJobInfo currentJob = jobs.get(position);
        // The highlight follows equality with the selected option, not object identity.
        layout.setCustomSelected(currentJob.equals(job));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomLinearLayout layout = (CustomLinearLayout) view;
                // Clicking the option already selected does nothing.
                if (!layout.getCustomSelected()) {
                    // A true result from canSelect means the change needs confirmation, not that
                    // it is allowed.
                    if (filter.canSelect(currentJob)) {
                        confirmSelection(layout, currentJob);
                    } else {
                        selectJob(layout, currentJob, false);
                    }
                }
            }
        });
        ((ImageView) layout.findViewById(R.id.grid_image)).setImageResource(currentJob.getIconResId());
        TextView textView = (TextView) layout.findViewById(R.id.grid_text);
        textView.setText(currentJob.getLabel(context));
        textView.setTypeface(DialogUtils.getLightTypeface());
        // Bullet shown for highlighted options
        layout.findViewById(R.id.grid_text_highlight_bullet).setVisibility(currentJob
                .isSelected() ? View.VISIBLE : View.GONE);
        return layout;
    }

    /**
     * Listener of the option selection
     */
    public interface EditionSelectionListener {
        boolean canSelect(PrintJobInfo jobInfo);

        /**
         * The last flag is true only when the user accepted the confirm dialog.
         */
        void onSelectionChanged(PrintJobInfo jobInfo, boolean onDemand, boolean isOnEdition);
    }
}
