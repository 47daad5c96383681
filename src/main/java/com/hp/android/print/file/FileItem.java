package com.hp.android.print.file;

import android.net.Uri;
import android.text.format.Formatter;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.FileHelper;
import com.hp.android.print.utils.FileType;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Date;

/**
 * Serializable model of one file or directory for list display. Fields set by the File constructor
 * are read once at construction and do not track later changes on disk.
 */
public class FileItem implements Serializable {
    private static final long serialVersionUID = -6214528116288433013L;
    private String name;
    private String path;
    private String previewPath;
    private long size;
    private Integer childCount;
    private String subtitle;
    private boolean empty;
    private boolean hasThumbnail = false;
    private Date modified;
    protected boolean checked = false;
    private int thumbId;

    private boolean file;
    private FileType fileType;

    public FileItem() {
        super();
    }

    /**
     * Create a new item from a {@code File}. this will inspect the file to
     * determine the name, path, and other details.
     * 
     * @param file the {@code File} to wrap.
     */
    public FileItem(File file) {
        setName(file.getName());
        setPath(file.getAbsolutePath());

        // The file flag is captured before the size, type and date are read, because isFile()
        // below reads this field rather than the disk.
        this.file = file.isFile();
        if (isFile()) {
            setSize(file.length());
            // fileType stays null for names that FileType does not recognise, and getIconResource
            // then falls back to the generic icon.
            fileType = FileType.fromFileName(getName());
            setModified(FileHelper.getLastModified(Uri.fromFile(file)));
        }

        // Checked separately from isFile(), so a path that is neither a file nor a directory gets
        // no size, type, date or child count.
        if (file.isDirectory()) {
            // Counts subdirectories plus files whose extension is both a known FileType and
            // supported. A subdirectory counts as one child even if it holds nothing printable.
            childCount = FileHelper.countFiles(file, new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }

                    String ext = FileHelper.getExtension(file.getPath());
                    FileType fileType = FileType.fromExtension(ext);
                    if (fileType != null) {
                        // A known FileType is not enough on its own; FileExtension decides whether
                        // this extension is shown.
                        return FileExtension.isValid(ext);
                    }

                    return false;
                }
            });
            // setEmpty is only called here for directories, so a file item keeps empty false.
            setEmpty(childCount == 0);
        }
    }

    /**
     * Newest first. Items with no date, including null items, sort after dated ones, and two
     * undated items compare equal. For example, dates 10:00 and 11:00 give a positive result,
     * which puts 11:00 first.
     */
    public static int compareByModified(FileItem o1, FileItem o2) {
        Date date1 = o1 != null ? o1.getModified() : null;
        Date date2 = o2 != null ? o2.getModified() : null;

        if (date2 == null) {

            return date1 == null ? 0 : -1;
        }

        if (date1 == null) {

            return 1;
        }

        return date2.compareTo(date1);
    }

    /**
     * Get the count of child files for this item. If the file is not a
     * directory, this method will return null.
     * 
     * @return the count of child files for this item.
     */
    public Integer getChildCount() {
        return childCount;
    }

    /**
     * Set the size in bytes for this item.
     * 
     * @param size the size in bytes for this item.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Set the count of child files for this item.
     * 
     * @param childCount the count of child files for this item.
     */
    public void setChildCount(Integer childCount) {
        this.childCount = childCount;
    }

    /**
     * Set the absolute path for this item.
     * 
     * @param path the absolute path for this item.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    /** The icon shown for this item in the file type lists. */
    public int getThumbId() {
        return thumbId;
    }

    public void setThumbId(int thumbId) {
        this.thumbId = thumbId;
    }

    /**
     * Get the absolute path for this item.
     * 
     * @return the absolute path for this item.
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the subtitle text associated with the item. This is useful when
     * creating a list.
     * 
     * @param subtitle the subtitle text associated with the item.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        this.hasThumbnail = hasThumbnail;
    }

    public long getSize() {
        return size;
    }

    /**
     * Set the path to the preview image for the file.
     * 
     * @param previewPath the path to the preview image for the file.
     */
    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Set the name for this item.
     * 
     * @param name the name for this item.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set if this item represents an empty directory.
     * 
     * @param empty {@code true} if this file represents an empty directory,
     * {@code false} if otherwise
     */
    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /**
     * Get the {@code File} reference.
     * 
     * @return the {@code File} reference.
     */
    public File getFile() {
        // Returns a new File on every call, built from the stored path. It is null-unsafe if the
        // path was never set.
        return new File(path);
    }

    /**
     * Determine if this object represents a file.
     * 
     * @return {@code true} if this object represents a file, {@code false} if
     * otherwise.
     */
    public boolean isFile() {
        return file;
    }

    /**
     * 
     * @return the file size of the file in bytes.
     */
    public long getSizeBytes() {
        // Same value as getSize().
        return size;
    }

    /**
     * Get the subtitle text associated with the item. This is useful when
     * creating a list.
     * 
     * @return the subtitle text associated with the item.
     */
    public String getSubtitle() {
        return subtitle;
    }

    public boolean hasThumbnail() {
        return hasThumbnail;
    }

    /**
     * Get the path to the preview image for the file.
     * 
     * @return the path to the preview image for the file.
     */
    public String getPreviewPath() {
        return previewPath;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Get the name for this item.
     * 
     * @return the name for this item.
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @return true if this item represents an empty directory and false if
     * otherwise.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Get the date the file was last modified.
     * 
     * @return the date the file was last modified.
     */
    public Date getModified() {
        return modified;
    }

    /**
     * Get the type of this file.
     * 
     * @return the type of this file
     */
    public FileType getFileType() {
        return fileType;
    }

    /**
     * Convenience method to get the formatted size of the file.
     * 
     * @return the formatted size of the file.
     */
    public String getSizeText() {
        // Formats using the device locale through the application context, for example 2048
        // becomes about "2.00 KB".
        return Formatter.formatFileSize(EprintApplication.getAppContext(), getSizeBytes());
    }

    /**
     * Convenience method to get the resource ID for the file icon.
     * 
     * @return the resource ID for the file icon.
     */
    public int getIconResource() {
        int iconResourceId = R.drawable.ic_menu_files_others;
        // Any non-file item gets the folder icon, including one built with the no-argument
        // constructor.
        if (!isFile()) {
            iconResourceId = R.drawable.ic_menu_files_folder;
        } else if (fileType != null) {
            switch (fileType) {
            case ALL_IMAGES:
            case JPEG:
            case PNG:
                iconResourceId = R.drawable.ic_menu_files_img;
                break;
            case PDF:
                iconResourceId = R.drawable.ic_menu_files_pdf;
                break;
            case DOC:
            case DOCX:
                iconResourceId = R.drawable.ic_menu_files_doc;
                break;
            case XLS:
            case XLSX:
                iconResourceId = R.drawable.ic_menu_files_xls;
                break;
            case PPT:
            case PPTX:
                iconResourceId = R.drawable.ic_menu_files_ppt;
                break;
            default:
                break;
            }
        }
        return iconResourceId;
    }
}
