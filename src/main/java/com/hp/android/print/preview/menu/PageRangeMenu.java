/*
 * Runs the page-range part of the print preview menu. Picking the single or multiple submenu item
 * cancels any running render, shows the matching panel in the settings flipper and seeds it from
 * the job's page selection. Closing the menu writes the visible panel's range back into that
 * selection and asks for a render if one is running. initThumbnails must run before either range
 * item is picked, because it creates the thumbnail adapter and both range controllers that those
 * cases use. findViews runs in the constructor, so rootView must already hold every view it looks
 * up.
 */
package com.hp.android.print.preview.menu;

import android.view.View;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.hp.android.print.R;
import com.hp.android.print.cropimage.CropOptionNode;
import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.menu.submenu.LocalPdfAdapter;
import com.hp.android.print.preview.menu.submenu.PageImageAdapter;
import com.hp.android.print.preview.menu.submenu.PageRangeListener;
import com.hp.android.print.preview.menu.submenu.SinglePageRangeMenu;
import com.hp.android.print.preview.render.PreviewRenderFragment;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.PageRange2;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.local.wprint.PdfDocument;

import java.util.List;
import java.util.Set;

/**
 * Page Range Menu controller
 */
public class PageRangeMenu extends MenuManager {

    /**
     * Null until initThumbnails runs; the range controllers are built on it.
     */
    PageImageAdapter thumbnailAdapter;

    private ViewSwitcher rangeSwitcher;

    private View singleRangeOption;

    private View multipleRangeOption;

    /**
     * Fully qualified because the submenu class has the same simple name as this one.
     */
    private com.hp.android.print.preview.menu.submenu.PageRangeMenu multipleRangeController;

    private SinglePageRangeMenu singleRangeController;

    public PageRangeMenu(PrintPreviewFragment host, View root, JobDetails details) {
        super(host, root, details);

        findViews();
    }

    @Override
    protected void onMenuItemSelected(View menuItem) {

        if (host instanceof PreviewRenderFragment) {
            if (((PreviewRenderFragment) host).isRendering()) {
                ((PreviewRenderFragment) host).cancelRendering();
            }
        }

        // The id is stored before the switch so it is recorded for every item, including those
        // handled by inflateSettingsOptions.
        selectedSubmenuId = menuItem.getId();
        switch (selectedSubmenuId) {
            case R.id.preview_submenu_single:
                // select the page range option
                settingsFlipper.setDisplayedChild(settingsFlipper.indexOfChild(singleRangeOption));
                singleRangeController.setRange(jobSetup.getPageSelection());
                break;
            case R.id.preview_submenu_multiple:
                // select the custom range option
                settingsFlipper.setDisplayedChild(settingsFlipper.indexOfChild(multipleRangeOption));
                multipleRangeController.setRange(jobSetup.getPageSelection());
                break;
            default:
                inflateSettingsOptions(menuItem);
                break;
        }
    }

    @Override
    protected void onMenuClosed() {
        if (host instanceof PreviewRenderFragment) {
            if (((PreviewRenderFragment) host).isRendering()) {
                ((PreviewRenderFragment) host).setRenderRequested(true);
            }
        }
        // update the print range
        PageSelection selection = jobSetup.getPageSelection();
        // Example: if the single panel shows start page 3, the selection becomes 3 to 3 with
        // SINGLE.
        if (singleRangeOption.getVisibility() == View.VISIBLE) {
            // if the single range option is visible, end page = start page
            selection.setEndPage(selection.getStartPage());
            selection.setRange(PageRange2.SINGLE);
        }
        // This runs after the single branch, so if both panels were visible the multiple range
        // would win.
        if (multipleRangeOption.getVisibility() == View.VISIBLE) {
            selection.setStartPage(multipleRangeController.getStartPage());
            selection.setEndPage(multipleRangeController.getEndPage());
            selection.setRange(PageRange2.MULTI);
        }
        // hide the keyboard if needed
        DialogUtils.hideKeyboard(activity, rangeSwitcher.getApplicationWindowToken());
    }

    /**
     * Example: a LOCAL printer with a 5-page document shows the item, while a 1-page document or a
     * cloud path leaves it untouched. updateOptions already skips WIFIP2P, so from there the range
     * items can only appear for LOCAL.
     */
    private void showIfMultiPage(CropOptionNode currentNode) {
        CombinedPrinter printer = PrintersManager.getInstance().getCurrentPrinter();
        // only for local or Wi-Fi Direct printing
        if (printer != null && (printer.getPrintPath() == PrintCategory.LOCAL || printer.getPrintPath() == PrintCategory.WIFIP2P)) {
            // only when there is more than one page
            if (getPageCount() > 1) {
                showParentButton(currentNode);
            }
        }
    }

    protected int getPageCount() {
        return pageCount;
    }

