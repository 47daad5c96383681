/*
 * Drives the document print-preview menu: choosing a single page or a from/to page range, drawing
 * page thumbnails through the native PDF renderer, and deciding which submenus appear. The
 * single-page slider and text field, and the range slider and its two text fields, all read and
 * write the inherited cStartPage, cEndPage and cNumberOfPages. Those fields are what
 * prepareIntentAbs later turns into the page-range extra. The constructor binds the views and then
 * wires the listeners. setPDFPreviewJNI supplies the page count and renderer; until it runs, the
 * page count guards skip range setup, and a thumbnail request fails inside fillThumbnail's catch
 * and is only logged.
 */
package com.hp.android.print.preview.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.hp.android.print.R;
import com.hp.android.print.cropimage.MenuItem;
import com.hp.android.print.preview.RenderPreviewFragment;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.views.CustomSeekBar;
import com.hp.eprint.views.RangeSeekBar;
import com.hp.mobileprint.jni.PDFPreviewJNI;

import java.util.Arrays;
import java.util.List;

/**
 * Fills in the abstract hooks of MenuManager (submenu selection, Done, intent preparation, submenu
 * visibility) for documents.
 */
public class MenuManagerDocument extends MenuManager {
    private static final String TAG = MenuManagerDocument.class.getName();

    /**
     * Stays null until setPDFPreviewJNI; fillThumbnail reads page size from it and draws pages
     * with it.
     */
    private PDFPreviewJNI mPDFPreviewJNI = null;

    /**
     * Hidden while a submenu is open and made visible again in clickDoneAbs.
     */
    private RelativeLayout mPreviewCtnView;

    /**
     * Hidden and shown together with mPreviewCtnView.
     */
    private LinearLayout mPreviewCtnPreProcess;

    // Page Range
    private ViewSwitcher vsPageRangeMultiple;

    /**
     * Panel shown only for the single-page submenu.
     */
    private LinearLayout mPreviewRangeSingle;

    /**
     * Panel shown only for the page-range submenu.
     */
    private LinearLayout mPreviewRangeMultiple;

    /**
     * Its selected max value is the chosen single page.
     */
    private CustomSeekBar csbRangeSingle;

    private EditText etSingle;

    /**
     * Two-thumb slider whose min and max thumbs are the range start and end.
     */
    private RangeSeekBar sbRange;

    private EditText etRangeStart;

    private EditText etRangeEnd;

    // Page individual images
    private ImageView mRangeSinglePagePreview;

    /**
     * Thumbnail of the range's first page.
     */
    private ImageView mRangeMultipleStartPagePreview;

    /**
     * Thumbnail of the range's last page.
     */
    private ImageView mRangeMultipleEndPagePreview;

    /**
     * setViews must run before setRangeEvents, because the latter null-checks the fields that
     * setViews assigns.
     */
    public MenuManagerDocument(Fragment frag, Activity ac, View view) {
        super(frag, ac, view);

        setViews();
        setRangeEvents();
    }

    /**
     * Takes the page count from the renderer first, then calls the inherited clearRangeSelection
     * once the count is known.
     */
    public void setPDFPreviewJNI(PDFPreviewJNI pdfPreviewJni) {
        mPDFPreviewJNI = pdfPreviewJni;

        cNumberOfPages = mPDFPreviewJNI.getCountPages();

        clearRangeSelection();
    }

    /**
     * findViewById gives null for an id not in mLayoutView, which is why later code null-checks
     * several of these fields.
     */
    public void setViews() {
        // Page Range Menu

        mPreviewCtnView = (RelativeLayout) mLayoutView.findViewById(R.id.preview_ctn_view);

        mPreviewCtnPreProcess = (LinearLayout) mLayoutView.findViewById(R.id.preview_ctn_pre_process);

        vsPageRangeMultiple = (ViewSwitcher) mLayoutView.findViewById(R.id.preview_range_all_pages_switcher_multiple);

        mPreviewRangeSingle = (LinearLayout) mLayoutView.findViewById(R.id.preview_range_single);

        mPreviewRangeMultiple = (LinearLayout) mLayoutView.findViewById(R.id.preview_range_multiple);

        // Page range single individual layout

        etSingle = (EditText) mLayoutView.findViewById(R.id.fragment_preview_page_range_et_single);

        // Page range multiple individual layout

        sbRange = (RangeSeekBar) mLayoutView.findViewById(R.id.preview_submenu_content_rsb_slider);

        csbRangeSingle = (CustomSeekBar) mLayoutView.findViewById(R.id.preview_submenu_content_csb_slider);

        etRangeStart = (EditText) mLayoutView.findViewById(R.id.fragment_preview_page_range_from);

        etRangeEnd = (EditText) mLayoutView.findViewById(R.id.fragment_preview_page_range_to);

        mRangeSinglePagePreview = (ImageView) mLayoutView.findViewById(R.id.range_single_page_preview);

        mRangeMultipleStartPagePreview = (ImageView) mLayoutView.findViewById(R.id.range_multiple_start_page_preview);

        mRangeMultipleEndPagePreview = (ImageView) mLayoutView.findViewById(R.id.range_multiple_end_page_preview);
    }

