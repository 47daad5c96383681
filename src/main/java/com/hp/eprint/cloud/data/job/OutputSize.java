/*
 * Output sizes; toString yields the label, "Small" or "Large".
 */
package com.hp.eprint.cloud.data.job;

public enum OutputSize {
	SMALL("Small"),
	LARGE("Large");

	private final String label;
	
	OutputSize(String text) {
        label = text;
    }

    /**
     * Unknown labels, lowercase ones and null all fall back to LARGE.
     */
    public static OutputSize fromLabel(String label) {
		for (OutputSize o : OutputSize.values()) {
		    if (o.label.equals(label)) {
		    	return o;
		    }
		}

		return OutputSize.LARGE;
	}
    
    @Override
    public String toString() {
        return this.label;
    }

}
