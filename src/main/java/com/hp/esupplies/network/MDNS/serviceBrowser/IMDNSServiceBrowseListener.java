/*
 * Listener installed through MDNSManager.setServiceBrowseListener, with start and finish callbacks
 * around reports of services found or lost.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

import java.util.Collection;

public interface IMDNSServiceBrowseListener {

    public void MDNSAnswerDidStart();

    public void MDNSServiceDidFound(INetworkService aService);

    public void MDNSServicesDidLost(Collection<? extends INetworkService> aServices);

    public void MDNSAnswerDidFinish();

}
