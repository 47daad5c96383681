package com.hp.eprint.ppl.data.job;

/**
 * Duplex type
 */
public enum DuplexType {
    /**
     * The integer codes are what getCode exposes; DEFAULT uses 0.
     */
    DEFAULT(0), SINGLE(1), DUPLEX(2);

    /**
     * Code
     */
    private int code;

    /**
     * Constructor
     * 
     * @param code
     *            code
     */
    private DuplexType(int code) {
        this.code = code;
    }

    /**
     * Get code
     * 
     * @return code
     */
    public int getCode() {
        return this.code;
    }
}
