package com.hp.eprint.job;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.Styleables;

/**
 * {@link DialogPreference} implementation that gives the user a choice between
 * three different page range modes: all pages, current page, and range of
 * pages. The list of modes must always be composed of three strings.
 * <p>
 * The current page range selection is stored in a {@link PageRange} object,
 * a copy of which can be retrieved by calling {@link #getPageRange}.
 * <p>
 * If this preference is created from a layout XML file inflated with an
 * {@link android.util.AttributeSet}, the following optional attributes are
 * allowed:
 * <ul>
 * <li><em>entries</em> - Specifies the list of three page range modes to be
 * presented to the user. If not set, a default string array resource is used;
 * <li><em>pages</em> - Required to set either the <em>range</em> or
 * <em>current</em> attribute. Specifies the total number of pages;
 * <li><em>current</em> - Required to set the <em>range</em> attribute to
 * "current". Specifies the current page;
 * <li><em>range</em> - Specifies the current page range selection. If not set,
 * it defaults to "all", or to "current" if the <em>current</em> attribute was
 * provided;
 * <li><em>summaryEnabled</em> - A boolean value indicating if this preference
 * will show the current page range selection as its summary. The summary can
 * also be enabled later by calling {@link #enableSummary}. The default value
 * is <b>false</b>;
 * <li><em>hint</em> - Specifies a hint text for the text field that allows the
 * user to type a range of pages. If not set, a default string resource is
 * used.
 * </ul>
 * <p>
 * If no preference title is set, a default title is used. If no dialog title
 * is set, the preference title is used for the dialog as well.
 */
