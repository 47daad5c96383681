/*
 * Lazily builds one shared local file source that lists only plain text files. It maps the TXT
 * extension to a file type and hands a FileTypeFilter to LocalFileSource, which then scans the
 * whole disk.
 */
package com.hp.android.print.file.source;

import android.webkit.MimeTypeMap;

import com.hp.android.print.file.FileExtension;
import com.hp.android.print.file.FileTypeFilter;
import com.hp.android.print.utils.FileType;

import java.io.FileFilter;
import java.util.ArrayList;

public class TextFiles extends LocalFileSource {
    private static TextFiles instance;

    public TextFiles(FileFilter filter) {
        super(filter);
    }

    /**
     * Created on the first call and reused after that. The extension is resolved to a MIME type
     * through the platform MimeTypeMap before it becomes a FileType.
     */
    public static TextFiles getInstance() {
        if (instance == null) {
            ArrayList<FileType> fileTypes = new ArrayList<FileType>();
            fileTypes.add(FileType.fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtension.TXT.toString())));
            FileTypeFilter filter = new FileTypeFilter(fileTypes);
            instance = new TextFiles(filter);
        }
        return instance;
    }
}
