package com.hp.eprint.ppl.data.job;

public enum PrintQuality {
    /**
     * The codes are not in quality order: NORMAL is 3 and HIGH is 2.
     */
    DEFAULT(0), DRAFT(1), HIGH(2), NORMAL(3);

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
    private PrintQuality(int code) {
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
