/*
 * Lazily builds one shared local file source for presentation files. It maps the PPT and PPTX
 * extensions to file types and passes a FileTypeFilter to LocalFileSource, so listings come from a
 * disk-wide scan rather than from a single folder.
 */
package com.hp.android.print.file.source;

import android.webkit.MimeTypeMap;

import com.hp.android.print.file.FileExtension;
import com.hp.android.print.file.FileTypeFilter;
import com.hp.android.print.utils.FileType;

import java.io.FileFilter;
import java.util.ArrayList;

public class PresentationFiles extends LocalFileSource {
    private static PresentationFiles instance;

    public PresentationFiles(FileFilter filter) {
        super(filter);
    }

    /**
     * Created on the first call and returned unchanged after that. Each extension goes through the
     * platform MimeTypeMap, and the resulting MIME type goes through FileType.fromMimeType.
     */
    public static PresentationFiles getInstance() {
        if (instance == null) {
            ArrayList<FileType> fileTypes = new ArrayList<FileType>();
            fileTypes.add(FileType.fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtension.PPT.toString())));
            fileTypes.add(FileType.fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileExtension.PPTX.toString())));
            FileTypeFilter filter = new FileTypeFilter(fileTypes);
            instance = new PresentationFiles(filter);
        }
        return instance;
    }
}
