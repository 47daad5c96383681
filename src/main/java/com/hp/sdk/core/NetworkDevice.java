/*
 * Adapts a resolved ServiceInfo into the discovery NetworkDevice class: the constructor copies
 * address, name, type, port and attributes into the base, then sets hostname, Bonjour name, domain
 * and discovery protocol. The ServiceInfo is kept so that getDiscoveryType and getDeviceId can
 * read it.
 */
package com.hp.sdk.core;

import com.hp.sdk.core.dns.ServiceInfo;

/**
 * A device found by a discovery: the network device it names, with the way it was found and an
 * id that tells devices apart (the service instance name).
 */
public class NetworkDevice extends com.hp.discovery.net.NetworkDevice {

    public enum DiscoveryType {
        DNSSD_DISCOVERY
    }

    private final ServiceInfo serviceInfo;

    public NetworkDevice(ServiceInfo serviceInfo) {
        super(serviceInfo.getAddress(), serviceInfo.getServiceName(), serviceInfo.getDeviceType(),
                serviceInfo.getPort(), serviceInfo.getAttributes());
        this.serviceInfo = serviceInfo;
        setHostname(serviceInfo.getHost());
        setBonjourName(serviceInfo.getServiceName());
        setBonjourDomainName(serviceInfo.getDomain());
        // The discovery protocol is the enum constant's name, "DNSSD_DISCOVERY".
        setDiscoveryProtocol(serviceInfo.getType().name());
    }

    public DiscoveryType getDiscoveryType() {
        return serviceInfo.getType();
    }

    public String getDeviceId() {
        return serviceInfo.getServiceName();
    }
}
