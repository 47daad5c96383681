package com.hp.android.print.preview.menu;

import android.net.Uri;
import android.view.View;

import com.hp.android.print.cropimage.CropOptionNode;
import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.menu.submenu.UriPageAdapter;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Page range menu for the printable files of a job
 */
public class LocalPrintMenu extends PageRangeMenu {

    /**
     * Creates the page adapter from the printable files of the job
     */
    public LocalPrintMenu(PrintPreviewFragment host, View rootView, JobDetails jobDetails) {

        // The printable files are read after the super constructor, so it cannot see this adapter
        // or the page count.
        super(host, rootView,jobDetails);
        final List<Uri> uriList = new ArrayList<>(jobDetails.getPrintableList().size());
        for(PrintFile file:jobDetails.getPrintableList()) {
            // Each page is the file now set on the print file, which may be an edited copy, not
            // the original.
            uriList.add(Uri.fromFile(file.getFile()));
        }
        thumbnailAdapter = new UriPageAdapter(uriList);
        // The page count is the number of files, one page for each image.
        pageCount=uriList.size();
        createRangeControllers(rootView);
    }
    /**
     * Only applies when there is a current printer that does not print through the cloud
     */
    @Override
   protected void showIfDuplexAllowed(final CropOptionNode section, Set<? extends PrintJobInfo>
            contentFlags) {
        PrintersManager pm = PrintersManager.getInstance();
        CombinedPrinter cp=pm.getCurrentPrinter();

        // With no current printer, or a cloud printer, the section is not shown at all.
        if(cp!=null && cp.getPrintPath()!= PrintCategory.CLOUD) {
            super.showIfDuplexAllowed(section, contentFlags);
        }

    }

   /**
    * @return the number of printable files of the job
    */
   @Override
   protected int getPageCount() {
        // Each printable file counts as one page.
        return jobDetails.getPrintableList().size();
    }
}
