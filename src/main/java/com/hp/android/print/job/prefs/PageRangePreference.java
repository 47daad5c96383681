/*
 * Offers the PageRange choices ALL, SINGLE and MULTI. Alongside the enum value it keeps a string
 * form of the chosen range, built by PageRange.toRange. Picking SINGLE or MULTI opens a second
 * dialog of NumberPickers bounded by the static page count. Done stores the range string and the
 * confirmed kind, and Cancel resets the enum back to the last confirmed kind. The page count is
 * shared by all instances, and setTotalPages flags a change so that the next picker dialog starts
 * from defaults instead of the stored range.
 */
package com.hp.android.print.job.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.hp.android.print.R;
import com.hp.android.print.job.JobSetupActivity;
import com.hp.android.print.job.JobSetupPreferenceCategory;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.printer.data.PageRange;
import com.hp.eprint.utils.NumberPicker;

public class PageRangePreference extends JobListPreference<PageRange> {

    private final Context mContext;

    private final Intent mIntent;

    /**
     * Static and shared by every instance. Each constructor overwrites it from its intent, and
     * JobListPreference.update changes it through setTotalPages.
     */
    public static int totalPages;

    /**
     * The range string, such as the result of toRange(2, 7), kept apart from the parent's enum
     * value and returned by getStringValue.
     */
    private String mValue;

    /**
     * The last confirmed range kind. Cancel restores the parent's value to it.
     */
    private PageRange mPageRange;

    /**
     * Set when setTotalPages changes the count, and cleared each time a picker dialog is built.
     */
    private static boolean totalPagesChanged = false;

    public PageRangePreference(final JobSetupActivity context,
            final String value, Intent intent, JobSetupPreferenceCategory group) {
        super(context, PageRange.class, R.string.cPageRange,
                PageRange.values(), PageRange.fromString(value), intent, group);

        mContext = context;
        mValue = value;
        mPageRange = PageRange.fromString(value);
        mIntent = intent;
        // Assigned directly rather than through setTotalPages, so the change flag is not touched
        // here.
        totalPages = IntentUtils.getTotalPages(mIntent);

        setOnPreferenceClickListener(mClickListener);
        setOnPreferenceChangeListener(mChangeListener);
    }

    public String getStringValue() {
        return mValue;
    }

