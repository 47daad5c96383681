package com.hp.eprint.cloud.data.job;

import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.OrientationType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * This object is used to hold the processing elements for a render job.
 */
@Root(strict=false)
@Order(elements = { "OrientationRequested", "MediaSizeName" })
class RenderJobDocumentProcessingElements {
    
    /**
     * Media size.
     */
    @Element(name="MediaSizeName", required=false)
    private String mMediaSize;
    
    /**
     * Orientation to use.
     */
    @Element(name="OrientationRequested", required=false)
    private String mOrientation;
    
    /**
     * Gets the orientation for this document.
     * @return The OrientationType enum value.
     */
    public OrientationType getOrientation() {
        // Delegates to OrientationType.fromString; a missing element passes null to it.
        return OrientationType.fromString(mOrientation);
    }
    
    /**
     * Sets the orientation type for this document.
     * @param orientation The orientation to use.
     */
    public void setOrientation(OrientationType orientation) {
        // Unlike the print job variant, a null orientation here keeps the previous value.
        if(orientation != null) {
            mOrientation = orientation.toString();
        }
    }

    /**
     * Gets the media size for this document.
     * @return The media size.
     */
    public MediaSize getMediaSize() {
        // Delegates to MediaSize.fromString; a missing element passes null to it.
        return MediaSize.fromString(mMediaSize);
    }
    
    /**
     * Sets the media size for this document.
     * @param mediaSize The size to use.
     */
    public void setMediaSize(MediaSize mediaSize) {
        // A null size keeps the previous value.
        if(mediaSize != null) {
            mMediaSize = mediaSize.toString();
        }
    }
}
