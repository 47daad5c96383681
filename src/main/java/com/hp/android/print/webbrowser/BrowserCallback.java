/*
 * Callback contract with three methods: one receives a list of URIs, one receives an Intent, and
 * one signals cancellation.
 */
package com.hp.android.print.webbrowser;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public interface BrowserCallback {
    void handleUris(ArrayList<Uri> uris);

    void handleIntent(Intent intent);

    void onCancel();
}
