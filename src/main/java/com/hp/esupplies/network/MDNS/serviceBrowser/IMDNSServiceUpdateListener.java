/*
 * Per-service-name listener added via MDNSManager.scheduleUpdateServices and detached with
 * removeUpdateListener.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

public interface IMDNSServiceUpdateListener {

    public void MDNSServiceDidUpdate(INetworkService aService);

    public void MDNSServiceUpdateTimeoutDidExpire(String aServiceName);

}
