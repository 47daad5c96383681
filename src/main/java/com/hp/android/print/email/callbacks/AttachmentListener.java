/*
 * Callbacks through which attachment handling reports rendered page URIs, a ready attachment with
 * its file type, and swipe toggling.
 */
package com.hp.android.print.email.callbacks;

import android.net.Uri;

import com.hp.android.print.utils.FileType;

import java.util.ArrayList;

/**
 * Interface for the attachment listener
 */
public interface AttachmentListener {
    void onPagesReady(ArrayList<Uri> pages);

    void onAttachmentReady(Uri uri, FileType fileType);

    void setSwipeEnabled(boolean enabled);
}
