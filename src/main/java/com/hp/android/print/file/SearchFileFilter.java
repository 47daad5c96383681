/*
 * Accepts visible regular files whose extension belongs to one of the given MIME types and whose
 * name contains the search text, ignoring case.
 */
package com.hp.android.print.file;

import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.MimeType;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public  class SearchFileFilter implements FileFilter {
    
    private MimeType[] mimeTypes;
    private String search;
    
    public SearchFileFilter(MimeType[] mimeTypes, String search) {
        this.mimeTypes = mimeTypes;
        this.search = search;
    }

    @Override
    public boolean accept(File file) {
        // Folders are never accepted; both names are lowercased with Locale.US, so search "Rep"
        // matches "Annual_Report.pdf" when a type lists the pdf extension, and an empty search
        // matches every such file.
        return file.isHidden() == false
                && file.isDirectory() == false
                && file.isFile() && isAcceptableMimeType(file)
                && file.getName().toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US));
    }

    private boolean isAcceptableMimeType(final File file) {
        boolean extensionMatches = false;

        String extension = FileUtils.extractFileExtension(file.getName());

        if (file.isHidden()) {
            return extensionMatches;
        }

        for (MimeType mimeType : mimeTypes) {
            if (mimeType.containsExtension(extension)) {
                extensionMatches = true;
                break;
            }
        }

        return extensionMatches;
    }
}
