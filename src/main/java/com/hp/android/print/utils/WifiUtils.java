package com.hp.android.print.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.eprint.utils.AppConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class WifiUtils {
	public final static String TAG = WifiUtils.class.getName();
	/**
	 * Process-wide flag set from outside; isWifiDirectEnabled combines it with the Wi-Fi state.
	 */
	private static boolean wifiDirectOn = false;

	/**
	 * Wraps a string in double quotes; a null input gives null rather than a quoted "null".
	 */
	public static String quote(String s) {
		String q = null;
		if (s != null) {
			q = "\"" + s + "\"";
		}
		return q;
	}

	public static void setWifiDirectOn(boolean wifiDirectOn) {
		WifiUtils.wifiDirectOn = wifiDirectOn;
	}

	public static boolean getWifiDirectOn() {
		return wifiDirectOn;
	}

	public static boolean isConnectedToWifi(Context context) {
		WifiInfo wifiInfo = getWifiInfo(context);
		Logger.info(TAG, "WiFi info: " + wifiInfo);
		// Connected means an SSID is reported and a non-zero IPv4 address is assigned.
		return hasSsid(wifiInfo) && hasIpAddress(wifiInfo);
	}

	private static boolean hasSsid(WifiInfo wifiInfo) {
		return wifiInfo != null && wifiInfo.getSSID() != null;
	}

	private static boolean hasIpAddress(WifiInfo wifiInfo) {
		return wifiInfo != null && wifiInfo.getIpAddress() != 0;
	}

	public static boolean isDirectPrinter(CombinedPrinter printer) {
		// A printer counts as direct only when its network name equals the fixed direct address
		// exactly.
		return printer == null ? false : WIFI_DIRECT_IP.equals(printer.getNetName());
	}

	// The Wi-Fi Direct printer's address (192.168.223.1 on a device), read from the app's settings.
	public final static String WIFI_DIRECT_IP = AppConfig.getString("WIFI_DIRECT_IP");
	// 192.168.223.1 as stored by WifiInfo (little-endian byte order)
	public final static int WIFI_DIRECT_IP_INT = 31434944;
	/**
	 * With WifiInfo's little-endian int, the low three bytes hold the first three octets, so this
	 * mask keeps the /24 network part.
	 */
	public final static int SUBNET_MASK_24 = 0x00FFFFFF;

	/**
	 * Gets the first not loop back network device netmask at the time of the
	 * API call.
	 * 
	 * @return The first not loop back network device netmask.
	 */
	public static int getDeviceWifiNetmask() {
		Logger.info(TAG, "::getDeviceWifiNetmask");
		InterfaceAddress iface = getWifiNetworkInterface();
		// Returns 0 when no usable interface is found, so callers must treat 0 as unknown rather
		// than a real mask.
		return iface == null ? 0 : NetworkConnectivity.maskFromPrefix(iface.getNetworkPrefixLength());
	}

	/**
	 * Gets the configured fake SSID (service set identification = network name)
	 * if one exists, otherwise uses the specified one.
	 * 
	 * @param name
	 *            The network name (SSID)
	 * @return The SSID to use.
	 */
	private static String resolveSsid(final String name) {
		// A configured fakeSsid always overrides the given name; the name is used only when the
		// config value is null.
		String network = AppConfig.getString("fakeSsid");
		if (network == null) {
			network = name;
		}
		return network;
	}

	/**
	 * Checks whether the device is connected to a Wi-Fi network in the
	 * wireless direct subnet.
	 */
	public static boolean isWirelessDirect(Context context) {
		Logger.info(TAG, "::isWirelessDirect");
		boolean wd = false;
		if (isConnectedToWifi(context)) {
			WifiInfo wifiInfo = getWifiInfo(context);
			// Compares the device address with the direct address under the /24 mask, so any
			// 192.168.223.x address matches.
			wd = NetworkConnectivity.isSameNetwork(wifiInfo.getIpAddress(), WIFI_DIRECT_IP_INT, SUBNET_MASK_24);
		}
		return wd;
	}

	/**
	 * Find a not loop back network device.
	 * 
	 * @return a network device interface object.
	 */
	public static InterfaceAddress getWifiNetworkInterface() {
		Logger.info(TAG, "::getWifiNetworkInterface");
		InterfaceAddress ifaceWifi = null;
		try {
			Enumeration<NetworkInterface> devices = NetworkInterface.getNetworkInterfaces();
			if (devices == null) {
				Logger.warning(TAG, "No network interface available");
				return ifaceWifi;
			}
			while (devices.hasMoreElements()) {
				NetworkInterface device = devices.nextElement();
				Logger.info(TAG, "Checking network interface: " + device);
				// Only interfaces that are up and not loopback, point-to-point or virtual are
				// candidates; the first matching IPv4 address wins, so interface order decides.
				if (device.isUp() && !device.isLoopback() && !device.isPointToPoint() && !device.isVirtual()) {
					Logger.info(TAG, "Network interface candidate: " + device);
                    List<InterfaceAddress> addrs = device.getInterfaceAddresses();
                    if (addrs == null || addrs.size() == 0) {
                        Logger.info(TAG, "Empty interface address list");
                    } else {
                        for (InterfaceAddress iface : addrs) {
                            InetAddress addr = iface.getAddress();
                            if (addr instanceof Inet4Address) {
                                Inet4Address inet4Addr = (Inet4Address) addr;
                                if (!inet4Addr.isAnyLocalAddress() && !inet4Addr.isLinkLocalAddress()
                                        && !inet4Addr.isLoopbackAddress() && !inet4Addr.isMCGlobal()
                                        && !inet4Addr.isMCLinkLocal() && !inet4Addr.isMCNodeLocal()
                                        && !inet4Addr.isMCOrgLocal() && !inet4Addr.isMCSiteLocal()
                                        && !inet4Addr.isMulticastAddress()) {
                                    Logger.info(TAG, "Network interface address found: " + iface);
                                    return iface;
                                }
                            }
                        }
                    }
				}
			}
		} catch (SocketException e) {
			Logger.warning(TAG, "Failed to get network interfaces", e);
		}
		// Reached with null when no interface qualifies or enumeration failed.
		return ifaceWifi;
	}

	/**
	 * Checks if Wifi Direct is enabled in this device.
	 * 
	 * @param context
	 * @return true if WiFi Direct is enabled, otherwise false.
	 */
	public static boolean isWifiDirectEnabled(Context context) {
		return isWifiEnabled(context) && wifiDirectOn;
	}

	/**
	 * Checks if Wifi is enabled in this device.
	 * 
	 * @param context
	 * @return true if WiFi is enabled, otherwise false.
	 */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		// Assumes the Wi-Fi service exists; unlike getWifiIpAddress, there is no null check on the
		// manager.
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	public static int getWifiIpAddress(Context context) {
		int ipAddress = 0;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return 0;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Returns 0 when the service or the connection info is missing, the same value as having
		// no address.
		ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		return ipAddress;
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = getWifiManager(context);
		return wifiManager.getConnectionInfo();
	}

	/** The Wi-Fi network's broadcast address (or the discovery probe address setting). */
	public static java.net.InetAddress getBroadcastAddress(Context context) throws java.net.UnknownHostException {
		return com.hp.discovery.core.NetUtils.getAddress(context);
	}
}
