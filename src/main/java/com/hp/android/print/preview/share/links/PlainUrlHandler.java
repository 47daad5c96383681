/*
 * Accepts any URL whose extension FileUtils treats as a document or web image, and passes it
 * through unchanged as its own download address.
 */
package com.hp.android.print.preview.share.links;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.hp.android.print.utils.FileUtils;

public class PlainUrlHandler implements ShareLinkHandler {

    @Override
    public boolean matches(Uri url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());

        return FileUtils.isDocumentFile(extension) || FileUtils.isWebImageFile(extension);
    }

    @Override
    public String toDownloadUrl(Uri url) {
        return url.toString();
    }

}
