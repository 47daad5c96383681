/*
 * Maps the borderless setting to and from its stored name: toString gives the name, and fromName
 * reads it back and defaults to NONE.
 */
package com.hp.eprint.options;

/** Borders option: MARGIN_LESS prints to the paper's edge, NONE keeps the printer's margins. */
public enum MarginType {

    MARGIN_LESS("MarginLess"),
    NONE("None");

    /**
     * Separate from Enum.name().
     */
    private final String name;

    MarginType(String name) {
        this.name = name;
    }

    /** Unknown or null names fall back to NONE. */
    public static MarginType fromName(String name) {
        for (MarginType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return NONE;
    }

    @Override
    public String toString() {
        return name;
    }
}
