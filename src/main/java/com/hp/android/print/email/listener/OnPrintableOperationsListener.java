/*
 * Callbacks for printing: a downloaded file with its MIME type, a list of email body URIs ready to
 * print, and toggling horizontal scrolling.
 */
package com.hp.android.print.email.listener;

import android.net.Uri;

import com.hp.android.print.utils.MimeType;

import java.util.ArrayList;

/**
 * Callback that manage print operations
 */
public interface OnPrintableOperationsListener
{
    void onDownloadFile(Uri fileUri, MimeType mimeType);

    void onBodyEmailReadyToPrint(ArrayList<Uri> uris);

    void setHorizontalScrollEnabled(boolean enable);
}
