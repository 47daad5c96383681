/*
 * Abstracts a datagram transport behind an open, send, receive and close lifecycle, so message
 * code can run over a multicast socket or any other channel; receive reports through its boolean
 * whether a packet actually arrived.
 */
package com.hp.esupplies.network.MDNS;

import java.io.IOException;
import java.net.DatagramPacket;

public interface IDatagramChannel {

	/**
	 * Close the channel if open
	 */
	void close();

	/**
	 * @return true if the channel is closed
	 */
	boolean isClosed();

	/**
	 * Open the channel
	 * @throws IOException if an IO error occurs
	 */
	void open() throws IOException;

	/**
	 * Receive the data
	 * @param aPacket the datagram to receive to
	 * @return true if a packet was received
	 * @throws IOException if an IO error occurs
	 */
	boolean receive(DatagramPacket aPacket) throws IOException;

	/**
	 * Send data
	 * @param aPacket the packet to send
	 * @throws IOException if an IO error occurs
	 */
	void send(DatagramPacket aPacket) throws IOException;
}
