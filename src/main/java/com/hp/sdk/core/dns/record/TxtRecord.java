/*
 * Keeps a TXT record's bytes unparsed; getData hands back the very array passed to the
 * constructor, not a copy.
 */
package com.hp.sdk.core.dns.record;

/** A text record: a service instance's key=value strings, as on the wire. */
public class TxtRecord extends DnsRecord {
    private final byte[] data;

    public TxtRecord(DnsName name, long ttl, byte[] data) {
        super(name, RecordType.TXT, ttl);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
