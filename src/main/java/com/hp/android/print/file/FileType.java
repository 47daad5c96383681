/*
 * Names a category of files by title and icon, and collects the paths of its files and the mime
 * types it matches. The container filters the disk file list by getMimeTypes when a type is
 * clicked.
 */
package com.hp.android.print.file;

import com.hp.android.print.utils.MimeType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileType extends FileItem implements Serializable{

    private static final long serialVersionUID = -4267022672020799595L;

    /**
     * Holds path strings rather than File objects. size and isEmpty count only these paths, not
     * the mime types.
     */
    private List<String> paths = new ArrayList<String>();
    private List<MimeType> mimeTypes = new ArrayList<MimeType>();

    public FileType() {
    }

    public FileType(final String title, final int imageID) {
        this.setName(title);
        this.setThumbId(imageID);
    }

    public List<String> getPaths() {
        return paths;
    }

    public void addAll(List<File> files) {
        for (final File file : files) {
            this.paths.add(file.getPath());
        }
    }

    public Integer size() {
        return paths.size();
    }

    public boolean isEmpty() {
        return paths.isEmpty();
    }

    public void addMimeType(String mimeTypeFromExtension) {
        mimeTypes.add(MimeType.fromType(mimeTypeFromExtension));
    }

    public List<MimeType> getMimeTypes() {
        return mimeTypes;
    }
}
