package com.hp.android.print.preview.share.links;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleDriveLinkHandler implements ShareLinkHandler {

    /**
     * Group 1 is the file id between "/file/d/" and the first "/view".
     */
    public static final String DRIVE_URL_PATTERN = "https?://drive\\.google\\.com/file/d/(.*?)/view.*";
    public static final String GOOGLE_DRIVE_DOWNLOAD_PREFIX = "https://drive.google.com/uc?export=download&id=";

    @Override
    public boolean matches(Uri url) {
        return url.toString().matches(DRIVE_URL_PATTERN);
    }

    @Override
    public String toDownloadUrl(Uri url) {
        Matcher matcher = Pattern.compile(DRIVE_URL_PATTERN).matcher(url.toString());
        matcher.find();
        return GOOGLE_DRIVE_DOWNLOAD_PREFIX + matcher.group(1);
    }

}