public class PageRangePreference
        extends DialogPreference
        implements DialogInterface.OnClickListener,
                   View.OnFocusChangeListener
{
    private static final String TAG =
            PageRangePreference.class.getSimpleName();
    
    private int selectedIndex;

    private int selectedChoice;
    private PageRange pageRange;
    private CharSequence[] entries;
    private CharSequence hint;
    private EditText rangeEditText;
    private boolean summaryEnabled;

    /**
     * Simple constructor to use when creating an {@link PageRangePreference} from code.
     * 
     * @param context The Context this is associated with.
     */
    public PageRangePreference(Context context)
    {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating an {@link PageRangePreference}
     * from XML (see {@link PageRangePreference} class doc for details on valid
     * attributes).
     * 
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the
     *            preference.
     */
    public PageRangePreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    /**
     * Constructor that is called when inflating an {@link PageRangePreference}
     * from XML and applying a class-specific base style (see
     * {@link PageRangePreference} class doc for details on valid attributes).
     * 
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the
     *            preference.
     * @param defStyle The default style to apply to this preference.
     */
    public PageRangePreference(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
        
        TypedArray ta = context.obtainStyledAttributes(attrs,
                Styleables.PAGE_RANGE_PREFERENCE, defStyle, 0);
        CharSequence[] entries = ta.getTextArray(R.styleable.PageRangePreference_android_entries);
        Resources res = getContext().getResources();
        if (entries == null) {
            entries = res.getTextArray(R.array._eprint_page_range_entries);
        } else if (entries.length != 3) {
            throw new IllegalArgumentException("The \"entries\" attribute " +
                    "must contain exactly 3 strings");
        }
        
        boolean pagesProvided = ta.hasValue(R.styleable.PageRangePreference_pageRangePages);
        boolean modeProvided = ta.hasValue(R.styleable.PageRangePreference_pageRangeMode);
        boolean currentPageProvided =
                ta.hasValue(R.styleable.PageRangePreference_pageRangeCurrent);
        
        // Both "range" and "current" are meaningless without a page count, so either one without
        // "pages" is rejected before any value is parsed.
        if ((modeProvided || currentPageProvided) && !pagesProvided) {
            throw new IllegalArgumentException("The \"pages\" attribute " +
                    "must be provided");
        }
        
        int pages;
        if (pagesProvided) {
            pages = ta.getInt(R.styleable.PageRangePreference_pageRangePages, 0);
            // A zero or negative page count is rejected; when "pages" is absent the value stays 0
            // and no PageRange is built here.
            if (pages <= 0) {
                throw new IllegalArgumentException("Invalid " +
                        "\"pages\" attribute: " + pages);
            }
        } else {
            pages = 0;
        }
        
        String range;
        if (modeProvided) {
            range = PageRange.normalizeKeyword(ta.getString(R.styleable.PageRangePreference_pageRangeMode));
            // Reference equality holds only because normalizeKeyword is expected to return the
            // interned "CURRENT" literal; a "current" mode without a current page is rejected here
            // rather than later inside PageRange.
            if (range == "CURRENT" && !currentPageProvided) {
                throw new IllegalArgumentException("The \"current\" attribute " +
                        "must be provided");
            }
        } else if (currentPageProvided) {
            range = "CURRENT";
        } else {
            range = "ALL";
        }
        
        int currentPage;
        if (currentPageProvided) {
            currentPage = ta.getInt(R.styleable.PageRangePreference_pageRangeCurrent, 0);
            if (currentPage <= 0) {
                throw new IllegalArgumentException("Invalid " +
                        "\"current\" attribute: " + currentPage);
            }
        } else {
            currentPage = 0;
        }
        
        CharSequence hint = ta.getString(R.styleable.PageRangePreference_pageRangeHint);
        if (hint == null) {
            hint = res.getString(R.string._eprint_page_range_hint);
        }
        
        CharSequence title = getTitle();
        if (title == null) {
            title = res.getString(R.string._eprint_page_range_title);
            setTitle(title);
        }
        
        if (getDialogTitle() == null) {
            setDialogTitle(title);
        }
        
        boolean summaryEnabled = ta.getBoolean(R.styleable.PageRangePreference_pageRangeSummaryEnabled, false);
        this.summaryEnabled = summaryEnabled;
        this.hint = hint;
        this.entries = entries;
        
        PageRange pageRange;
        // Without "pages" the preference has no value yet; pageRange stays null and selectedIndex
        // is -1, so no dialog item is pre-checked until a value arrives through onSetInitialValue
        // or setPageRange.
        if (pagesProvided) {
            this.pageRange = pageRange = new PageRange(pages, range, currentPage);
            if (summaryEnabled) {
                updateSummary();
            }
            this.selectedIndex = pageRange.getModeIndex();
        } else {
            selectedIndex = -1;
        }
        ta.recycle();
        
        // The second obtain/recycle pair reads nothing; it repeats the same attribute lookup and
        // releases it at once.
        context.obtainStyledAttributes(attrs,
                Styleables.PAGE_RANGE_PREFERENCE, defStyle, 0).recycle();
    }

    /*
     * Updates the summary text according to the current page range.
     */
    private void updateSummary()
    {
        String rangeText = pageRange.getRangeMode();
        
        // Reference comparison against literals; modes other than "ALL" and "CURRENT" fall
        // through, and the raw range text itself becomes the summary.
        if (rangeText == "ALL") {
            // Shows the first entry with the full span, e.g. 12 pages gives "<entry 0> (1–12)"
            // using an en dash.
            rangeText = entries[0] + " (1\u2013" +
                    pageRange.getPages() + ")";
        } else if (rangeText == "CURRENT") {
            rangeText = entries[1] + " (" +
                    pageRange.getCurrentPage() + ")";
        }
        
        setSummary(rangeText);
    }
    
    /*
     * Checks to see if the current state is valid. If not, an
     * IllegalStateException is thrown.
     */
    private void checkState()
    {
        // The entries array is indexed 0 to 2 by the dialog and the summary, so any other length
        // would break both.
        if (entries == null || entries.length != 3) {
            throw new IllegalStateException("PageRangePreference requires " +
                    "an entries array containing exactly 3 strings.");
        }
        
        if (pageRange == null) {
            throw new IllegalStateException("PageRangePreference " +
                    "requires a value.");
        }
    }

    /**
     * Enables the summary for this preference. Once it is enabled, the current
     * page range selection is shown as the summary for this preference and
     * updated whenever the selection changes.
     */
    public final void enableSummary()
    {
        summaryEnabled = true;
        
        if (pageRange != null) {
            updateSummary();
        }
    }
    
    /**
     * Sets the current page range selection. The object contents are copied, so
     * subsequent changes in <em>pageRange</em> are not reflected in this
     * preference. The new value is persisted.
     * 
     * @param pageRange The new page range selection object.
     * @throws NullPointerException
     *             if <em>pageRange</em> is null
     */
    public final void setPageRange(PageRange pageRange)
    {
        if (pageRange == null) {
            throw new NullPointerException("Null value");
        }
        
        // The first value is copied into a new object; later values overwrite the existing one in
        // place, so the caller's object is never kept.
        if (this.pageRange == null) {
            this.pageRange = new PageRange(pageRange);
        } else {
            this.pageRange.copyFrom(pageRange);
        }
        
        if (summaryEnabled) {
            updateSummary();
        }
        
        // Persisted on every call, including from onRestoreInstanceState and onDialogClosed.
        persistString(this.pageRange.serialize());
        
        this.selectedIndex = this.pageRange.getModeIndex();
    }
    
    /**
     * Resets the page range by setting the range to include all pages. The
     * total number of pages and the current page are left unchanged.
     * 
     * @throws IllegalStateException
     *             if the total number of pages has not been set
     */
    public final void resetPageRange()
    {
        checkState();
        
        this.pageRange.setAll();
        persistString(pageRange.serialize());
        this.selectedIndex = this.pageRange.getModeIndex();
    }
    
    /**
     * Returns a copy of the current page range selection in this preference.
     * 
     * @return The page range selected.
     * @throws IllegalStateException
     *             if the total number of pages has not been set
     */
    public final PageRange getPageRange()
    {
        checkState();
        return new PageRange(pageRange);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index)
    {
        // Negative indices are the dialog's buttons and keep their default handling.
        if (index < 0) {
            super.onClick(dialogInterface, index);
        } else if (index < 2) {
            selectedChoice = index;
            super.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
            dialogInterface.dismiss();
        } else {
            rangeEditText.requestFocus();
            selectedChoice = index;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        
        // selectedChoice is -1 when the dialog opened with no value selected and the user picked
        // nothing.
        if (positiveResult && selectedChoice >= 0) {
            try {
                String newMode;
                if (selectedChoice == 0) {
                    newMode = "ALL";
                } else if (selectedChoice == 1) {
                    newMode = "CURRENT";
                } else {
                    newMode = rangeEditText.getText().toString();
                }
                
                // The page count and current page are kept; only the mode changes. A malformed
                // typed range makes the constructor throw, which is logged below and leaves the
                // old value unchanged.
                final PageRange newRange = new PageRange(pageRange.getPages(),
                        newMode, pageRange.getCurrentPage());
                // A listener that returns false vetoes the change and nothing is stored.
                if (callChangeListener(newRange)) {
                    selectedIndex = selectedChoice;
                    setPageRange(newRange);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Invalid new value", e);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        // Typing in the field selects the third list item, so focusing it is enough to choose a
        // custom range.
        if (hasFocus) {
            AlertDialog alertDialog = (AlertDialog) getDialog();
            ListView select = alertDialog.getListView();
            select.setItemChecked(2, true);
            selectedChoice = 2;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        
        checkState();
        
        builder.setSingleChoiceItems(entries, selectedIndex, this);
        EditText editText = new EditText(getContext());
        // The field is prefilled only when the current mode is a custom range; mode index 2 means
        // the range text itself is the mode string.
        if (pageRange.getModeIndex() == 2) {
            editText.setText(pageRange.getRangeMode());
        }
        editText.setHint(hint);
        editText.setOnFocusChangeListener(this);
        editText.setSingleLine();
        builder.setView(editText);
        
        rangeEditText = editText;
        // Starts from the stored selection so that closing without a new choice re-applies the
        // current mode.
        selectedChoice = selectedIndex;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Exact class match: states saved by the superclass or other types, including null, go to
        // the default handling.
        if (state == null ||
            !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        
        // Restoring goes through setPageRange, so it also persists and refreshes the summary.
        setPageRange(s.pageRange);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads its value from storage, so only the superclass state is
        // kept.
        if (isPersistent()) {
            return superState;
        }
        
        if (pageRange != null) {
            return new SavedState(superState, this.pageRange);
        } else {
            // With no value there is nothing to save; null is returned in that case.
            return null;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
            Object defaultValue)
    {
        if (restorePersistedValue) {
            // A missing stored value yields null here and is handed on to PageRange as it is.
            String s = getPersistedString(null);
            
            if (pageRange == null) {
                pageRange = new PageRange(s);
            } else {
                pageRange.deserialize(s);
            }
            
            if (summaryEnabled) {
                updateSummary();
            }
            
            // Writes back the same string that was just read.
            persistString(s);
            
            selectedIndex = pageRange.getModeIndex();
        } else {
            // The default value must be a non-null PageRange; anything else makes the cast or
            // setPageRange throw.
            setPageRange((PageRange) defaultValue);
        }
    }

    /**
     * Holds the page range across configuration changes when the preference is not persistent.
     */
    static final class SavedState extends Preference.BaseSavedState {
        final PageRange pageRange;

        public static final Parcelable.Creator CREATOR = new
                    PageRangeSavedStateCreator();
        public SavedState(Parcel source) {
            super(source);
            // Read after the superclass data, matching the order used in writeToParcel.
            pageRange = new PageRange(source);
        }
        public SavedState(Parcelable container, PageRange pageRange) {
            super(container);

            this.pageRange = pageRange;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            pageRange.writeToParcel(dest, flags);
        }
    }
}
