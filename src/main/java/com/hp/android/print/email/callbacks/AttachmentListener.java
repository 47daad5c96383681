package com.hp.android.print.email.callbacks;

import android.net.Uri;

import com.hp.android.print.utils.FileType;

import java.util.ArrayList;

/**
 * Interface for the attachment listener
 */
public interface AttachmentListener {
    /**
     * Receives a batch of attachment URIs at once.
     */
    void onAttachmentsAdded(ArrayList<Uri> attachments);

    /**
     * Receives a single attachment URI together with its detected type.
     */
    void onAttachmentAdded(Uri uri, FileType fileType);

    void onLoadingChanged(boolean loading);
}
