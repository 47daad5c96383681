/*
 * Wraps a file picked for printing, keeping a fixed copy of the path it was built with next to a
 * replaceable working file, a page count and a rendered flag. After setFile swaps the working
 * file, getOriginalFile and hashCode still use the first path. toBundle packs the original name,
 * the working file's size and type, the page count and the rendered flag into a Bundle of metadata
 * extras.
 */
package com.hp.android.print.preview.job;

import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileType;

import java.io.File;
import java.io.Serializable;

public class PrintFile implements Serializable{
    /**
     * Fixed at construction; supplies the name in toBundle and is the only input to hashCode.
     */
    private final File originalFile;
    /**
     * Starts as a separate File of the same absolute path; setFile may later point it elsewhere.
     */
    private File file;
    private int pageCount;
    private boolean rendered = false;

    public PrintFile(File file) {
        this.originalFile = new File(file.getAbsolutePath());
        this.file = new File(file.getAbsolutePath());
    }

    public File getFile() {
        return file;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setRendered(boolean renderedFiles) {
        this.rendered = renderedFiles;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isStorageAccessible() {
        // Files whose path contains the app cache directory path count as reachable without asking
        // about external storage; any other file depends on the external storage check.
        return file.getAbsolutePath().contains(EprintApplication.getAppContext().getCacheDir().getPath()) ||
                ExternalStorageStateOverseer.isAvailable();
    }

    public Bundle toBundle() {
        Bundle args = new Bundle();
        args.putString("com.hpeprint.intent.extra.FILE_METADATA_NAME", getOriginalFile().getName());
        // Size is read from the working file, so after setFile it reflects the replacement;
        // File.length gives 0 for a file that does not exist.
        args.putLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE", getFile().length());
        args.putString("com.hpeprint.intent.extra.FILE_METADATA_TYPE", getMimeType());
        args.putInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES", pageCount);
        args.putBoolean("com.hpeprint.intent.extra.FILE_METADATA_RENDER", rendered);

        return args;
    }



    public String getMimeType() {
        FileType fileType = FileType.fromFile(getFile());

        // Falls back to the literal "unknown" when FileType cannot classify the working file.
        return (fileType != null) ? fileType.toString() : "unknown";
    }

    public boolean isRendered() {
        return rendered;
    }

    @Override
    public int hashCode() {
        // Only the original path is hashed, so replacing the working file leaves the hash
        // unchanged.
        return originalFile.hashCode();
    }
}