    private final Preference.OnPreferenceClickListener mClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent trackPrintSettingsPageRange = AnalyticsAPI
                    .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_PAGE_RANGE);
            mContext.startService(trackPrintSettingsPageRange);
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // This runs from callChangeListener before the parent stores the value, and it always
            // returns true, so the enum switches at once. For SINGLE and MULTI the range string
            // changes only when Done is pressed. Cancel switches the enum back.
            switch ((PageRange) newValue) {

            case SINGLE:
                onSinglePreferenceChange();
                break;

            case MULTI:
                onMultiPreferenceChange();
                break;

            case ALL:
                Intent trackPrintSettingsPageRange = AnalyticsAPI
                        .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_PAGE_RANGE_MULTIPLE);
                mContext.startService(trackPrintSettingsPageRange);
                // ALL needs no dialog, so both the string and the kind are updated immediately.
                mValue = PageRange.ALL.toString();
                mPageRange = PageRange.ALL;
                break;
            default:
                break;
            }

            return true;
        }

        private void onSinglePreferenceChange() {

            final LayoutInflater inflater = ((Activity) mContext)
                    .getLayoutInflater();
            View v = inflater.inflate(R.layout.preferences_single_page_dialog,
                    null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.cSinglePage);

            // create NumberPickers
            final NumberPicker picker = (NumberPicker) v
                    .findViewById(R.id.number_picker_single_page);
            picker.setRange(1, totalPages);

            Button increment = (Button) v.findViewById(R.id.increment);
            increment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The increment button stops at the last page.
                    if (picker.getCurrent() != totalPages) {
                        picker.setCurrent(picker.getCurrent() + 1);
                    }
                }
            });

            builder.setPositiveButton(R.string.cDone,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // A single page is stored as a range from that page to itself. For
                            // example, page 4 becomes toRange(4, 4).
                            mValue = PageRange.toRange(picker.getCurrent(),
                                    picker.getCurrent());

                            mPageRange = PageRange.SINGLE;

                            Intent trackPrintSettingsPageRange = AnalyticsAPI
                                    .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_PAGE_RANGE_SINGLE);
                            mContext.startService(trackPrintSettingsPageRange);

                            dialog.dismiss();

                        }
                    });
            builder.setNegativeButton(R.string.cCancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The change listener has already switched the parent's value to
                            // SINGLE. Setting it back to mPageRange restores the prior choice and
                            // its auto summary.
                            setValue(mPageRange);
                            dialog.dismiss();
                        }
                    });

            // The picker is prefilled only when SINGLE was the last confirmed kind. After a
            // page-count change it starts at page 1, and otherwise at the page parsed from the
            // stored range.
            if (mPageRange.equals(PageRange.SINGLE)) {
                if (totalPagesChanged) {
                    picker.setCurrent(1);
                } else {
                    picker.setCurrent(Integer.valueOf(PageRange
                            .getToPage(mValue)));
                }
            }

            // Cleared so that later dialogs prefill from the stored range again.
            totalPagesChanged = false;

            builder.setView(v);
            Dialog multiPageDialog = builder.create();
            multiPageDialog.show();

        }
    };

    /**
     * The "from" picker spans 1 to totalPages, and the "to" picker spans 2 to totalPages, starting
     * at the last page. Done stores the range and the MULTI kind, and Cancel restores the previous
     * kind just as the single-page dialog does.
     */
    private void onMultiPreferenceChange() {

        final LayoutInflater inflater = ((Activity) mContext)
                .getLayoutInflater();
        View v = inflater.inflate(R.layout.preferences_multi_page_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.cMultiplePages);

        // create NumberPickers
        final NumberPicker pickerFrom = (NumberPicker) v
                .findViewById(R.id.number_picker_multi_page_from);
        pickerFrom.setRange(1, totalPages);

        final NumberPicker pickerTo = (NumberPicker) v
                .findViewById(R.id.number_picker_multi_page_to);
        pickerTo.setRange(2, totalPages);
        pickerTo.setCurrent(totalPages);

        builder.setPositiveButton(R.string.cDone,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        mValue = PageRange.toRange(pickerFrom.getCurrent(),
                                pickerTo.getCurrent());

                        mPageRange = PageRange.MULTI;

                        Intent trackPrintSettingsPageRange = AnalyticsAPI
                                .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_PAGE_RANGE_MULTIPLE);
                        mContext.startService(trackPrintSettingsPageRange);

                        dialog.dismiss();

                    }
                });
        builder.setNegativeButton(R.string.cCancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setValue(mPageRange);
                        dialog.dismiss();
                    }
                });

        if (mPageRange.equals(PageRange.MULTI)) {
            if (totalPagesChanged) {
                pickerFrom.setCurrent(1);
                pickerTo.setCurrent(totalPages);
            } else {
                pickerFrom.setCurrent(Integer.valueOf(PageRange
                        .getFromPage(mValue)));
                pickerTo.setCurrent(Integer.valueOf(PageRange.getToPage(mValue)));
            }

        }

        totalPagesChanged = false;

        pickerFrom.setOnChangeListener(new NumberPicker.OnChangedListener() {

            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                // The listeners keep "from" strictly below "to". A "from" value reaching the last
                // page is reverted. With 10 pages, moving "from" to 5 while "to" is 5 bumps "to"
                // to 6.
                if (pickerFrom.getCurrent() >= totalPages) {
                    pickerFrom.setCurrent(oldVal);
                } else if (pickerTo.getCurrent() <= pickerFrom.getCurrent()) {
                    pickerTo.setCurrent(pickerFrom.getCurrent() + 1);
                }
            }
        });

        pickerTo.setOnChangeListener(new NumberPicker.OnChangedListener() {

            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                // A "to" value of 1 or less is reverted. If "to" drops to equal "from", for
                // example both at 6, "from" steps down to 5.
                if (pickerTo.getCurrent() <= 1) {
                    pickerTo.setCurrent(oldVal);
                } else if (pickerFrom.getCurrent() == pickerTo.getCurrent()) {
                    pickerFrom.setCurrent(pickerFrom.getCurrent() - 1);
                }
            }
        });

        builder.setView(v);
        Dialog multiPageDialog = builder.create();
        multiPageDialog.show();

    }

    /**
     * The flag is raised only on a real change. For example, going from 5 to 7 pages sets it,
     * while 5 to 5 does not. Because the field is static, the next dialog of any instance resets
     * its pickers.
     */
    public static void setTotalPages(int totalPages) {
        if (PageRangePreference.totalPages != totalPages) {
            totalPagesChanged = true;
        }
        PageRangePreference.totalPages = totalPages;
    }
}
