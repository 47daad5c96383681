/*
 * Holds fixed mDNS values as constants.
 */
package com.hp.esupplies.network.MDNS.types;

/**
 * Fixed values of multicast DNS (RFC 6762).
 */
public final class MDNSConstants {
	/** The port mDNS queries and answers use. */
	public static final int kMDNS_PORT = 5353;

	/**
	 * Private, so the class is never instantiated.
	 */
	private MDNSConstants() {
	}
}
