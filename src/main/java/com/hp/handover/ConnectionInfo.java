/*
 * Holds a local address, a remote address and a device name, which are set once in the constructor
 * and returned by getters, with no setters.
 */
package com.hp.handover;

import java.net.InetAddress;

public class ConnectionInfo {
    private InetAddress localAddress;
    private InetAddress remoteAddress;
    private String deviceName;

    public ConnectionInfo(InetAddress local, InetAddress remote, String name) {
        localAddress = local;
        remoteAddress = remote;
        deviceName = name;
    }

    public InetAddress getLocalAddress() { return localAddress; }
    public InetAddress getRemoteAddress() { return remoteAddress; }
    public String getDeviceName() { return deviceName; }
}
