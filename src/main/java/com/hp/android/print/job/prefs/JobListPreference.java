/*
 * Adapts the enum list preference to the job setup screen: it is non-persistent, derives its
 * entries and summary from the enum values' summaries, and keeps sibling preferences in its group
 * consistent. A confirmed choice makes the group update. For MediaSize and MediaType preferences,
 * update(Intent) shows or removes the DuplexMode preference and, when a web picture height is
 * cached, recomputes the page count and shows or removes the PageRange preference.
 */
package com.hp.android.print.job.prefs;

import android.content.Intent;
import android.preference.Preference;

import com.hp.android.print.R;
import com.hp.android.print.job.JobSetupActivity;
import com.hp.android.print.job.JobSetupPreferenceCategory;
import com.hp.android.print.preview.CropUtils;
import com.hp.android.print.webbrowser.WebCache;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.PageRange;

public class JobListPreference<E extends Enum<E> & Summarizable> extends
        EnumPreference<E> {

    private JobSetupActivity mContext;

    private Class<E> eClass;

    private JobSetupPreferenceCategory mGroup;

    public JobListPreference(final JobSetupActivity context,
            final Class<E> eClass, final int titleId, final E[] entryValues,
            final E value, Intent intent, JobSetupPreferenceCategory group) {
        super(context);

        super.setLayoutResource(R.layout.preferences);
        // The class must be set before setEntryValues and setValue, since setValue throws
        // IllegalStateException without it and setEntryValues checks every value against it.
        super.setClass(eClass);
        super.setTitle(titleId);
        super.setDialogTitle(titleId);
        super.setEntryValues(entryValues);
        super.setValue(value);
        // Auto entries are enabled only after the entry values exist, so the entries are derived
        // from the values' summaries at once.
        super.setAutoEntries(true);
        super.setAutoSummary(true);
        super.setPersistent(false);
        super.setWidgetLayoutResource(R.layout.preferences_widget_dropdown);

        mContext = context;
        this.eClass = eClass;
        mGroup = group;
    }

    /**
     * The parent stores the clicked value first, when the change listener accepts it. The group
     * update then sees the new selection.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            mGroup.update();
        }
    }

    public Class<E> geteClass() {
        return eClass;
    }

    public void update(Intent intent) {

        // update duplex mode
        if (eClass.equals(MediaSize.class) || eClass.equals(MediaType.class)) {
            Preference pref = mGroup.getPreferenceByClass(DuplexMode.class);

            // Whenever the DuplexMode preference is absent and not removed here, the activity
            // rebuilds the preferences.
            if (!shouldDisplayDuplexMode() && pref != null) {
                mGroup.removePreference(pref);
            } else if (pref == null) {
                mContext.refreshPreferences();
            }

            if (WebCache.getInstance().pictureHeight > 0) {

                // update total pages
                final MediaSize selectedMedia = (MediaSize) mGroup
                        .getPreferenceValue(MediaSize.class);

                final float selectedMediaHeight = CropUtils
                        .calculateWebSliceHeight(mContext, selectedMedia);

                // Any fractional result is rounded up before it is published. For example, a
                // height of 2500 over a slice of 1000 gives 2.5 and sets 3 pages. An exact
                // quotient such as 2.0 leaves the stored count unchanged.
                final float totalPages = WebCache.getInstance().pictureHeight
                        / selectedMediaHeight;

                if (totalPages > (int) totalPages) {
                    PageRangePreference.setTotalPages((int) totalPages + 1);
                }

                // update page range
                Preference pageRangePref = mGroup
                        .getPreferenceByClass(PageRange.class);

                // Page range is removed when the page count is 1 or less.
                if (!(totalPages > 1) && pageRangePref != null) {
                    mGroup.removePreference(pageRangePref);
                } else if (pageRangePref == null) {
                    mContext.refreshPreferences();
                }
            }
        }
    }

    /**
     * Returns false for the 3x5, 4x6, 5x7 and legal sizes or the photo media type, reading the
     * group's values afresh for each comparison.
     */
    public boolean shouldDisplayDuplexMode() {

        // do not show duplexmode for photo paper and pages 3x5, 4x6, 5x7 and
        // legal
        if (mGroup.getPreferenceValue(MediaSize.class) == MediaSize.SIZE_3x5
                || mGroup.getPreferenceValue(MediaSize.class) == MediaSize.SIZE_4x6
                || mGroup.getPreferenceValue(MediaSize.class) == MediaSize.SIZE_5x7
                || mGroup.getPreferenceValue(MediaSize.class) == MediaSize.LEGAL
                || mGroup.getPreferenceValue(MediaType.class) == MediaType.PHOTO) {

            return false;
        } else {
            return true;
        }
    }
}
