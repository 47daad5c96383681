/*
 * Describes one printer connection and the ports to fall back on. The constructors set address,
 * port and path, and derive connectionType through typeFor unless a known protocol is given. The
 * device constructor also lists the other ports of WPrintService.PORT_CHECK_ORDER, which callers
 * step through with tryNextConnection, changing port and connectionType in place.
 */
package com.hp.mobileprint.jni;

import com.hp.discovery.net.NetworkDevice;
import com.hp.mobileprint.printservice.WPrintService;

/**
 * How the printer library reaches one printer: connection type (0 file, 1 ipp, 2 ipps, 3 legacy
 * raw port), address, port and resource path. The native side reads these fields.
 */
public class ConnectionParams {
    public static final int CONNECTION_FILE = 0;
    public static final int CONNECTION_IPP = 1;
    public static final int CONNECTION_IPPS = 2;
    public static final int CONNECTION_LEGACY = 3;

    public int connectionType;
    public String address;
    public String hostAddress;
    public int port;
    public String resourcePath;
    public String deviceId;
    public int protocolType;

    /**
     * Ports still to try after the current one, each with its connection type.
     */
    private int[] fallbackPorts = new int[0];
    /**
     * Position in fallbackPorts; it only grows, so once the list is used up the object stays
     * exhausted.
     */
    private int fallbackIndex = 0;

    /**
     * A raw (legacy) connection to the given port.
     */
    public ConnectionParams(String address, int port) {
        // Protocol -1 lets typeFor choose from the port: 9100 gives legacy, but 631 gives IPP and
        // 443 IPPS.
        this(-1, address, port, null, null);
    }

    /**
     * A connection of the given protocol; -1 picks the type from the port.
     */
    public ConnectionParams(int protocol, String address, int port, String resourcePath, String deviceId) {
        this.address = address;
        this.hostAddress = address;
        this.port = port;
        this.resourcePath = resourcePath;
        this.deviceId = deviceId;
        this.protocolType = protocol;
        this.connectionType = typeFor(protocol, port);
    }

    /**
     * A connection to a discovered device: its own port first, then the other ports of
     * WPrintService.PORT_CHECK_ORDER. A device id makes it a print-to-file connection.
     */
    public ConnectionParams(NetworkDevice device, boolean useDeviceId, String deviceId, int protocol) {
        this(protocol, device.getAddress(), device.getPort(), com.hp.mobileprint.utils.NetworkDeviceUtils.getResourcePath(device), deviceId);
        // Prefers the device's resolved IP text, falling back to its address string when no
        // InetAddress is known.
        this.hostAddress = device.getInetAddress() != null ? device.getInetAddress().getHostAddress() : device.getAddress();
        if (useDeviceId) {
            // fallbackPorts stays empty here, so tryNextConnection returns false at once.
            this.connectionType = CONNECTION_FILE;
        } else {
            int count = 0;
            int[] others = new int[WPrintService.PORT_CHECK_ORDER.length];
            for (int candidate : WPrintService.PORT_CHECK_ORDER) {
                // Only the current port is skipped; every other entry, even a repeat, is kept in
                // order.
                if (candidate != port) {
                    others[count++] = candidate;
                }
            }
            // Trims the array to the ports actually collected.
            fallbackPorts = java.util.Arrays.copyOf(others, count);
        }
    }

    private static int typeFor(int protocol, int port) {
        if (protocol == CONNECTION_FILE || protocol == CONNECTION_IPP
                || protocol == CONNECTION_IPPS || protocol == CONNECTION_LEGACY) {
            // An explicit known protocol wins over the port, so protocol 1 on port 9100 stays IPP.
            return protocol;
        }
        if (port == 631) return CONNECTION_IPP;
        if (port == 443) return CONNECTION_IPPS;
        if (port == 0) return CONNECTION_FILE;
        return CONNECTION_LEGACY;
    }

    /**
     * Moves to the next port to try. False when none is left.
     */
    public boolean tryNextConnection() {
        if (fallbackIndex >= fallbackPorts.length) {
            return false;
        }
        port = fallbackPorts[fallbackIndex++];
        // The type is rederived from the new port alone, without the protocol given at
        // construction; port 9100 becomes legacy.
        connectionType = typeFor(-1, port);
        return true;
    }

    @Override
    public String toString() {
        return "ConnectionParams{type=" + connectionType + ", address=" + address + ", port=" + port
                + ", resourcePath=" + resourcePath + ", protocol=" + protocolType + "}";
    }
}
