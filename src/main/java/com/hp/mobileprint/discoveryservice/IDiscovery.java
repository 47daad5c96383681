/*
 * Contract for one UDP discovery method: target port, query packets, socket creation and release,
 * and turning a response packet into printers.
 */
package com.hp.mobileprint.discoveryservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

interface IDiscovery {

	int getPort();
	
	DatagramPacket[] createQueryPackets() throws UnknownHostException;
	
	DatagramSocket createSocket() throws IOException;
	
	void releaseSocket(DatagramSocket socket);
	
	Printer [] parseResponse(DatagramPacket packet);

}
