/*
 * Describes one service of a printer found on the network. Address, name, service type, port and
 * attributes are fixed at construction. Names, identifiers and protocol details are filled in
 * later through setters. Each device starts as the first entry of its own discoveries list, and
 * both lists are handed out live so callers group related results by adding to them. toParcelable
 * and fromBundle carry only part of this state.
 */
package com.hp.discovery.net;

import android.os.Bundle;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A printer found on the network: its address, the service it answered on and that service's
 * attributes (DNS-SD TXT keys, SNMP values), plus the services and discovery results gathered for
 * the same device.
 */
public class NetworkDevice {
    /**
     * How the device's address was obtained.
     */
    public enum AddressType {
        IPV4,
        IPV6,
        HOSTNAME
    }

    private final InetAddress inetAddress;
    private final String deviceName;
    private final String serviceType;
    private final int port;
    private final Bundle attributes;
    private String bonjourName;
    private String bonjourDomainName;
    private String hostname;
    private String productId;
    private String fingerprint;
    private String discoveryProtocol;
    /**
     * Starts at -1, the value getProtocol reports until setProtocol runs.
     */
    private int protocol = -1;
    /**
     * Both lists are created once, and getServices and getDiscoveries return these same objects,
     * so changes made through them change the device.
     */
    private final List<NetworkDevice> services = new ArrayList<NetworkDevice>();
    private final List<NetworkDevice> discoveries = new ArrayList<NetworkDevice>();

    public NetworkDevice(InetAddress inetAddress, String deviceName, String serviceType, int port, Bundle attributes) {
        this.inetAddress = inetAddress;
        this.deviceName = deviceName;
        this.serviceType = serviceType;
        this.port = port;
        // A null argument is replaced by an empty Bundle, so attribute getters never need a null
        // check.
        this.attributes = attributes != null ? attributes : new Bundle();
        // Adding the device itself here makes it the first entry of getDiscoveries before anything
        // else can be added.
        discoveries.add(this);
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getAddress() {
        return inetAddress.getHostAddress();
    }

    public String getHostAddress() {
        return getAddress();
    }

    /** The make and model a printer announces (TXT key "ty"), else the device name. */
    public String getModel() {
        // Attributes with ty='Model X' give that string; without ty the model is the device name
        // given at construction.
        String model = attributes.getString("ty");
        return model != null ? model : deviceName;
    }

    /** The printer's name on the network: its mDNS domain name, else its host name. */
    public String getDomainName() {
        // The mDNS domain name wins, the host name is used only when it is null, and null comes
        // back when both are null.
        return bonjourDomainName != null ? bonjourDomainName : hostname;
    }

    /** The printer's UUID (TXT key "UUID"), or null. */
    public String getUuid() {
        return attributes.getString("UUID");
    }

    public AddressType getAddressType() {
        if (hostname != null && hostname.equals(getAddress())) {
            return AddressType.HOSTNAME;
        }
        return inetAddress.getAddress().length == 4 ? AddressType.IPV4 : AddressType.IPV6;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public int getPort() {
        return port;
    }

    public Bundle getAttributes() {
        return attributes;
    }

    public String getBonjourName() {
        return bonjourName;
    }

    public void setBonjourName(String bonjourName) {
        this.bonjourName = bonjourName;
    }

    public String getBonjourDomainName() {
        return bonjourDomainName;
    }

    public void setBonjourDomainName(String bonjourDomainName) {
        this.bonjourDomainName = bonjourDomainName;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getDiscoveryProtocol() {
        return discoveryProtocol;
    }

    public void setDiscoveryProtocol(String discoveryProtocol) {
        this.discoveryProtocol = discoveryProtocol;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /**
     * The services the device offers, each a NetworkDevice of its own service type.
     */
    public List<NetworkDevice> getServices() {
        return services;
    }

    /**
     * Every discovery result for this device; the device itself is the first.
     */
    public List<NetworkDevice> getDiscoveries() {
        return discoveries;
    }

    /**
     * The device as a Bundle that can travel in an Intent.
     */
    public Parcelable toParcelable() {
        // Builds a new Bundle each call, with the keys fromBundle reads back. The domain name,
        // product id, fingerprint, discovery protocol, protocol number and both lists are not
        // written, so they are lost on the way.
        Bundle bundle = new Bundle();
        bundle.putString("address", getAddress());
        bundle.putString("device-name", deviceName);
        bundle.putString("service-type", serviceType);
        bundle.putInt("port", port);
        bundle.putString("bonjour-name", bonjourName);
        bundle.putString("hostname", hostname);
        bundle.putBundle("attributes", attributes);
        return bundle;
    }

    /**
     * The device read back from a bundle made by toParcelable, or null when there is no bundle or
     * its address is not a usable one.
     */
    public static NetworkDevice fromBundle(Bundle bundle) {
        // A missing bundle and a bundle without 'address' both yield null before any lookup.
        if (bundle == null || bundle.getString("address") == null) {
            return null;
        }
        InetAddress address;
        try {
            // A numeric address is parsed directly. A host name here would be resolved, which can
            // block, and a name that cannot be resolved gives null.
            address = InetAddress.getByName(bundle.getString("address"));
        } catch (java.net.UnknownHostException e) {
            return null;
        }
        // getInt gives 0 when 'port' is absent, and a missing attributes bundle becomes an empty
        // one in the constructor.
        NetworkDevice device = new NetworkDevice(address, bundle.getString("device-name"),
                bundle.getString("service-type"), bundle.getInt("port"), bundle.getBundle("attributes"));
        device.setBonjourName(bundle.getString("bonjour-name"));
        device.setHostname(bundle.getString("hostname"));
        return device;
    }

    @Override
    public String toString() {
        return "NetworkDevice{" + getAddress() + ":" + port + " " + serviceType + " " + deviceName + "}";
    }
}
