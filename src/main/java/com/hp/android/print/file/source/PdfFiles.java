/*
 * Lazily builds one shared local file source that lists only PDF files. It maps the PDF extension
 * to a file type and hands a FileTypeFilter to LocalFileSource, which then scans the whole disk.
 */
package com.hp.android.print.file.source;

import android.webkit.MimeTypeMap;

import com.hp.android.print.file.FileExtension;
import com.hp.android.print.file.FileTypeFilter;
import com.hp.android.print.utils.FileType;

import java.io.FileFilter;
import java.util.ArrayList;

public class PdfFiles extends LocalFileSource {
    private static PdfFiles instance;

    public PdfFiles(FileFilter filter) {
        super(filter);
    }

    /**
     * Created on the first call and reused after that. The extension is resolved to a MIME type
     * through the platform MimeTypeMap before it becomes a FileType.
     */
    public static PdfFiles getInstance() {
        if (instance == null) {
            ArrayList<FileType> fileTypes = new ArrayList<FileType>();
            fileTypes.add(FileType.fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtension.PDF.toString())));
            FileTypeFilter filter = new FileTypeFilter(fileTypes);
            instance = new PdfFiles(filter);
        }
        return instance;
    }
}
