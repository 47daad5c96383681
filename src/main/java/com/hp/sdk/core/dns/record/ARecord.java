/*
 * An A record that keeps the RDATA bytes DnsParser copied and returns that same array.
 */
package com.hp.sdk.core.dns.record;

/** An IPv4 address record. */
public class ARecord extends DnsRecord {
    private final byte[] address;

    public ARecord(DnsName name, long ttl, byte[] address) {
        super(name, RecordType.A, ttl);
        this.address = address;
    }

    public byte[] getAddress() {
        return address;
    }
}
