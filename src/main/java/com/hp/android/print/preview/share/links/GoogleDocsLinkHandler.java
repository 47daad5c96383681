package com.hp.android.print.preview.share.links;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleDocsLinkHandler implements ShareLinkHandler {

    public static final String GOOGLE_DOCS_URL_PATTERN = "https://docs\\.google\\.com/(document|presentation|spreadsheets)/d/(.*?)/edit.*";
    public static final String PRESENTATION_TYPE = "presentation";
    public static final String GOOGLE_DOCS_EXPORT_FORMAT = "https://docs.google.com/%s/d/%s/export?format=pdf";
    public static final String GOOGLE_SLIDES_EXPORT_FORMAT = "https://docs.google.com/presentation/d/%s/export/pdf";

    @Override
    public boolean matches(Uri url) {
        return url.toString().matches(GOOGLE_DOCS_URL_PATTERN);
    }

    @Override
    public String toDownloadUrl(Uri url) {
        Matcher matcher = Pattern.compile(GOOGLE_DOCS_URL_PATTERN).matcher(url.toString());
        // If find() fails, the group calls below throw IllegalStateException, which is why matches
        // must come first.
        matcher.find();
        String fileType = matcher.group(1);
        // Group 2 is lazy, so the id ends at the first "/edit" after "/d/".
        String fileId = matcher.group(2);

        return fileType.equals(PRESENTATION_TYPE) ? String.format(GOOGLE_SLIDES_EXPORT_FORMAT, fileId)
                : String.format(GOOGLE_DOCS_EXPORT_FORMAT, fileType, fileId);
    }

}
