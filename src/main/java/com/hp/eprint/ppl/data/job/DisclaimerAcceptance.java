package com.hp.eprint.ppl.data.job;

/**
 * Disclaimer acceptance
 */
public enum DisclaimerAcceptance {
    /**
     * There is no zero code here; the codes start at 1.
     */
    ACCEPTED(1), ACCEPTEDPREVIOUSLY(2);

    /** Code */
    private int code;

    /**
     * Constructor
     * @param code Code
     */
    private DisclaimerAcceptance(int code) {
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
