/*
 * Discovers printers by broadcasting a single SNMP status query to the Wi-Fi broadcast address and
 * parsing each reply. A reply becomes one Printer built from the sender's address, the model
 * parsed from the device ID, and the system name. Any other reply yields an empty array.
 */
package com.hp.mobileprint.discoveryservice;

import android.content.Context;
import android.util.Log;

import com.hp.mobileprint.discoveryservice.parsers.DeviceIdParser;
import com.hp.mobileprint.discoveryservice.parsers.DeviceStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;

class SnmpDiscovery implements IDiscovery{

	private static final String TAG = SnmpDiscovery.class.getSimpleName();

	private WifiUtils wifi;

	/**********************************************************************************************
	 * Constructor.
	 ***********************************************************************************************/
	public SnmpDiscovery(Context context) {
		wifi = new WifiUtils(context);
	}
	
	@Override
	public DatagramSocket createSocket() throws IOException {
		DatagramSocket socket = new DatagramSocket();
		// Broadcast is enabled because the query is sent to the subnet broadcast address, so every
		// device on it can answer.
		socket.setBroadcast(true);
		return socket;
	}

	@Override
	public void releaseSocket(DatagramSocket socket) {
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public DatagramPacket[] createQueryPackets() throws UnknownHostException {
		InetAddress bcastAddr = wifi.getBroadcastAddress();
		return new DatagramPacket [] { DeviceStatus.mkQueryPacket(bcastAddr) };
	}

	@Override
	public final Printer [] parseResponse(DatagramPacket packet) {
		try {
			DeviceStatus status = new DeviceStatus(packet);
			String printerModel = new DeviceIdParser().parseModel(status.deviceId);
			// A reply whose device ID yields no model is treated as not being a printer and
			// produces an empty array.
			if (printerModel != null) {
				return new Printer[]{new Printer(packet.getAddress(), printerModel, status.sysName)};
			}
		} catch (ProtocolException exc) {
			// Malformed replies are logged and give an empty array instead of throwing.
			Log.e(TAG, "Error while reading SNMP response.", exc);
		}
		return new Printer[0];
	}

	@Override
	public int getPort() {
		// 161 is the standard SNMP agent port.
		return 161;
	}

}
