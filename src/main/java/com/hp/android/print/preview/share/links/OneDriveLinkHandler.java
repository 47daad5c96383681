/*
 * Handles two OneDrive link forms. Redirect links on onedrive.live.com become download links by
 * swapping one path part. Short 1drv.ms links are wrapped into a shares API content URL through a
 * sharing token built from the whole link.
 */
package com.hp.android.print.preview.share.links;

import android.net.Uri;
import android.util.Base64;

public class OneDriveLinkHandler implements ShareLinkHandler {

    public static final String ONEDRIVE_REDIRECT_PATTERN = "https?://onedrive\\.live\\.com/redir\\?resid=.*";
    public static final String ONEDRIVE_SHORT_URL_PATTERN = "https?://1drv\\.ms/.*";
    public static final String ONEDRIVE_REDIRECT_PATH = "redir?";
    public static final String ONEDRIVE_DOWNLOAD_PATH = "download?";
    public static final String ONEDRIVE_SHARES_API_FORMAT = "https://api.onedrive.com/v1.0/shares/%s/root/content";

    @Override
    public boolean matches(Uri url) {
        return url.toString().matches(ONEDRIVE_REDIRECT_PATTERN) || url.toString().matches(ONEDRIVE_SHORT_URL_PATTERN);
    }

    @Override
    public String toDownloadUrl(Uri url) {
        // The redirect form is tested first. For example, .../redir?resid=X becomes
        // .../download?resid=X, and every other match goes through the shares API.
        return url.toString().matches(ONEDRIVE_REDIRECT_PATTERN) ? url.toString().replace(ONEDRIVE_REDIRECT_PATH,
                ONEDRIVE_DOWNLOAD_PATH) : String.format(ONEDRIVE_SHARES_API_FORMAT, getSharingToken(url.toString()));
    }

    /**
     * The token is "u!" followed by the URL's Base64. NO_WRAP keeps it on one line, and '/' and
     * '+' become '_' and '-' so the token fits in a path segment.
     */
    private static String getSharingToken(String url) {
        String base64String = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
        base64String = base64String.replace('/', '_');
        base64String = base64String.replace('+', '-');
        return "u!" + base64String;
    }

}
