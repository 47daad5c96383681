/*
 * Holds two network devices in public final fields, each assigned once by the constructor.
 */
package com.hp.discovery.core;

public class DevicePair {

    public final NetworkDevice first;

    public final NetworkDevice second;

    public DevicePair(NetworkDevice first,
                      NetworkDevice second) {
        this.first = first;
        this.second = second;
    }
}
