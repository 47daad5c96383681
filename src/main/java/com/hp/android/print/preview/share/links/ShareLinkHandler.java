package com.hp.android.print.preview.share.links;

import android.net.Uri;

public interface ShareLinkHandler {

    public boolean matches(Uri url);

    public String toDownloadUrl(Uri url);

}
