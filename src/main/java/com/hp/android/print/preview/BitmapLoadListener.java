/*
 * Callback pair that receives either the decoded bitmap or the failure that stopped decoding.
 */
package com.hp.android.print.preview;

import android.graphics.Bitmap;

public interface BitmapLoadListener {
    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapFailed(Exception exception, OutOfMemoryError memoryError);
}
