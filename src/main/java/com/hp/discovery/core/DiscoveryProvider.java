/*
 * Contract for a discovery source. It supplies datagram packets (getPackets may throw
 * UnknownHostException), parses a received DatagramPacket into a list of DiscoveryPacket, and
 * exposes start, a count and a readiness flag.
 */
package com.hp.discovery.core;

import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.List;

public interface DiscoveryProvider {

    public DatagramPacket[] getPackets() throws UnknownHostException;

    public List<DiscoveryPacket> parsePackets(DatagramPacket packet);

    public void start();

    public int getCount();

    public boolean isReady();
}
