/*
 * Holds a print job: the files to print, their common FileType, a page count and the
 * PrintJobSettings. It turns them into the Bundle of intent extras for the print request. A job is
 * built from a file list with default settings from JobSetupFactory, copied from another job, or
 * read from a Parcel in the field order that writeToParcel writes. getJobExtras runs
 * applyPageRange against the current printer from PrintersManager. It then puts the settings, the
 * file URIs, the current pending-actions session and per-file metadata into the bundle.
 */
package com.hp.android.print.preview.job;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.eprint.options.PageRange2;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Combined settings for the collection of print files plus job setup data
 *
 */

public class JobDetails implements Parcelable {

    /**
     * Needed by Parcelable to rebuild jobs; it delegates to the Parcel constructor.
     */
    public static final Creator<JobDetails> CREATOR = new Creator<JobDetails>() {
        @Override
        public JobDetails createFromParcel(Parcel in) {
            return new JobDetails(in);
        }

        @Override
        public JobDetails[] newArray(int size) {
            return new JobDetails[size];
        }
    };

    /**
     * list of files that will be printed
     */
    private final List<PrintFile> printableList = new ArrayList<PrintFile>();
    /**
     * the job setup data injected into the print session
     */
    private PrintJobSettings jobSetupData;
    /**
     * The common file type for the PrintFile list
     */
    private FileType printType;

    /**
     * The number of pages of the job
     */
    private int numberOfPages;

    //
    // Constructors from other containers
    //

    protected JobDetails(Parcel in) {
        // Reads must follow writeToParcel's order exactly: file list, settings, type, page count.
        // A change on one side without the other corrupts every field after it.
        in.readList(printableList, null);
        jobSetupData = (PrintJobSettings) in.readSerializable();
        printType = (FileType) in.readSerializable();
        numberOfPages = in.readInt();
    }

    public JobDetails(JobDetails job) {
        printType = job.getPrintType();
        // Settings are rebuilt through the PrintJobSettings copy constructor, and each PrintFile
        // is recreated from its original file, rendered flag, page count and file. Setters on the
        // copy's list entries therefore do not touch the source job's PrintFile objects.
        jobSetupData = new PrintJobSettings(job.getJobSetupData());

        numberOfPages = job.numberOfPages;

        if (job.getPrintableList() != null) {
            for (PrintFile pf : job.getPrintableList()) {
                PrintFile innerPrintFile = new PrintFile(pf.getOriginalFile());
                innerPrintFile.setRendered(pf.isRendered());
                innerPrintFile.setPageCount(pf.getPageCount());
                innerPrintFile.setFile(pf.getFile());
                printableList.add(innerPrintFile);
            }
        }
    }

    /**
     * Prepares JobDetails embedding a list of print files.
     *
     * @param printers the files received for printing.
     * @param fileType the type of the print files, this value can be null.
     */
    public JobDetails(List<File> printers, FileType fileType) {

        // A null type falls back to OCTET_STREAM. Image types mark every file as already rendered.
        printType = fileType != null ? fileType : FileType.OCTET_STREAM;
        final boolean rendered = printType.isImage();

        if (printers != null) {
            // build an associated print list, from the list-of-files provided
            for (File testFile : printers) {
                PrintFile printFile = new PrintFile(testFile);
                printFile.setRendered(rendered);
                printableList.add(printFile);
            }
        }

        // Starts at one page per file, so 3 files give 3 pages. It has to be set before
        // resetJobSetupData, which builds the default page selection from it.
        numberOfPages = printableList.size();
        resetJobSetupData();
    }

    /**
     * Adds one metadata bundle per entry of the given list, which is the ranged list rather than
     * the full one. A null list yields an empty array.
     */
    private void loadMetadata(final List<PrintFile> fileList, Bundle jobExtras) {

        if (getPrintableList() != null) {
            ArrayList<Bundle> fileMetadataArray = new ArrayList<Bundle>(getPrintableList().size());

            if (fileList != null) {
                for (PrintFile printFile : fileList) {
                    fileMetadataArray.add(printFile.toBundle());
                }
            }

            jobExtras.putParcelableArrayList("com.hpeprint.intent.extra.FILE_METADATA_ARRAY", fileMetadataArray);
        }
    }

