package com.hp.eprint.ppl.data.job;

/**
 * Color type
 */
public enum ColorType {
    /**
     * The integer codes are what getCode exposes, so changing them changes the value each constant
     * stands for.
     */
    DEFAULT(0), BLACKANDWHITE(1), COLOR(2);
    /** Code */
    private int code;

    /**
     * Constructor
     * @param code Code
     */
    private ColorType(int code) {
        this.code = code;
    }

    /**
     * Get code
     * @return Code
     */
    public int getCode() {
        return code;
    }
}
