/*
 * Lazily builds one shared local file source that lists only Word documents. It does this by
 * turning the DOC and DOCX extensions into file types and wrapping them in a FileTypeFilter. With
 * a filter set, LocalFileSource scans the whole disk instead of one folder.
 */
package com.hp.android.print.file.source;

import android.webkit.MimeTypeMap;

import com.hp.android.print.file.FileExtension;
import com.hp.android.print.file.FileTypeFilter;
import com.hp.android.print.utils.FileType;

import java.io.FileFilter;
import java.util.ArrayList;

public class DocumentFiles extends LocalFileSource {
    private static DocumentFiles instance;

    public DocumentFiles(FileFilter filter) {
        super(filter);
    }

    /**
     * Built on the first call and reused after that. Each extension is mapped to a MIME type
     * through the platform MimeTypeMap, and that MIME type is turned into a FileType. An extension
     * the platform does not know yields no MIME type.
     */
    public static DocumentFiles getInstance() {
        if (instance == null) {
            ArrayList<FileType> fileTypes = new ArrayList<FileType>();
            fileTypes.add(FileType.fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtension.DOC.toString())));
            fileTypes.add(FileType.fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtension.DOCX.toString())));
            FileTypeFilter filter = new FileTypeFilter(fileTypes);
            instance = new DocumentFiles(filter);
        }
        return instance;
    }
}