    public ArrayList<PrintFile> applyPageRange() {
        // Always returns a new list, so printableList itself is never trimmed or altered.
        ArrayList<PrintFile> fileList = new ArrayList<PrintFile>(printableList);

        // without a current printer or on PPL take the whole list
        final PrintJobSettings printJobSettings;
        final CombinedPrinter currentPrinter = PrintersManager.getInstance().getCurrentPrinter();
        // With no current printer, or on the PPL path, the page range is ignored and every file is
        // returned.
        if (currentPrinter == null || currentPrinter.getPrintPath() == PrintCategory.PPL) {
            fileList = new ArrayList<PrintFile>(printableList);
            return fileList;
        } else {
            printJobSettings = getJobSetupData();
            PageRange2 pageRange2 = printJobSettings.getPageSelection().getRange();
            List<FileType> webFirmatPrintTypes = Arrays.asList(new FileType[]{
                    FileType.EPRINT_WEB_LANDSCAPE, FileType.EPRINT_WEB_PORTRAIT,
                    FileType.EMAIL
            });

            if (pageRange2 != PageRange2.ALL) {
                int startPage = getJobSetupData().getPageSelection().getStartPage();
                int endPage = getJobSetupData().getPageSelection().getEndPage();

                if (webFirmatPrintTypes.contains(getPrintType())) {
                    int numImages = fileList.size();
                    int index = 0;
                    // For web and email types each file is one page, and only positions
                    // startPage-1 to endPage-1 are kept. index counts removals so far, converting
                    // the original position into the shrinking list's index. Example with 5 files
                    // and range 2..3: position 0 removes at 0, positions 1 and 2 stay, position 3
                    // removes at 2, position 4 removes at 2. The result holds the original files 1
                    // and 2.
                    for (int position = 0; position < numImages; position++) {
                        if (position >= startPage - 1 && position <=  endPage - 1) {
                            continue;
                        }

                        fileList.remove(position - index);
                        index++;
                    }
                }

                // set the page count only for document files
                final String defaultExtension = getPrintType().getDefaultExtension();
                if (FileUtils.isDocumentFile(defaultExtension) && !fileList.isEmpty()) {
                    // For documents the page count of the first file is set on a copy of that
                    // PrintFile, so the stored one keeps its count. A range of 3..7 sets it to 5.
                    PrintFile source = fileList.get(0);
                    PrintFile rangedFile = new PrintFile(source.getOriginalFile());
                    rangedFile.setRendered(source.isRendered());
                    rangedFile.setFile(source.getFile());
                    rangedFile.setPageCount(endPage - startPage + 1);
                    fileList.set(0, rangedFile);
                }
            }
        }
        return fileList;
    }

    //
    // public methods
    //

    @NonNull
    public JobDetails copy() {
        return new JobDetails(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates a bundle with the job's intent extras
     *
     * @return the bundle
     */
    public Bundle getJobExtras() {
        // The settings go in first. The same ranged list then feeds both the URIs and the
        // metadata.
        Bundle jobExtras = new Bundle();

        final PrintJobSettings printJobSettings = getJobSetupData();
        jobExtras.putSerializable("org.ralvino.intent.extra.ATTRIBUTES", printJobSettings);
        final ArrayList<PrintFile> fileList = applyPageRange();
        ArrayList<Uri> dataArray = PrintUriUtils.getPrintableFileUris(fileList);
        jobExtras.putParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY", dataArray);
        jobExtras.putSerializable("org.ralvino.intent.extra.APP_SESSION", PendingActionsManager.getCurrent());
        loadMetadata(fileList, jobExtras);
        return jobExtras;
    }

    public PrintJobSettings getJobSetupData() {
        return jobSetupData;
    }

    /**
     * Package-private; JobSummaryFormatter calls it. An empty file list gives 0. For documents,
     * ALL gives the first file's page count. Otherwise ALL gives the number of files, and any
     * other range gives end minus start plus one, so 2..4 counts 3.
     */
    int getNumberOfSelectedPages() {
        int count = 0;
        if (!AndroidUtils.isCollectionEmpty(printableList)) {
            final PageSelection pageSelection = getJobSetupData().getPageSelection();
            PageRange2 pageRange = pageSelection.getRange();
            if (FileUtils.isDocumentFile(getPrintType().getDefaultExtension())) {
                if (pageRange == PageRange2.ALL) {
                    // assume the first pdf file we have
                    count = printableList.get(0).getPageCount();
                } else {
                    count = pageSelection.getEndPage() - pageSelection.getStartPage() + 1;
                }
            } else {
                if (pageRange == PageRange2.ALL) {
                    count = printableList.size();
                } else {
                    count = pageSelection.getEndPage() - pageSelection.getStartPage() + 1;
                }
            }
        }
        return count;
    }

    public FileType getPrintType() {
        return printType;
    }

    public List<PrintFile> getPrintableList() {
        return printableList;
    }

    public void resetJobSetupData() {
        // Discards the current settings and rebuilds them from the current printer, the image flag
        // of printType and numberOfPages.
        jobSetupData = JobSetupFactory.createDefaultJobSetup(printType.isImage(), numberOfPages);
    }

    public void setJobSetupData(PrintJobSettings jobSetupData) {
        this.jobSetupData = jobSetupData;
    }

    public void setNumberOfPages(int numberOfPages) {
        // Does not touch the settings; the new count reaches the page selection only at the next
        // resetJobSetupData.
        this.numberOfPages = numberOfPages;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here must match the Parcel constructor's reads.
        dest.writeList(printableList);
        dest.writeSerializable(jobSetupData);
        dest.writeSerializable(printType);
        dest.writeInt(numberOfPages);
    }
}
