/*
 * Holds an IPv4 address, an IPv6 address and a hostname, set once in the constructor and only read
 * afterwards through getters.
 */
package com.hp.ttstarlib.handoverselect;

import java.net.InetAddress;

public class PrinterConnectionInfo
{
    private InetAddress     mIpv4Address;
    private InetAddress     mIpv6Address;
    private String          mHostname;

    /**
     * Values are stored as given; any of them may be null, and the matching getter then returns
     * null.
     */
    public PrinterConnectionInfo(InetAddress ipv4Address, InetAddress ipv6Address, String hostname)
    {
        mIpv4Address = ipv4Address;
        mIpv6Address = ipv6Address;
        mHostname = hostname;
    }

    public InetAddress  getIpv4Address()
    {
        return (mIpv4Address);
    }

    public InetAddress  getIpv6Address()
    {
        return (mIpv6Address);
    }

    public String      getHostname()
    {
        return (mHostname);
    }
}
