package com.hp.eprint.ppl.data.job;

/**
 * DeliveryMode
 */

public enum DeliveryMode {
    
    /** EMAIL */
    EMAIL(0),
    /** HTTP */
    HTTP(1),
    /** EMBEDDED */
    EMBEDDED(2);

    /** Code */
    private int code;

    /**
     * Constructor
     * @param code Code
     */
    private DeliveryMode(int code) {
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
