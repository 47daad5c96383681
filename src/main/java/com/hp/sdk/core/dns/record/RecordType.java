/*
 * Maps numeric record type codes to constants: fromCode scans values() in order, so 33 gives SRV,
 * and any code that no constant carries gives UNKNOWN.
 */
package com.hp.sdk.core.dns.record;

/**
 * DNS record types (RFC 1035, 2782, 6891) the discovery reads.
 */
public enum RecordType {
    A(1), PTR(12), TXT(16), SRV(33), OPT(41), UNKNOWN(-1);

    private final int code;

    RecordType(int code) {
        this.code = code;
    }

    public static RecordType fromCode(int code) {
        for (RecordType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
