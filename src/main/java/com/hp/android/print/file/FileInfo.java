/*
 * Wraps a File as a list item holding its name and absolute path. A plain file gets an icon for
 * its type and a formatted size as subtitle. A folder gets a folder icon and a count of the
 * entries that pass fileFilter, and is marked empty when that count is zero.
 */
package com.hp.android.print.file;

import android.net.Uri;

import com.hp.android.print.R;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.MimeType;

import java.io.File;
import java.io.FileFilter;

public class FileInfo extends FileItem {

    private static final long serialVersionUID = -6214528116288433013L;
    private String path;
    /**
     * Stays null for plain files and for items built by the other constructors; only directories
     * set it.
     */
    private Integer numberOfFiles;
    private boolean isFile;


    /**
     * Folders always pass; files pass only when their extension maps to a known MimeType and
     * FileExtension accepts it.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            boolean result = true;

            if (!pathname.isDirectory()) {
                String extension = FileUtils.extractFileExtension(pathname.getPath());
                MimeType mimeType = MimeType.fromExtension(extension);
                if (mimeType == null || !FileExtension.isValid(extension)) {
                    result = false;
                }
            }
            return result;
        }
    };

    public FileInfo() {
    }

    public FileInfo(File file) {
        setName(file.getName());
        setPath(file.getAbsolutePath());
        isFile = file.isFile();
        if (isFile) {
            setThumbId(FileSystemTools.getFileIcon(file.getName()));
            setSubtitle(FileUtils.getFormattedFileSize(Uri.fromFile(file)));
        }
        if (file.isDirectory()) {
            setThumbId(R.drawable.ic_menu_files_folder);

            // The count depends on fileFilter, so unsupported files are excluded but subfolders
            // always count.
            numberOfFiles = FileUtils.countFiles(file, fileFilter);
            this.setEmpty(numberOfFiles == 0);
        }

    }

    public FileInfo(String title, int imageID) {
        this.setName(title);
        this.setThumbId(imageID);
    }

    public Integer getNumberOfFiles() {
        return numberOfFiles;
    }

    public String getPath() {
        return path;
    }

    /**
     * Builds a new File from the stored path on every call.
     */
    public File getFile() {
        return new File(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFile() {
        return isFile;
    }
}
