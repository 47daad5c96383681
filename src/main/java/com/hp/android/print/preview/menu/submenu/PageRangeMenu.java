/*
 * Keeps a start and end page in sync across a range slider, two number fields and two page
 * previews, and reports each change to a PageRangeListener. Slider moves update the bounds at
 * once. Typed text is stored raw and is only clamped and written back when its field loses focus,
 * through refreshStart and refreshEnd. maxPage is read from the adapter once, and the switcher
 * shows child 0 only when the range covers every page.
 */
package com.hp.android.print.preview.menu.submenu;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.hp.android.print.R;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.views.RangeSeekBar;

public class PageRangeMenu  {
       
    private int startPage;

    private int endPage;
    
    /**
     * Page count captured in the constructor; later changes in the adapter are not seen.
     */
    private int maxPage;

    private PageImageAdapter adapter;

    private PageRangeListener rangeListener;

    private final EditText toText;

    private final EditText fromText;

    private final ViewSwitcher switcher;

    private final ImageView startPreview;

    private final ImageView endPreview;

    private RangeSeekBar slider;

    private RangeSeekBar.OnRangeChangeListener sliderListener = new RangeSeekBar.OnRangeChangeListener() {

        @Override
        public void onRangeChanged(RangeSeekBar rangeSeekBar, Integer minValue, Integer maxValue) {
            // Only the bound that moved is refreshed, so the other field and preview are not
            // rewritten or re-rendered.
            if (minValue != startPage) {
                startPage = minValue;
                refreshStart();
            }
            
            if (maxValue != endPage) {
                endPage = maxValue;
                refreshEnd();
            }

            updateSwitcher();
            notifyChanged();
        }
    };

    private TextWatcher fromTextWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            String ps = s.toString();
            if (!isBlank(ps)) {
                try {
                    // Stored without clamping, so typing is never rewritten mid-entry. Unparseable
                    // text returns early and the listener is not called.
                    startPage = Integer.valueOf(ps);
                } catch (NumberFormatException e) {
                    return;
                }
                notifyChanged();
            }
        }
    };

    private TextWatcher toTextWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            String ps = s.toString();
            if (!isBlank(ps)) {
                try {
                    endPage = Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                notifyChanged();
            }

        }
    };

    private View.OnFocusChangeListener fromFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String ps = ((TextView) v).getText().toString();
                if (!isBlank(ps)) {
                    // Clamps the value and writes it back; the setText inside fires
                    // fromTextWatcher again, which stores the clamped value and notifies once
                    // more.
                    refreshStart();                    
                }
            }

        }
    };

    private View.OnFocusChangeListener toFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String ps = ((TextView) v).getText().toString();
                if (!isBlank(ps)) {
                    refreshEnd();                    
                }
            }

        }
    };

    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public PageRangeMenu(View container, PageImageAdapter adapter, int start, int end) {
        this.adapter = adapter;
        this.startPage = start;
        this.endPage = end;
        maxPage = adapter.getCount();
        slider = (RangeSeekBar)container.findViewById(R.id.preview_submenu_content_rsb_slider);
        toText = (EditText)container.findViewById(R.id.fragment_preview_page_range_to);
        fromText = (EditText)container.findViewById(R.id.fragment_preview_page_range_from);
        switcher = (ViewSwitcher)container.findViewById(R.id.preview_range_all_pages_switcher_multiple);

        startPreview = (ImageView)container.findViewById(R.id.range_multiple_start_page_preview);
        endPreview = (ImageView)container.findViewById(R.id.range_multiple_end_page_preview);
        
        slider.setOnRangeSeekBarChangeListener(sliderListener);
        fromText.setOnFocusChangeListener(fromFocusListener);
        fromText.addTextChangedListener(fromTextWatcher);
        toText.setOnFocusChangeListener(toFocusListener);
        toText.addTextChangedListener(toTextWatcher);

    }
    
    private void updateSwitcher() {
        // Child 0 stands for the whole document, for example 1 to 10 of 10 pages; any other range
        // shows child 1.
        if (startPage == 1 && endPage == maxPage) {
            switcher.setDisplayedChild(0);
        } else {
            switcher.setDisplayedChild(1);
        }            
    }

    private void refreshEnd() {
        clampEnd();
        
        toText.setText(String.valueOf(endPage));       
        slider.setSelectedMaxValue(endPage);
        adapter.showPage(endPreview, endPage);
    }

    /**
     * Caps the end at the page count, then forces it past the start: with start 4 and end 3, the
     * end becomes 5.
     */
    private void clampEnd() {
        if (endPage > maxPage) {
            endPage = maxPage;
        }
        
        if (endPage <= startPage) {
            endPage = startPage + 1;
        }
    }

    private void refreshStart() {
        clampStart();
        
        fromText.setText(String.valueOf(startPage));
        slider.setSelectedMinValue(startPage);
        adapter.showPage(startPreview, startPage);
    }

    /**
     * Order matters. With 10 pages, end 6 and start 12, the start drops to 9, then to 5 to stay
     * below the end, and the last check keeps it at least 1.
     */
    private void clampStart() {
        if (startPage > maxPage) {
            startPage = maxPage - 1;
        }
        
        if (startPage >= endPage) {
            startPage = endPage - 1;
        }
        
        if (startPage < 1) {
            startPage = 1;
        }
    }

    private void notifyChanged() {
        if (rangeListener != null) {
            rangeListener.onRangeChanged(startPage, endPage);
        }
    }

    /**
     * Clamps the stored value before returning it, so a raw typed number is corrected here too.
     */
    public int getStartPage() {
        clampStart();
        return startPage;
    }

    public void setListener(PageRangeListener listener) {
        this.rangeListener = listener;
    }

    /**
     * Assigns the range without clamping. The widgets are only updated when the slider exists and
     * the document has pages. The setText calls fire the text watchers, so a registered listener
     * is notified during this call.
     */
    public void setRange(PageSelection range) {
        startPage = range.getStartPage();
        endPage = range.getEndPage();
        if ((slider != null) && (maxPage != 0)) {
            slider.setMaxMinRange(1, maxPage);
            slider.setSelectedMinValue(startPage);
            slider.setSelectedMaxValue(endPage);
            fromText.setText(String.valueOf(startPage));
            toText.setText(String.valueOf(endPage));
            updateSwitcher();
            adapter.showPage(startPreview, startPage);
            adapter.showPage(endPreview, endPage);
            
        }
    }

    public int getEndPage() {
        clampEnd();
        return endPage;
    }

}
