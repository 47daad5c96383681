/*
 * Checked exception for an image that cannot be read because its storage is not mounted, with an
 * optional cause.
 */
package com.hp.android.print.preview;

class ImageStorageUnmountedException extends Exception {

    public ImageStorageUnmountedException(String detailMessage) {
        super(detailMessage);
    }
    
    public ImageStorageUnmountedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
}
