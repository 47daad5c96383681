/*
 * Checked exception signalling that an image is unavailable, with a message and an optional
 * underlying cause.
 */
package com.hp.android.print.preview;

class ImageUnavailableException extends Exception {

    public ImageUnavailableException(String detailMessage) {
        super(detailMessage);
    }
    
    public ImageUnavailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
}
