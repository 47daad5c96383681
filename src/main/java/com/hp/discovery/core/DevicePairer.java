/*
 * Interface that matches one device against a list of devices and returns the resulting pair.
 */
package com.hp.discovery.core;

import java.util.List;

public interface DevicePairer {

    DevicePair match(List<NetworkDevice> devices,
                     NetworkDevice device);
}
