/*
 * A read-only view of a resolved service, which the sdk NetworkDevice constructor copies; getType
 * also supplies that device's discovery type and protocol name.
 */
package com.hp.sdk.core.dns;

import android.os.Bundle;

import com.hp.sdk.core.NetworkDevice;

import java.net.InetAddress;

/**
 * A resolved service: where it runs and what its TXT record says.
 */
public interface ServiceInfo {
    NetworkDevice.DiscoveryType getType();

    String getAttribute(String key);

    int getPort();

    String getHost();

    String getTarget();

    InetAddress getAddress();

    String getDeviceType();

    String getServiceName();

    String getDomain();

    String getRecordText();

    Bundle getAttributes();
}
