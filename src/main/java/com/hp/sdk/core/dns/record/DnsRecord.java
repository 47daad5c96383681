/*
 * The base resource record holding owner name, type and TTL; DnsParser uses it as is for types it
 * does not decode, and subclasses add their data.
 */
package com.hp.sdk.core.dns.record;

/**
 * A resource record: its owner name, type and time to live.
 */
public class DnsRecord {
    private final DnsName name;
    private final RecordType type;
    private final long ttl;

    public DnsRecord(DnsName name, RecordType type, long ttl) {
        this.name = name;
        this.type = type;
        this.ttl = ttl;
    }

    public DnsName getName() {
        return name;
    }

    public RecordType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + " " + type + " ttl=" + ttl;
    }
}
