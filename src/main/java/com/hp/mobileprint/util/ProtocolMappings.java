/*
 * Turns a connection type number into the protocol name at that index of a fixed table, with fixed
 * names for -1 and for numbers outside it.
 */
package com.hp.mobileprint.util;

/**
 * Names of the connection protocols the printer library uses, by their connection type number.
 */
public final class ProtocolMappings {
    /**
     * The index is the type number: 0 file, 1 ipp, 2 ipps, 3 legacy, so getProtocolName(2) gives
     * "ipps" and 4 gives "unknown".
     */
    private static final String[] NAMES = {"file", "ipp", "ipps", "legacy"};

    private ProtocolMappings() {
    }

    /**
     * "auto" for -1 (no override), "unknown" for any other number outside the table.
     */
    public static String getProtocolName(int protocol) {
        if (protocol == -1) {
            return "auto";
        }
        return (protocol >= 0 && protocol < NAMES.length) ? NAMES[protocol] : "unknown";
    }
}
