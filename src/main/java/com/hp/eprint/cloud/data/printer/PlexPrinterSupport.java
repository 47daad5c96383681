package com.hp.eprint.cloud.data.printer;

/**
 * The PlexPrinterSupport class provides a set of values for the plex support of a printer.
 */
public enum PlexPrinterSupport {
    
    /**
     * NONE serves both as an explicit "None" value and as the fallback for unmatched text.
     */
    NONE("None"),
    
    /**
     * Automatic duplex printing (native duplex).
     */
    AUTO_DUPLEX("AutoDuplex"),
            
    /**
     * Manual duplex printing (non-native duplex).
     */
    MANUAL_DUPLEX("ManualDuplex"),

    DUPLEX("Duplex"),
    
    SIMPLEX("Simplex");
    
    private final String mName;
    
    /**
     * Creates an instance of this class.
     * @param name The representing string for the enum value.
     */
    private PlexPrinterSupport(String name) {
        mName = name;
    }
    
    /**
     * Gets the enum value for the string representation.
     * @param value The string representation.
     * @return The enum value, or NONE if no value matches.
     */
    public static PlexPrinterSupport fromString(String value) {
        // Matching is exact and case-sensitive against the wire names, not the constant names.
        for(PlexPrinterSupport mode : PlexPrinterSupport.values()) {
            if(mode.mName.equals(value)) {
                return mode;
            }
        }
        // Null or unrecognized text yields NONE, so it cannot be told apart from an explicit
        // "None".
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
