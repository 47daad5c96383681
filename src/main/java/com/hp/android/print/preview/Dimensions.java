/*
 * Immutable width-height pair, ordered by height-to-width ratio, with a helper that scales one
 * shape to fit inside another while keeping its proportions.
 */
package com.hp.android.print.preview;

public class Dimensions implements Comparable<Dimensions> {
    /**
     * If the inner shape is relatively taller, it fills the outer height, otherwise the outer
     * width. Example: outer 100x200 (ratio 2) and inner 10x10 (ratio 1) fit by width, giving
     * 100x100.
     */
    public static Dimensions fitRectangles(Dimensions bigger, Dimensions smaller) {
        return (smaller.aspectRatio > bigger.aspectRatio) ?
                fitByHeight(bigger, smaller) : fitByWidth(bigger, smaller);
    }
    
    private static Dimensions fitByWidth(Dimensions bigger, Dimensions smaller) {
        float w = bigger.width;
        float h = w * smaller.aspectRatio;
        
        return new Dimensions (w, h);
    }
    
    private static Dimensions fitByHeight(Dimensions bigger, Dimensions smaller) {
        float h = bigger.height;
        float w = h / smaller.aspectRatio;
        
        return new Dimensions (w, h);
    }

    public final float width;
    public final float height;
    private final float aspectRatio;
    
    public Dimensions(float width, float height) {
        this.width = width;
        this.height = height;
        // Height over width; a zero width gives an infinite or NaN ratio rather than an exception.
        aspectRatio = height / width;
    }
    
    @Override
    public String toString() {
        return "Dimensions[" + width + ", " + height + "]";
    }

    @Override
    public int compareTo(Dimensions another) {
        // Ascending by ratio only, so 10x20 and 20x40 compare as 0 even though equals says they
        // differ.
        return (another.aspectRatio > aspectRatio) ? 
                        -1 : (another.aspectRatio < aspectRatio) ?
                                1 : 0;
    }
    
    @Override
    public boolean equals(Object another) {
        try {
            Dimensions other = (Dimensions) another;
            return other.width == width && other.height == height;
        } catch (ClassCastException cce) {
            return false;
        }
    }
}
