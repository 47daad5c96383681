package com.hp.eprint.cloud.data.printer;

/**
 * The PageScalingMode class defines the different scaling modes for printable content.
 */
public enum PageScalingMode {
    NONE("None"),
    SHRINK("ShrinkToFit");
    
    private final String mName;
    
    /**
     * Creates an instance of this class.
     * @param name The name of the scaling mode.
     */
    private PageScalingMode(String name) {
        mName = name;
    }
    
    /**
     * Gets the mode enum value for the string representation.
     * @param value The string representation.
     * @return The enum value, or NONE if no value matches.
     */
    public static PageScalingMode fromString(String value) {
        // Comparison is case-sensitive against the wire names "None" and "ShrinkToFit".
        for(PageScalingMode mode : PageScalingMode.values()) {
            if(mode.mName.equals(value)) {
                return mode;
            }
        }
        // Null and unknown names fall back to NONE.
        return NONE;
    }
    
    /**
     * Gets the string representation of this enum value.
     * @return The representation.
     */
    @Override
    public String toString() {
        return mName;
    }
}
