/*
 * Callback handed to MDNSManager.sheduleResolveAddress that reports a host name's resolved
 * addresses or the expiry of its timeout.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

import java.net.InetAddress;

public interface IMDNSAddressResolveListener {

    public void MDNSHostAddressDidResolve(String aHostName, InetAddress[] aHostAddresses);

    public void MDNSHostAddressDidResolveTimeoutDidExpire(String aHostName);

}
