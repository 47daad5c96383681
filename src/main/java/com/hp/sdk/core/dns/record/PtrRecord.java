/*
 * Holds a PTR record's target name beside the owner name, type and TTL that DnsRecord keeps;
 * toString appends the target after an arrow.
 */
package com.hp.sdk.core.dns.record;

/** A pointer record: a service type's instance name. */
public class PtrRecord extends DnsRecord {
    private final DnsName pointer;

    public PtrRecord(DnsName name, long ttl, DnsName pointer) {
        super(name, RecordType.PTR, ttl);
        this.pointer = pointer;
    }

    public DnsName getPointer() {
        return pointer;
    }

    @Override
    public String toString() {
        return super.toString() + " -> " + pointer;
    }
}
