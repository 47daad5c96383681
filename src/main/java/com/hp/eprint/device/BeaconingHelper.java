/*
 * Discovers printers with one SNMP broadcast. create fixes the target address and port from
 * settings. search then sends a single status query and listens for three seconds, parsing each
 * reply into a Printer and handing it to the listener on the calling thread. Replies that do not
 * parse are ignored, and the query is never resent.
 */
package com.hp.eprint.device;

import android.content.Context;
import android.preference.PreferenceManager;

import com.hp.eprint.local.net.DeviceIdParser;
import com.hp.eprint.local.net.DeviceStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Finds printers on the Wi-Fi network: sends the SNMP status query to the network's broadcast
 * address (or the address of the "printer_discovery_address" setting, on the port of
 * "printer_snmp_port") and turns each answer into a {@link Printer}.
 */
final class BeaconingHelper {
    static final String DISCOVERY_ADDRESS_KEY = "printer_discovery_address";
    static final String SNMP_PORT_KEY = "printer_snmp_port";
    /**
     * This is the total listening time in milliseconds, measured from just after the query is
     * sent.
     */
    private static final int LISTEN_MS = 3000;

    private final String address;
    private final int port;

    private BeaconingHelper(String address, int port) {
        this.address = address;
        this.port = port;
    }

    static BeaconingHelper create(Context context) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both settings are stored as strings, and a port setting that is not a number makes
        // Integer.parseInt throw NumberFormatException from create.
        return new BeaconingHelper(prefs.getString(DISCOVERY_ADDRESS_KEY, "255.255.255.255"),
                Integer.parseInt(prefs.getString(SNMP_PORT_KEY, "161")));
    }

    /** Reports each answering printer until the listening time is over or the thread stops. */
    void search(PrinterDiscoveryListener listener) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // Broadcast must be enabled to send to a broadcast address such as 255.255.255.255.
            socket.setBroadcast(true);
            // Each receive waits at most 500 ms, so the loop rechecks the deadline and the
            // interrupt flag at least that often. The search can therefore run up to about 500 ms
            // past LISTEN_MS: a receive started at 2900 ms may return at 3400 ms.
            socket.setSoTimeout(500);
            DatagramPacket query = DeviceStatus.mkQueryPacket(InetAddress.getByName(address));
            // The query packet's port is replaced by the configured one, so only the address comes
            // from mkQueryPacket.
            query.setPort(port);
            socket.send(query);
            long end = System.currentTimeMillis() + LISTEN_MS;
            while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
                // DatagramPacket cuts replies longer than 2048 bytes to that length.
                byte[] buffer = new byte[2048];
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    // A timeout only means no reply arrived yet. Other IOExceptions from receive
                    // end the search and propagate to the caller.
                    continue;
                }
                Printer printer = toPrinter(reply);
                if (printer != null) {
                    listener.onPrinterFound(printer);
                }
            }
        } finally {
            // The close runs even when send or receive throws, so the socket never stays open.
            socket.close();
        }
    }

    private static Printer toPrinter(DatagramPacket reply) {
        // Only an IOException marks a reply as not a printer's, and other exceptions from parsing
        // propagate and end the search.
        try {
            DeviceStatus status = new DeviceStatus(reply);
            String model = new DeviceIdParser(status.deviceId).getModel();
            PrinterInfo info = new PrinterInfo(model, status.sysName, status.deviceId);
            return new Printer(reply.getAddress(), model, info);
        } catch (IOException e) {
            // not a printer's answer
            return null;
        }
    }
}
