/*
 * An EDNS0 record whose only data is the payload size DnsParser takes from the class field; the
 * constructor always gives it a TTL of 0.
 */
package com.hp.sdk.core.dns.record;

/** The EDNS0 pseudo-record: the largest UDP reply the sender takes. */
public class OptRecord extends DnsRecord {
    private final int udpPayloadSize;

    public OptRecord(DnsName name, int udpPayloadSize) {
        super(name, RecordType.OPT, 0);
        this.udpPayloadSize = udpPayloadSize;
    }

    public int getUdpPayloadSize() {
        return udpPayloadSize;
    }
}
