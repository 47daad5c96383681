package com.hp.eprint.cloud.data.printer;

/**
 * The InputBinName class provides a way to define input bin names for a printer.
 */
public enum InputBinName {
    /**
     * Each bin owns one distinct bit, so several bins can be combined in a single mask.
     */
    TRAY_1("Tray1", 33554432), // 2^25
    PHOTO_TRAY("PhotoTray", 67108864); // 2^26
    
    private final String mName;
    private final int mValue;
    
    /**
     * Creates an instance of this class.
     * @param name The name.
     * @param value The value.
     */
    private InputBinName(String name, int value) {
        mName = name;
        mValue = value;
    }
    
    /**
     *  Gets the InputBinName enum value for the string representation.
     * @param value The string representation to get the enum value for.
     * @return The enum value, or TRAY_1 if no value matches.
     */
    public static InputBinName fromString(String value) {
        // Comparison is case-sensitive and uses the wire name, not the constant name.
        for(InputBinName name : InputBinName.values()) {
            if(name.mName.equals(value)) {
                return name;
            }
        }
        // Null and unknown names both fall back to TRAY_1.
        return TRAY_1;
    }
    
    /**
     *  Gets the InputBinName enum value for the integer representation.
     * @param value The integer representation to get the enum value for.
     * @return The first enum value whose bit is set, or null if none is.
     */
    public static InputBinName fromInt(int value) {
        // Constants are tested in declaration order, so a mask with both bits set (100663296)
        // returns TRAY_1.
        for(InputBinName name : InputBinName.values()) {
            if((name.mValue & value) != 0) {
                return name;
            }
        }
        // A mask with neither bit set, including 0, yields null.
        return null;
    }
    
    /**
     * Gets the string representation of the enum value.
     * @return The representation.
     */
    @Override
    public String toString() {
        return mName;
    }
    
    /**
     * Gets the integer representation of the enum value.
     * @return The representation.
     */
    public int toInt() {
        return mValue;
    }
}
