/*
 * Parses the ID once, in the constructor, into a key map. The getters only look values up, trying
 * the short key before the long one.
 */
package com.hp.eprint.local.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits an IEEE 1284 device ID ("MFG:HP;MDL:Officejet 6500;CMD:PCL,PJL;") into its fields;
 * both the long and the short key names are understood.
 */
public final class DeviceIdParser {
    private final Map<String, String> fields = new HashMap<>();

    public DeviceIdParser(String deviceId) {
        if (deviceId == null) {
            // A null ID leaves the map empty, so every getter returns null.
            return;
        }
        for (String field : deviceId.split(";")) {
            int colon = field.indexOf(':');
            if (colon > 0) {
                String key = field.substring(0, colon).trim().toUpperCase();
                // Keys are trimmed and upper-cased, and the first occurrence wins, so
                // "mdl:A;MDL:B" gives the model "A".
                if (!fields.containsKey(key)) {
                    fields.put(key, field.substring(colon + 1).trim());
                }
            }
        }
    }

    private String get(String shortKey, String longKey) {
        String value = fields.get(shortKey);
        // Example: "MODEL:Deskjet;" has no MDL field, so getModel returns "Deskjet". When both
        // fields are present, MDL wins.
        return value != null ? value : fields.get(longKey);
    }

    public String getModel() {
        return get("MDL", "MODEL");
    }

    public String getCommandSet() {
        return get("CMD", "COMMAND SET");
    }
}
