/*
 * Holds one row of the recent-files list: the file's name, path and category, plus an enabled
 * flag. The adapter reads these to pick the icon, label and look of the row. The fragment flips
 * the flag on non-PDF items as internet comes and goes.
 */
package com.hp.android.print.homescreen.recent.files;

import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileUtils;
import com.hp.android.print.homescreen.recent.Entity;

public class RecentFileItem implements Entity {
    private String path;
    private String fileName;
    private FileUtils.FileCategory fileType;
    /**
     * Starts true, so an item reads as usable until setEnabled changes it; PDF items keep this
     * value because the fragment never changes their flag.
     */
    private boolean enabled = true;

    /**
     * The type is derived from the file name.
     */
    public RecentFileItem(FileItem file) {
        this(file.getName(), file.getPath(), FileUtils.getFileType(file.getName()));
    }

    /**
     * Argument order is fileName then path, unlike the field declaration order.
     */
    public RecentFileItem(String fileName, String path, FileUtils.FileCategory fileType) {
        // Values are stored as given; null is not checked here, and the adapter passes the
        // category to a switch.
        this.fileName = fileName;
        this.path = path;
        this.fileType = fileType;
    }

    public FileUtils.FileCategory getFileType() {
        return fileType;
    }

    public void setFileType(FileUtils.FileCategory fileType) {
        this.fileType = fileType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPath() {
        return path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
