/*
 * Holds an SRV record's priority, weight, port and target host on top of DnsRecord's name, type
 * and TTL. Only the port and target have getters; priority and weight appear only in toString,
 * before the target:port pair.
 */
package com.hp.sdk.core.dns.record;

/** A service record: the host and port a service instance runs on. */
public class SrvRecord extends DnsRecord {
    private final int priority;
    private final int weight;
    private final int port;
    private final DnsName target;

    public SrvRecord(DnsName name, long ttl, int priority, int weight, int port, DnsName target) {
        super(name, RecordType.SRV, ttl);
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    public int getPort() {
        return port;
    }

    public DnsName getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return super.toString() + " " + priority + " " + weight + " " + target + ":" + port;
    }
}
