package com.hp.android.print.file;

import com.hp.android.print.utils.FileType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder entry that records how many files it holds and which file types appear in it.
 */
public final class FolderItem extends FileNode implements Serializable {
    private static final long serialVersionUID = -4267022672020799595L;
    private int fileCount = 0;
    private FileType fileType;
    private final List<FileType> fileTypes = new ArrayList<FileType>();
    private String summary;

    /**
     * Create a new folder item.
     * 
     * @param name the name of the folder.
     * @param iconId the drawable resource id of the folder's icon.
     */
    FolderItem(String name, int iconId) {
        this.setName(name);
        this.setIconId(iconId);
    }

    void addFileType(FileType fileType) {
        fileTypes.add(fileType);
    }

    /**
     * Set the file count from the files associated with this folder.
     * 
     * @param files the files of the folder, or null for none.
     */
    public void setFiles(List<File> files) {
        // Only the count is kept; the list itself is not stored.
        this.fileCount = (files != null) ? files.size() : 0;
    }

    /**
     * Set the type of file contained by the folder.
     * 
     * @param fileType the file type.
     */
    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Set a summary of the contents of the folder.
     * 
     * @param summary the summary text.
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Overrides FileNode selection: a folder reports itself selected exactly when it holds no
     * files, whatever setSelected was given.
     */
    @Override
    public boolean isSelected() {
        return fileCount == 0;
    }

    /**
     * Get the number of files in the folder
     * 
     * @return the number of files in the folder
     */
    public int getFileCount() {
        return fileCount;
    }

    /**
     * Get the type of files in the folder.
     * 
     * @return the type of files in the folder.
     */
    public List<FileType> getFileTypes() {
        // This returns the live internal list, so changes made by the caller change the folder.
        return fileTypes;
    }

    /**
     * Get a summary of the folders contents.
     * 
     * @return a summary of the folders contents.
     */
    public String getSummary() {
        return summary;
    }

    /**
     * The type of files in the folder.
     * 
     * @return the type of files in the folder.
     */
    public FileType getFileType() {
        return fileType;
    }
}
