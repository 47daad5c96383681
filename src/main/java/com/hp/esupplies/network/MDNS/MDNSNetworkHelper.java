/*
 * Sets up the Android networking needed for mDNS traffic: a Wi-Fi multicast lock, a multicast
 * socket bound to the mDNS port and joined to the group, and the local interface that socket uses.
 * Callers pair acquireMulticastLock with releaseMulticastLock and openMulticastSocket with
 * closeSocket. The interface is found by matching the Wi-Fi MAC address against each interface's
 * hardware address. When that fails, the first interface with a non-loopback address is used. The
 * static initializer resolves the group address once, and every method shares it.
 */
package com.hp.esupplies.network.MDNS;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;

@SuppressWarnings("deprecation")
public final class MDNSNetworkHelper {

	/**
	 * The outgoing interface is set before joinGroup so that the join happens on that interface.
	 * aTimeout is the receive timeout in milliseconds, after which receive throws
	 * SocketTimeoutException.
	 */
	@SuppressWarnings("resource")
	public static MulticastSocket openMulticastSocket(Context aContext, int aTimeout) throws IOException {

		// create the socket
		MulticastSocket theSocket = new MulticastSocket(MDNSConstants.kMDNS_PORT);

		// set the net interface
		NetworkInterface theInterface = getNetworkInterface(aContext);
		theSocket.setNetworkInterface(theInterface);

		// set the time to live to 255
		theSocket.setTimeToLive(255);

		// join the group
		theSocket.joinGroup(getMDNSGroup());

		// assign timeout
		theSocket.setSoTimeout(aTimeout);
		return theSocket;
	}

	public static void closeSocket(MulticastSocket aSocket) {

		if (aSocket != null && !aSocket.isClosed()) {
			try {
				// Any error from leaving the group is swallowed, so the finally block closes the
				// socket in every case.
				aSocket.leaveGroup(getMDNSGroup());
			} catch (Exception anError) {
				// ignore
			} finally {
				// close the socket now
				aSocket.close();
			}
		}
	}

	public static WifiManager.MulticastLock acquireMulticastLock(Context aContext) {
		WifiManager theWifi = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		WifiManager.MulticastLock theLock = theWifi.createMulticastLock(kMULTICAST_LOCK_TAG);
		// Because of reference counting, each acquire made here needs its own release before Wi-Fi
		// multicast reception may stop.
		theLock.setReferenceCounted(true);
		theLock.acquire();
		return theLock;
	}

	public static void releaseMulticastLock(WifiManager.MulticastLock aLock) {
		if (aLock != null) {
			aLock.release();
		}
	}

	public static NetworkInterface getNetworkInterface(Context aContext) throws SocketException {

		NetworkInterface theResult;
		Logger.trace("Determining network address");

		// getHardwareAddress is not available below Gingerbread, so there the MAC matching is
		// skipped and the first non-loopback interface is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { // Android versions prior to GINGERBREAD.
			theResult = getNonLoopbackNetworkInterface();
		} else { // Obtaining a local (non-loopback) address.

			byte[] theMacAddress = null;
			try {
				WifiManager theWiFiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo theConnectionInfo = theWiFiManager.getConnectionInfo();
				String theMACAddress = theConnectionInfo.getMacAddress();
				if (theMACAddress != null) {
					// The MAC string splits on colons into hex fields. Each field is parsed as a
					// short and narrowed to a byte, so "a4" becomes 164 and then -92, which
					// matches the signed bytes that getHardwareAddress returns.
					String[] theAddressComponents = theMACAddress.split(":");
					int theLength = theAddressComponents.length;
					theMacAddress = new byte[theLength];
					for (int i = 0; i < theLength; i++) {
						theMacAddress[i] = (byte) Short.parseShort(theAddressComponents[i], 16); //radix 16 because hexadecimal
					}
				}
			} catch (Exception anError) {
				// the mac address was not available
			}

			// Null means no MAC string was available. A parse failure after the array was created
			// leaves a partly filled array, which matches no interface and falls through to the
			// fallback below.
			if (theMacAddress == null) {
				theResult = getNonLoopbackNetworkInterface();
			} else {

				theResult = null;
				Enumeration<NetworkInterface> theInterfaces = NetworkInterface.getNetworkInterfaces();

				while ((theResult == null) && (theInterfaces.hasMoreElements())) {
					NetworkInterface theInterface = theInterfaces.nextElement();

					Logger.trace("Looking interface: " + theInterface.getDisplayName());

					byte[] theAddress = theInterface.getHardwareAddress();
					if ((theAddress != null) && (Arrays.equals(theMacAddress, theAddress))) {
						theResult = theInterface;
					}
				}

				if (theResult == null) {
					theResult = getNonLoopbackNetworkInterface();
				}
			}
		}

		return theResult;
	}

	public static InetAddress getMDNSGroup() {
		return kGROUP;
	}

	/**
	 * Where queries are sent: the mDNS group and port, or the address and port of the
	 * "com.hp.esupplies.mdns.address" and "com.hp.esupplies.mdns.port" settings.
	 */
	public static InetSocketAddress getQueryDestination() {
		// Both settings are Java system properties. A missing or non-numeric port falls back to
		// the mDNS port, and a host name given as the address is resolved by the InetSocketAddress
		// constructor.
		String theAddress = System.getProperty(kQUERY_ADDRESS_SETTING);
		int thePort = Integer.getInteger(kQUERY_PORT_SETTING, MDNSConstants.kMDNS_PORT);
		return theAddress != null ? new InetSocketAddress(theAddress, thePort) : new InetSocketAddress(kGROUP, thePort);
	}

	/**
	 * Returns the first interface in enumeration order that has at least one non-loopback address,
	 * or null if there is none; the flag stops the outer loop once the inner loop finds one.
	 */
	private static NetworkInterface getNonLoopbackNetworkInterface() throws SocketException {
		Logger.trace("Determining non-loopback network address");

		boolean theFoundFlag = false;
		NetworkInterface theResult = null;

		Enumeration<NetworkInterface> theInterfaces = NetworkInterface.getNetworkInterfaces();
		while ((theFoundFlag == false) && (theInterfaces.hasMoreElements())) {
			NetworkInterface theInterface = theInterfaces.nextElement();

			Logger.trace("Looking interface: " + theInterface.getDisplayName());

			Enumeration<InetAddress> theAddresses = theInterface.getInetAddresses();
			while (theAddresses.hasMoreElements()) {
				InetAddress theAddress = theAddresses.nextElement();
				if (theAddress.isLoopbackAddress() == false) {
					Logger.trace("Obtained network address: " + theAddress.toString());

					theResult = theInterface;
					theFoundFlag = true;
					break;
				}
			}
		}

		return theResult;
	}

	/**
	 * Field kMULTICAST_LOCK_TAG
	 */
	private static final String kMULTICAST_LOCK_TAG = "com.hp.esupplies.wi-fi_multicast_lock";

	/**
	 * This initializer runs before the static block below because of textual order; moving the
	 * block above this line would reset the group to null.
	 */
	private static InetAddress kGROUP = null;

	private static final String kQUERY_ADDRESS_SETTING = "com.hp.esupplies.mdns.address";

	private static final String kQUERY_PORT_SETTING = "com.hp.esupplies.mdns.port";

	static {
		try {
			// A literal IPv4 address is parsed without any name lookup; it is the mDNS multicast
			// group that sockets join and that queries default to.
			kGROUP = InetAddress.getByName("224.0.0.251");
		} catch (UnknownHostException anError) {
			kGROUP = null;
		}
	}
}
