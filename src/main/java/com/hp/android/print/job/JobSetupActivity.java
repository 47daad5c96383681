package com.hp.android.print.job;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.JobListPreference;
import com.hp.android.print.job.prefs.PageRangePreference;
import com.hp.android.print.utils.IntentUtils;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.PageRange;

/**
 * The job settings screen (action org.ralvino.intent.action.JOB_SETUP). It shows the settings
 * packed in the job's ATTRIBUTES extra as one list each (paper size, paper type, colour, two-sided,
 * and the page range when the job has more than one page), and hands the job back with the chosen
 * settings packed again when it is closed.
 */
public class JobSetupActivity extends PreferenceActivity {

    static final String EXTRA_ATTRIBUTES = "org.ralvino.intent.extra.ATTRIBUTES";

    private Intent jobIntent;
    private JobSetupPreferenceCategory group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jobIntent = new Intent(getIntent());
        setTitle(R.string.cSettings);
        refreshPreferences();
    }

    /**
     * Builds the lists again from the job's current settings, for instance after a paper change
     * that shows or hides the two-sided list.
     */
    public void refreshPreferences() {
        if (group != null) {
            storeSettings();
        }
        final JobSetupData data = new JobSetupData(jobIntent.getIntExtra(EXTRA_ATTRIBUTES, 0));

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        group = new JobSetupPreferenceCategory(this);
        group.setIntent(jobIntent);
        screen.addPreference(group);

        group.addPreference(new JobListPreference<MediaSize>(this, MediaSize.class, R.string.cPaperSize,
                MediaSize.values(), data.getMediaSize(), jobIntent, group));
        group.addPreference(new JobListPreference<MediaType>(this, MediaType.class, R.string.cPaperType,
                MediaType.values(), data.getMediaType(), jobIntent, group));
        group.addPreference(new JobListPreference<ColorMode>(this, ColorMode.class, R.string.cColor,
                ColorMode.values(), data.getColorMode(), jobIntent, group));
        JobListPreference<DuplexMode> duplex = new JobListPreference<DuplexMode>(this, DuplexMode.class,
                R.string.preview_two_sided, DuplexMode.values(), data.getDuplexMode(), jobIntent, group);
        group.addPreference(duplex);
        if (!duplex.shouldDisplayDuplexMode()) {
            group.removePreference(duplex);
        }
        if (IntentUtils.getTotalPages(jobIntent) > 1) {
            group.addPreference(new PageRangePreference(this,
                    jobIntent.getStringExtra("page-range"), jobIntent, group));
        }
        setPreferenceScreen(screen);
    }

    /** Packs the chosen values into the job's ATTRIBUTES extra. */
    private void storeSettings() {
        final JobSetupData data = new JobSetupData(jobIntent.getIntExtra(EXTRA_ATTRIBUTES, 0));
        if (group.getPreferenceValue(MediaSize.class) != null) {
            data.setMediaSize((MediaSize) group.getPreferenceValue(MediaSize.class));
        }
        if (group.getPreferenceValue(MediaType.class) != null) {
            data.setMediaType((MediaType) group.getPreferenceValue(MediaType.class));
        }
        if (group.getPreferenceValue(ColorMode.class) != null) {
            data.setColorMode((ColorMode) group.getPreferenceValue(ColorMode.class));
        }
        if (group.getPreferenceValue(DuplexMode.class) != null) {
            data.setDuplexMode((DuplexMode) group.getPreferenceValue(DuplexMode.class));
        }
        jobIntent.putExtra(EXTRA_ATTRIBUTES, data.toIntent());
        JobListPreference pageRange = group.getPreferenceByClass(PageRange.class);
        if (pageRange instanceof PageRangePreference) {
            jobIntent.putExtra("page-range", ((PageRangePreference) pageRange).getStringValue());
        }
    }

    @Override
    public void onBackPressed() {
        storeSettings();
        setResult(RESULT_OK, jobIntent);
        super.onBackPressed();
    }
}
