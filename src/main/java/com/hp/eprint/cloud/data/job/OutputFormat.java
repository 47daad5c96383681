/*
 * Output formats for rendering; toString gives the label, such as "PDF".
 */
package com.hp.eprint.cloud.data.job;

public enum OutputFormat {
	PNG("PNG"),
	PDF("PDF");

	private final String label;
	
	private OutputFormat(String value) { 
        label = value;
    }
    
    /**
     * Case-sensitive match; "pdf", null or any unknown label falls back to PDF rather than null.
     */
    public static OutputFormat fromLabel(String label) {
		for (OutputFormat o : OutputFormat.values()) {
		    if (o.label.equals(label)) {
		    	return o;
		    }
		}

		return OutputFormat.PDF;
	}
    
    @Override
    public String toString() {
        return this.label;
    }

}
