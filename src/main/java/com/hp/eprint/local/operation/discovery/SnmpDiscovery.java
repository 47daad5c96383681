/*
 * Finds printers with one SNMP query broadcast to the Wi-Fi subnet. Each reply is turned into a
 * LocalPrinter only when its device ID names an HP manufacturer. Replies are decoded by
 * DeviceStatus, model and command set come from DeviceIdParser, and the SNMP sysName is used as
 * the printer's domain.
 */
package com.hp.eprint.local.operation.discovery;

import android.content.Context;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.net.DeviceIdParser;
import com.hp.eprint.local.net.DeviceStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;

/**
 * This class is an implementation of {@link com.hp.eprint.local.operation.discovery.DiscoveryStrategy}
 * interface for SNMP discovery protocol.
 */
public class SnmpDiscovery  implements DiscoveryStrategy{

    private static final String TAG = SnmpDiscovery.class.getName();
    private static final String TAG_MFG_HP = "MFG:HP";
    private static final String TAG_MFG_HEWLETT_PACKARD = "MFG:Hewlett-Packard";

    private final Context context;
    private final WifiUtils wifi;

    public SnmpDiscovery(Context pContext) {
        context = pContext;
        wifi = new WifiUtils();
    }

    @Override
    public DatagramSocket createSocket() throws IOException {
        // The no-argument constructor binds to any free local port, and replies to the broadcast
        // query arrive on that port.
        DatagramSocket skt = new DatagramSocket();
        skt.setBroadcast(true);
        return skt;
    }

    @Override
    public void releaseSocket(DatagramSocket pSocket) {
        if (pSocket != null) {
            pSocket.close();
        }
    }

    @Override
    public DatagramPacket[] createQueryPackets() throws UnknownHostException {
        // The query goes to the broadcast address of the current Wi-Fi network, so every SNMP
        // agent on that subnet can answer the single packet.
        InetAddress bcastAddr = wifi.getBroadcastAddress(context);
        return new DatagramPacket[] { DeviceStatus.mkQueryPacket(bcastAddr)};
    }

    @Override
    public final LocalPrinter parseResponse(DatagramPacket in) {
        LocalPrinter printer = null;
        // A ProtocolException while decoding makes the method return null, the same as for a
        // non-HP device, instead of throwing.
        try {
            // analyze response
            InetAddress address = in.getAddress();
            DeviceStatus devStat = new DeviceStatus(in);
            DeviceIdParser parser = new DeviceIdParser(devStat.deviceId);
            String model = parser.getModel();
            String domain = devStat.sysName;
            // The command set is only written to the log and is not stored on the printer.
            String cmd = parser.getCommandSet();
            // if an HP printer was found
            if(isHpPrinter(devStat.deviceId)){
                Log.d(TAG, "model: " + model + " address: " + address + " domain: " + domain + " CMD: " + cmd + " status: " + devStat.hrPrinterStatus);
                printer = new LocalPrinter(address, model, domain);
                // The status comes from the same reply, so a discovered printer has a status
                // without a separate probe.
                printer.setStatus(devStat.getPrinterStatus());

            }
        } catch (ProtocolException e) {
            Log.e(TAG, "Error while reading SNMP response");
        }
        return printer;
    }

    /**
     * The check is a case-sensitive substring search, so a device ID containing "MFG:HP;" matches
     * but one containing "MFG:hp;" does not.
     */
    private boolean isHpPrinter(String pDeviceId) {
        return pDeviceId.indexOf(TAG_MFG_HP) >= 0 || pDeviceId.indexOf(TAG_MFG_HEWLETT_PACKARD) >= 0;
    }
}
