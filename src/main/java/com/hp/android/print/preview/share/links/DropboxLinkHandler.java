package com.hp.android.print.preview.share.links;

import android.net.Uri;

public class DropboxLinkHandler implements ShareLinkHandler {

    public static final String DROPBOX_URL_PATTERN = "https?://www\\.dropbox.*";

    @Override
    public boolean matches(Uri url) {
        return url.toString().matches(DROPBOX_URL_PATTERN);
    }

    @Override
    public String toDownloadUrl(Uri url) {
        return url.toString().replace("?dl=0", "").replace("://www.", "://dl.");
    }


}
