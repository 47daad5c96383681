/*
 * Callback for a preview that failed to load.
 */
package com.hp.android.print.photo;

/**
 * Told by {@link PrintPreviewView} when the preview image cannot be loaded.
 */
public interface PreviewListener {
    void onError();
}
