/*
 * Abstract base for discovery providers. Because it extends Android's DataSetObservable,
 * subclasses can notify registered observers of changes. It gives defaults for three provider
 * methods: parsePackets returns null, getPackets returns an empty array, and isReady returns
 * false. Subclasses must implement start, getCount, stop, pause and getDevices.
 */
package com.hp.discovery.core;

import android.database.DataSetObservable;

import java.net.DatagramPacket;
import java.util.List;

public abstract class DiscoveryBase extends DataSetObservable
        implements DiscoveryProvider {

    @Override
    public List<DiscoveryPacket> parsePackets(DatagramPacket packet) {
        return null;
    }

    @Override
    public abstract void start();

    @Override
    public DatagramPacket[] getPackets() {
        return new DatagramPacket[0];
    }

    @Override
    public abstract int getCount();

    @Override
    public boolean isReady() {
        return false;
    }

    public abstract void stop();

    public abstract void pause();

    public abstract List<NetworkDevice> getDevices();
}
