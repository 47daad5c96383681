/*
 * Implements the datagram channel on a multicast socket. open takes a Wi-Fi multicast lock, then
 * opens a socket joined to the mDNS group with a 20-second receive timeout, and close undoes both.
 * send and receive use the socket directly, so open must have succeeded before they are called.
 */
package com.hp.esupplies.network.MDNS;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastSocketChannel implements IDatagramChannel {

	public MulticastSocketChannel(Context aContext) {
		super();
		if (aContext == null) {
			throw new IllegalArgumentException();
		}

		this.fContext = aContext;
	}

	@Override
	public synchronized void close() {

		// The socket and the lock are released only while the socket is still open, so a second
		// close does nothing.
		if (isClosed() == false) {
			MDNSNetworkHelper.closeSocket(this.fSocket);
			MDNSNetworkHelper.releaseMulticastLock(this.fMulticastLock);
		}
	}

	@Override
	public boolean isClosed() {
		return ((this.fSocket == null) || this.fSocket.isClosed());
	}

	@Override
	public synchronized void open() throws IOException {
		// Only a closed channel is reopened, so repeated open calls take no extra lock references.
		if (isClosed()) {

			Logger.trace("MDNS - Taking the multicast lock");
			this.fMulticastLock = MDNSNetworkHelper.acquireMulticastLock(fContext);

			Logger.trace("MDNS - opening the channel");
			this.fSocket = MDNSNetworkHelper.openMulticastSocket(fContext, kRECEIVE_TIMEOUT);
		}
	}

	@Override
	public boolean receive(DatagramPacket aPacket) throws IOException {
		boolean theResult = false;
		try {
			// A receive timeout arrives as SocketTimeoutException, which is an
			// InterruptedIOException, and is reported as false; other IO errors still propagate.
			this.fSocket.receive(aPacket);
			theResult = true;
		} catch (InterruptedIOException anError) {
			// timed out, nothing received
		}
		return theResult;
	}

	@Override
	public void send(DatagramPacket aPacket) throws IOException {
		this.fSocket.send(aPacket);
	}

	/**
	 * Field fSocket
	 */
	private MulticastSocket fSocket = null;

	/**
	 * Field fMulticastLock
	 */
	private WifiManager.MulticastLock fMulticastLock = null;

	/**
	 * Field fContext
	 */
	private final Context fContext;

	/**
	 * Field kRECEIVE_TIMEOUT
	 */
	private static final int kRECEIVE_TIMEOUT = 20000;
}
