/*
 * Interface whose accept method decides whether a given network device passes the filter.
 */
package com.hp.discovery.core;

public interface DeviceFilter {

    boolean accept(NetworkDevice device);

}