    /**
     * Updates the submenu items for printers other than PPL and Wi-Fi Direct.
     */
    @Override
    protected void updateOptions() {
        CombinedPrinter printer = PrintersManager.getInstance().getCurrentPrinter();
        // A null current printer leaves every submenu item as it was.
        if (printer != null && printer.getPrintPath() != PrintCategory.PPL && printer.getPrintPath() != PrintCategory.WIFIP2P) {
            showIfDuplexAllowed(submenuItems.get(R.id.preview_submenu_2sided), printerCapabilities.getSidesDuplexes());
            // single range option
            showIfMultiPage(submenuItems.get(R.id.preview_submenu_single));
            // multiple range option
            showIfMultiPage(submenuItems.get(R.id.preview_submenu_multiple));
        }
    }

    /**
     * Creates the thumbnail adapter for the given document, once.
     * 
     * @param pdf
     */
    public void initThumbnails(PdfDocument pdf) {
        // Later calls return at once, even with a different document, so the adapter, page count
        // and controllers reflect only the first PDF.
        if (thumbnailAdapter != null) {
            return;
        }

        thumbnailAdapter = new LocalPdfAdapter(pdf, rootView.getResources().getDimensionPixelSize(R.dimen.preview_thumbnail_height));
        pageCount = pdf.getPageCount();

        // Set pagecount as needed
        List<PrintFile> printFileList = null;
        if (jobDetails != null) {
            printFileList = jobDetails.getPrintableList();
        }
        // The page count is stored on the file only when exactly one printable file exists; with
        // none or several files, the files stay unchanged.
        if (printFileList != null && printFileList.size() == 1) {
            PrintFile file = printFileList.get(0);
            file.setPageCount(pageCount);
        }

        // update the page range menu
        createRangeControllers(rootView);
        updateJobDetails(jobDetails);
    }

    /**
     * Applies the submenu values when book or tablet duplex is supported, the paper size is none of
     * LEGAL, 3x5, 3.5x5, 4x6 and 5x7, and the paper type is not HP photo paper.
     * 
     * @param node
     * @param support
     */
    protected void showIfDuplexAllowed(CropOptionNode node, Set<? extends PrintJobInfo> support) {

        // Example: LETTER paper with plain paper and BOOK support applies the values, while 4x6 or
        // an HP photo type leaves the node unchanged.
        PaperSize ps = jobSetup.getPaperSize();
        boolean useCustom = ps != PaperSize.LEGAL && ps != PaperSize.SIZE_3x5 && ps != PaperSize.SIZE_3_5x5 && ps != PaperSize.SIZE_4x6 && ps != PaperSize.SIZE_5x7;

        PaperType photoPaperType = jobSetup.getPaperType();
        // A missing paper type counts as not photo paper.
        boolean notUsingHPPhotoPaper = photoPaperType == null || !photoPaperType.matchesName("HPPhoto");

        if ((support.contains(DuplexMode.BOOK) || support.contains(DuplexMode.TABLET)) && useCustom && notUsingHPPhotoPaper) {
            setSubmenuValues(node, support);
        }
    }

    /**
     * Creates the single and multiple page range controllers with the thumbnails.
     * 
     * @param root
     */
    void createRangeControllers(View root) {

        // Both controllers share this listener, so either one writes into the same PageSelection.
        // For example, (2, 5) stores MULTI and (4, 4) stores SINGLE.
        PageRangeListener listener = new PageRangeListener() {
            @Override
            public void onRangeChanged(int start, int end) {
                jobSetup.getPageSelection().setStartPage(start);
                jobSetup.getPageSelection().setEndPage(end);

                PageRange2 r = start == end ? PageRange2.SINGLE : PageRange2.MULTI;
                jobSetup.getPageSelection().setRange(r);
            }
        };

        // The new controllers start from the range already on the job; calling this again replaces
        // both controllers.
        int start = jobSetup.getPageSelection().getStartPage();
        int end = jobSetup.getPageSelection().getEndPage();

        singleRangeController = new SinglePageRangeMenu(root, thumbnailAdapter, start);
        singleRangeController.setListener(listener);

        multipleRangeController = new com.hp.android.print.preview.menu.submenu.PageRangeMenu(root, thumbnailAdapter, start, end);
        multipleRangeController.setListener(listener);
    }

    /**
     * Updates the 2-sided option before refreshing the menu.
     */
    @Override
    public void refreshMenuState() {
        // Without printer capabilities the 2-sided item is not updated, but the base refresh still
        // runs.
        if (printerCapabilities != null) {

            CropOptionNode plex = submenuItems.get(R.id.preview_submenu_2sided);
            showIfDuplexAllowed(plex, printerCapabilities.getSidesDuplexes());
        }
        super.refreshMenuState();
    }

    /**
     * Looks up the views used by this menu.
     */
    public void findViews() {
        processView = rootView.findViewById(R.id.preview_ctn_view);
        settingsFlipper = (ViewFlipper) rootView.findViewById(R.id.preview_content_flipper);

        // rangeSwitcher also supplies the window token used to hide the keyboard on close.
        rangeSwitcher = (ViewSwitcher) rootView.findViewById(R.id.preview_range_all_pages_switcher_multiple);

        singleRangeOption = rootView.findViewById(R.id.preview_range_single);
        multipleRangeOption = rootView.findViewById(R.id.preview_range_multiple);
    }
}
