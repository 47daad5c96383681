package com.hp.eprint.ppl.data.job;

/**
 * Orientation type
 */
public enum OrientationType {
    /**
     * The integer codes are what getCode exposes; DEFAULT uses 0.
     */
    DEFAULT(0), PORTRAIT(1), LANDSCAPE(2);

    /** Code */
    private int code;

    /**
     * Constructor
     * 
     * @param code
     *            Code
     */
    private OrientationType(int code) {
        this.code = code;
    }

    /**
     * Get code
     * 
     * @return Code
     */
    public int getCode() {
        return this.code;
    }
}
