/*
 * Picks a single page with a seek bar, a number field and one preview, and reports it as a range
 * whose start and end are the same page. Seek bar moves write into the field, so every change
 * passes through the text watcher. The watcher clamps the value to 1 through the seek bar maximum,
 * rewrites the text, moves the bar and notifies.
 */
package com.hp.android.print.preview.menu.submenu;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.views.CustomSeekBar;

public class SinglePageRangeMenu {

    private int page;

    private PageImageAdapter adapter;

    private EditText pageText;

    private CustomSeekBar seekBar;

    private final ImageView preview;

    private PageRangeListener listener;

    private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String value = s.toString();
            if (value.trim().isEmpty())
                // empty string
                return;
            int typed;
            try {
                typed = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // not a representable page number; focus loss restores the last accepted page
                return;
            }
            // Also stops the re-entry caused by s.replace below, since the rewritten text then
            // equals page.
            if (page == typed) {
                // no change
                return;
            }
            page = typed;

            // For example, with 12 pages, typing 40 sets page 12 and the field shows 12; typing 0
            // gives 1.
            if (page < 1) {
                page = 1;
            } else if (page > seekBar.getAbsoluteMaxValue()) {
                page = seekBar.getAbsoluteMaxValue();
            } else {
                page = Integer.parseInt(value);
            }
            s.replace(0, s.length(), Integer.toString(page));
            seekBar.setSelectedMaxValue(page);

            // The preview is only refreshed when a listener is registered.
            if (listener != null) {
                listener.onRangeChanged(page, page);
                adapter.showPage(preview, page);
            }
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                TextView textView = (TextView) v;
                String ps = textView.getText().toString().trim();
                // On leaving the field, non-empty text is reset to the last accepted page, which
                // drops unparseable input; empty text is left as it is.
                if (!ps.equals("")) {
                    textView.setText(String.valueOf(page));
                    adapter.showPage(preview, page);
                }
            }
        }
    };

    private CustomSeekBar.OnValueChangeListener seekBarListener = new CustomSeekBar.OnValueChangeListener() {

        @Override
        public void onValueChanged(CustomSeekBar seekBar, Integer value) {
            pageText.setText(value.toString());
        }
    };

    public SinglePageRangeMenu(View container, PageImageAdapter adapter, int page) {
        this.adapter = adapter;
        this.page = page;        
        pageText = (EditText)container.findViewById(R.id.fragment_preview_page_range_et_single);
        seekBar = (CustomSeekBar)container.findViewById(R.id.preview_submenu_content_csb_slider);
        pageText.addTextChangedListener(textWatcher);
        pageText.setOnFocusChangeListener(focusListener);
        seekBar.setOnCustomSeekBarChangeListener(seekBarListener);
        preview = (ImageView)container.findViewById(R.id.range_single_page_preview);
        
    }

    public void setListener(PageRangeListener rangeListener) {
        this.listener = rangeListener;
    }

    public void setRange(PageSelection range) {
        // page is set before setText, so the text watcher sees no change and the listener is not
        // notified here.
        page = range.getStartPage();
        int maxPage = adapter.getCount();
        // With no pages, nothing is shown and the seek bar keeps its previous range.
        if ((maxPage != 0)) {
            adapter.showPage(preview, page);
            if (seekBar != null) {
                seekBar.setMaxMinRange(1, maxPage);
                seekBar.setSelectedMaxValue(page);
                pageText.setText(String.valueOf(page));

            }
        }
    }

}