    /**
     * Only copies the slider value into etSingle. Setting that text fires etSingle's TextWatcher,
     * which updates the pages and the thumbnail.
     */
    private CustomSeekBar.OnCustomSeekBarChangeListener csbRangeSingleSetOnCustomSeekBarChangeListener = new CustomSeekBar.OnCustomSeekBarChangeListener() {
        @Override
        public void onCustomSeekBarValuesChanged(CustomSeekBar bar, Integer cMaxValue) {
            etSingle.setText(cMaxValue.toString());
        }
    };

    /**
     * On focus loss, rewrites any non-blank text with cStartPage, so leftover text the watcher
     * ignored (such as non-numeric input) is replaced by the last accepted page; blank text is
     * left as is.
     */
    private View.OnFocusChangeListener etSingleSetOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                TextView textView = (TextView) v;

                CharSequence cText = textView.getText();

                String cValue = cText.toString().trim();

                // verify if the textview has a value
                if (!cValue.equals("")) {
                    // replace it with the current start page
                    textView.setText(Integer.toString(cStartPage));

                    fillThumbnail(mRangeSinglePagePreview, cStartPage);
                }
            }
        }
    };

    private TextWatcher etSingleAddTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Blank or non-numeric text is ignored and leaves the pages unchanged. Otherwise the value
        // is clamped to 1..the slider's absolute max; e.g. with 10 pages, typing 15 becomes 10 and
        // typing 0 becomes 1.
        @Override
        public void afterTextChanged(Editable s) {
            CharSequence temp = s.toString();

            if (temp.toString().trim().equals(""))
                return;

            int cValue;
            try {
                cValue = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
                return;
            }

            // only react when the typed page differs from the current one
            if (!cStartPage.equals(cValue)) {

                if (cValue < 1) {
                    cValue = 1;

                    // Replacing the Editable inside afterTextChanged re-enters this watcher with
                    // the clamped text.
                    s.replace(0, s.length(), Integer.toString(cValue));
                } else if (cValue > csbRangeSingle.getAbsoluteMaxValue()) {
                    cValue = csbRangeSingle.getAbsoluteMaxValue();

                    s.replace(0, s.length(), Integer.toString(cValue));
                }

                // Reparses s instead of using cValue; after any replace, s already holds the
                // clamped number, so both agree.
                cStartPage = Integer.parseInt(s.toString());

                // A single-page selection is a range whose end equals its start.
                cEndPage = cStartPage;

                csbRangeSingle.setSelectedMaxValue(cStartPage);

                fillThumbnail(mRangeSinglePagePreview, cStartPage);

                // Updates the all-pages switcher; for a one-page document, page 1 counts as all
                // pages.
                switchAllPagesSelected();
            }
        }
    };

    /**
     * Only the thumb whose value changed is validated. Each validate call writes the corrected
     * value back to its text field, the slider and the matching thumbnail.
     */
    private RangeSeekBar.OnRangeSeekBarChangeListener sbRangeOnRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer cFromValue, Integer cToValue) {
            if (!cFromValue.equals(cStartPage)) {
                cStartPage = cFromValue;

                validateMinValue();
            }

            if (!cToValue.equals(cEndPage)) {
                cEndPage = cToValue;

                validateMaxValue();
            }

            switchAllPagesSelected();
        }
    };

    /**
     * The start watcher stores typed numbers unchecked, so clamping happens here when focus leaves
     * the field.
     */
    private View.OnFocusChangeListener etRangeStartOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                TextView textview = (TextView) v;

                CharSequence cText = textview.getText();

                String cValue = cText.toString();

                if (!isEmpty(cValue)) {
                    validateMinValue();
                }
            }
        }
    };

    private TextWatcher etRangeStartAddTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Stores the typed number as is; blank or non-numeric text leaves cStartPage unchanged
        // until focus leaves.
        @Override
        public void afterTextChanged(Editable s) {
            CharSequence cValue = s.toString();

            if (!isEmpty(cValue.toString())) {
                try {
                    cStartPage = Integer.valueOf(cValue.toString());
                } catch (NumberFormatException e) {
                    return;
                }
            }
        }
    };

    /**
     * Same as the start field: clamping of the end page is deferred to focus loss.
     */
    private View.OnFocusChangeListener etRangeEndSetOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                TextView textview = (TextView) v;

                CharSequence cText = textview.getText();

                String cValue = cText.toString();

                if (!isEmpty(cValue)) {
                    validateMaxValue();
                }
            }
        }
    };

    private TextWatcher etRangeEndAddTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Stores the typed end page unchecked; blank or non-numeric text keeps the previous
        // cEndPage.
        @Override
        public void afterTextChanged(Editable s) {
            CharSequence cValue = s.toString();

            if (!isEmpty(cValue.toString())) {
                try {
                    cEndPage = Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
            }
        }
    };

    /**
     * Keeps the start strictly below the end and at least 1. With 10 pages and end 5, a start of
     * 12 becomes 9, then 4. With end 1 it drops to 0 and the last rule raises it to 1. Setting
     * etRangeStart re-enters its watcher, which stores the same value again.
     */
    private void validateMinValue() {
        if (cStartPage > cNumberOfPages) {
            cStartPage = cNumberOfPages - 1;
        }

        if (cStartPage >= cEndPage) {
            cStartPage = cEndPage - 1;
        }

        if (cStartPage < 1) {
            cStartPage = 1;
        }

        etRangeStart.setText(cStartPage.toString());
        sbRange.setSelectedMinValue(cStartPage);

        fillThumbnail(mRangeMultipleStartPagePreview, cStartPage);
    }

    /**
     * Caps the end at the page count, then forces it above the start. With 10 pages and start 4,
     * an end of 2 becomes 5 and an end of 14 becomes 10.
     */
    private void validateMaxValue() {
        if (cEndPage > cNumberOfPages) {
            cEndPage = cNumberOfPages;
        }

        if (cEndPage <= cStartPage) {
            cEndPage = cStartPage + 1;
        }

        etRangeEnd.setText(cEndPage.toString());
        sbRange.setSelectedMaxValue(cEndPage);

        fillThumbnail(mRangeMultipleEndPagePreview, cEndPage);
    }

    /**
     * Treats null and whitespace-only strings as empty.
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Each block is guarded only by its text fields, yet also dereferences the slider bound in the
     * same setViews call.
     */
    private void setRangeEvents() {
        if (etSingle != null) {
            csbRangeSingle.setOnCustomSeekBarChangeListener(csbRangeSingleSetOnCustomSeekBarChangeListener);

            etSingle.setOnFocusChangeListener(etSingleSetOnFocusChangeListener);

            etSingle.addTextChangedListener(etSingleAddTextChangedListener);
        }

        if ((etRangeStart != null) && (etRangeEnd != null)) {
            sbRange.setOnRangeSeekBarChangeListener(sbRangeOnRangeSeekBarChangeListener);

            etRangeStart.setOnFocusChangeListener(etRangeStartOnFocusChangeListener);

            etRangeStart.addTextChangedListener(etRangeStartAddTextChangedListener);

            etRangeEnd.setOnFocusChangeListener(etRangeEndSetOnFocusChangeListener);

            etRangeEnd.addTextChangedListener(etRangeEndAddTextChangedListener);
        }
    }

    /**
     * Cancels any render in progress before hiding the preview, records the chosen submenu id, and
     * shows the panel that id maps to. Any other id shows the print-settings grid.
     */
    @Override
    protected void selectItemSubMenuAbs(final View subMenuListItemSelected) {
        if ((mFrag instanceof RenderPreviewFragment) && ((RenderPreviewFragment) mFrag).getIsRendenring()) {
            ((RenderPreviewFragment) mFrag).cancelRenderOperation();
        }

        if (mPreviewCtnView != null) {
            mPreviewCtnView.setVisibility(View.GONE);
        }

        if (mPreviewCtnPreProcess != null) {
            mPreviewCtnPreProcess.setVisibility(View.GONE);
        }

        mLastSubMenuItemSelected = subMenuListItemSelected.getId();

        switch (mLastSubMenuItemSelected) {
            case R.id.preview_submenu_single:
                mPreviewPrintSettingsOptions.setVisibility(View.GONE);

                mPreviewRangeSingle.setVisibility(View.VISIBLE);

                mPreviewRangeMultiple.setVisibility(View.GONE);

                // With no pages known yet, the panel is shown but the slider, text field and
                // thumbnail are not set up.
                if (cNumberOfPages != 0) {
                    fillThumbnail(mRangeSinglePagePreview, cStartPage);

                    if (csbRangeSingle != null) {
                        // The slider bounds are set before the selection so that the selected page
                        // lies within 1..cNumberOfPages.
                        csbRangeSingle.setMaxMinRange(1, cNumberOfPages);
                        csbRangeSingle.setSelectedMaxValue(cStartPage);
                        etSingle.setText(cStartPage.toString());
                    }
                }

                break;

            case R.id.preview_submenu_multiple:
                mPreviewPrintSettingsOptions.setVisibility(View.GONE);

                mPreviewRangeSingle.setVisibility(View.GONE);

                mPreviewRangeMultiple.setVisibility(View.VISIBLE);

                if ((sbRange != null) && (cNumberOfPages != 0)) {
                    sbRange.setMaxMinRange(1, cNumberOfPages);
                    sbRange.setSelectedMinValue(cStartPage);
                    sbRange.setSelectedMaxValue(cEndPage);

                    etRangeStart.setText(cStartPage.toString());
                    etRangeEnd.setText(cEndPage.toString());

                    // Shows whether the restored range covers the whole document.
                    switchAllPagesSelected();

                    fillThumbnail(mRangeMultipleStartPagePreview, cStartPage);
                    fillThumbnail(mRangeMultipleEndPagePreview, cEndPage);
                }

                break;

            default:
                mPreviewPrintSettingsOptions.setVisibility(View.VISIBLE);

                if (mPreviewRangeSingle != null) {
                    mPreviewRangeSingle.setVisibility(View.GONE);
                    mPreviewRangeMultiple.setVisibility(View.GONE);
                }

                // A new adapter is built on each selection from the selected item's tag.
                mPreviewPrintSettingsOptionsGrid.setAdapter(new PrintSettingsGridAdapter(
                        mContext,
                        subMenuListItemSelected.getTag(),
                        this)
                );
                break;
        }
    }

    @Override
    protected void clickDoneAbs() {
        // If opening the submenu cancelled a render, this flags the fragment to start rendering
        // again.
        if (mFrag instanceof RenderPreviewFragment && ((RenderPreviewFragment) mFrag).getIsRenderCanceled()) {
            ((RenderPreviewFragment) mFrag).setFlagToStartRender(true);
        }

        if (mPreviewCtnView != null) {
            mPreviewCtnView.setVisibility(View.VISIBLE);
        }

        if (mPreviewCtnPreProcess != null) {
            mPreviewCtnPreProcess.setVisibility(View.VISIBLE);
        }

        // Leaving the single-page panel collapses any range held from the multiple panel to the
        // one chosen page.
        if ((mPreviewRangeSingle.getVisibility() == View.VISIBLE) && (cEndPage != cStartPage)) {
            cEndPage = cStartPage;
        }

        mPreviewRangeSingle.setVisibility(View.GONE);
        mPreviewRangeMultiple.setVisibility(View.GONE);

        // Uses the switcher's window token to close the soft keyboard opened by the page text
        // fields.
        UiUtils.hideKeyboard(mContext, vsPageRangeMultiple.getApplicationWindowToken());
    }

    /**
     * Scales the page so its height fits the thumbnail height dimension. The scale is truncated to
     * a whole percent: with a 200px limit and a 792-unit page, 20000/792 = 25 gives 0.25, so the
     * bitmap is (width*0.25) by 198. Pages not taller than the limit are drawn at full size.
     */
    protected void fillThumbnail(ImageView image, int page) {
        try {
            int default_preview_thumbnail_height = mLayoutView.getResources().getDimensionPixelSize(R.dimen.preview_thumbnail_height);

            float scaleFactor = 1;

            if (mPDFPreviewJNI.getPageHeight() > default_preview_thumbnail_height) {
                scaleFactor = ((default_preview_thumbnail_height * 100) / mPDFPreviewJNI.getPageHeight()) / 100.0f;
            }

            int pdf_page_scaled_height = (int) (mPDFPreviewJNI.getPageHeight() * scaleFactor);

            int pdf_page_scaled_width = (int) (mPDFPreviewJNI.getPageWidth() * scaleFactor);

            Log.d(TAG, "PDF Measures: width=" + pdf_page_scaled_width + ", height=" + pdf_page_scaled_height);

            Bitmap bitmap = Bitmap.createBitmap(pdf_page_scaled_width, pdf_page_scaled_height, Bitmap.Config.ARGB_8888);

            // Selects the page before drawPage, so the bitmap shows the requested page.
            mPDFPreviewJNI.gotoPage(page);

            mPDFPreviewJNI.drawPage(bitmap, pdf_page_scaled_width, pdf_page_scaled_height, 0, 0, pdf_page_scaled_width, pdf_page_scaled_height);

            image.setImageBitmap(bitmap);

        } catch (OutOfMemoryError err) {
            Log.e(TAG, "Failed to allocate PDF page!");
        } catch (Exception e) {
            Log.e(TAG, "Other exception", e);
        }
    }

    /**
     * Child 0 means the range spans the whole document (1..cNumberOfPages); any other range shows
     * child 1.
     */
    private void switchAllPagesSelected() {
        if (cStartPage.equals(1) && cEndPage.equals(cNumberOfPages)) {      // all pages selected
            vsPageRangeMultiple.setDisplayedChild(0);
        } else {
            vsPageRangeMultiple.setDisplayedChild(1);
        }
    }

    @Override
    protected void prepareIntentAbs() {
        // Only PDF intents get the extra, in the form "start-end", e.g. "3-7", or "4-4" for a
        // single page.
        if (MimeType.PDF.toString().equals(mIntent.getType())) {
            String userPrintRequestedPageRange = String.format("%s-%s", cStartPage, cEndPage);

            mIntent.putExtra("org.ralvino.intent.extra.PAGES", userPrintRequestedPageRange);
        }
    }

    @Override
    protected void setPrinterContentViewAbs() {
        // Only the two-sided and page-range submenu items are handled here; other items are left
        // as they are.
        for (com.hp.android.print.cropimage.MenuItem subMenuObj : subMenus) {
            switch (subMenuObj.getResource()) {
                case (R.id.preview_submenu_2sided):
                    setTwoSidedMenuVisibility(subMenuObj, DuplexMode.getDuplexModes(printTraits));
                    break;

                case (R.id.preview_submenu_single):
                case (R.id.preview_submenu_multiple):
                    setRangeMenuVisibility(subMenuObj);
                    break;
            }
        }
    }

    /**
     * The two-sided item is made visible only when all of these hold: the content is not an image
     * or web capture, the printer offers BOOK or TABLET duplex, the size is not LEGAL, 3x5, 4x6 or
     * 5x7, and the media type is not PHOTO. Otherwise it returns without calling
     * setMenuVisibility.
     */
    private void setTwoSidedMenuVisibility(com.hp.android.print.cropimage.MenuItem subMenuObj, List<?> data) {
        boolean isImage = mIntent.getType() != null && (mIntent.getType().startsWith("image")
                || mIntent.getType().equals(MimeType.EPRINT_WEB_PORTRAIT.toString())
                || mIntent.getType().equals(MimeType.EPRINT_WEB_LANDSCAPE.toString()));

        boolean isDuplexSizeCapable = true;

        // The media size here and the media type below are both decoded from the same ATTRIBUTES
        // int extra.
        MediaSize cMediaSize = MediaSize.fromInt(mIntent.getExtras().getInt("org.ralvino.intent.extra.ATTRIBUTES"));

        if (cMediaSize == MediaSize.LEGAL || cMediaSize == MediaSize.SIZE_3x5 ||
                cMediaSize == MediaSize.SIZE_4x6 || cMediaSize == MediaSize.SIZE_5x7) {

            isDuplexSizeCapable = false;
        }

        boolean isDuplexMediaTypeCapable = true;

        MediaType cMediaType = MediaType.fromInt(mIntent.getExtras().getInt("org.ralvino.intent.extra.ATTRIBUTES"));

        if (cMediaType == MediaType.PHOTO) {
            isDuplexMediaTypeCapable = false;
        }

        if (isImage || !(data.contains(DuplexMode.BOOK) || data.contains(DuplexMode.TABLET)) || !isDuplexSizeCapable || !isDuplexMediaTypeCapable) {
            return;
        }

        setMenuVisibility(subMenuObj, data);
    }

    /**
     * The range items are made visible only for a LOCAL-category printer and a document of more
     * than one page; otherwise setMenuVisibility is not called for them.
     */
    private void setRangeMenuVisibility(com.hp.android.print.cropimage.MenuItem subMenuListItem) {
        String cPrinterCategory = mIntent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");

        if (cPrinterCategory != null
                && cPrinterCategory.equalsIgnoreCase("com.hpeprint.intent.category.LOCAL")
                && IntentUtils.getTotalPages(mIntent) > 1) {
            setMenuVisibility(subMenuListItem, Arrays.asList("CUSTOM_VALIDATION_KEY"));
        }
    }
}
