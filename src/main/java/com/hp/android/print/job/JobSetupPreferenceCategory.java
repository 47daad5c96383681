/*
 * Groups job-setup list preferences under a header whose title view is blanked and made
 * transparent, and offers lookups over its children. update passes this category's intent to every
 * direct child that is a JobListPreference. The two lookup methods scan the same children and pick
 * one by the enum class it reports, comparing Class objects by identity.
 */
package com.hp.android.print.job;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.job.prefs.JobListPreference;

public class JobSetupPreferenceCategory extends PreferenceCategory {
    public JobSetupPreferenceCategory(Context context) {
        super(context);
    }

    public JobSetupPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobSetupPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Assumes the superclass view is a TextView; any other view type makes this cast throw
        // ClassCastException.
        final TextView title = (TextView) super.onCreateView(parent);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setTextColor(R.color.unified_font_background_dark);
        title.setText(null);

        return title;
    }

    /**
     * getIntent returns this category's own intent, which is null if none was set, and each
     * matching child receives that same object.
     */
    public void update() {
        for (int i = 0; i < getPreferenceCount(); i++) {
            final Preference preference = getPreference(i);

            if (preference instanceof JobListPreference) {
                ((JobListPreference) preference).update(getIntent());
            }
        }
    }

    public <E> Enum getPreferenceValue(Class<E> mClass) {
        Enum mValue = null;

        // The loop does not stop on a match, so if several children report the same class the last
        // one wins; with no match the result is null.
        for (int i = 0; i < getPreferenceCount(); i++) {
            final Preference preference = getPreference(i);

            if (preference instanceof JobListPreference && ((JobListPreference) preference).geteClass() == mClass) {
                mValue = ((JobListPreference) preference).getValue();
            }
        }

        return mValue;
    }

    public <E> JobListPreference getPreferenceByClass(Class<E> mClass) {
        JobListPreference mPreference = null;

        // Same scan as getPreferenceValue, returning the matching preference itself instead of its
        // value, with the last match winning.
        for (int i = 0; i < getPreferenceCount(); i++) {
            final Preference preference = getPreference(i);

            if (preference instanceof JobListPreference && ((JobListPreference) preference).geteClass() == mClass) {
                mPreference = ((JobListPreference) preference);
            }
        }

        return mPreference;
    }
}
