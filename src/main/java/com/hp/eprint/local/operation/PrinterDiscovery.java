package com.hp.eprint.local.operation;

import com.hp.android.print.utils.Log;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.operation.discovery.DiscoveryStrategy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

/**
 * This class provide a simple API for sending discovery packets and parsing the response, using
 * the discovery strategy given on construction.
 *
 */
public class PrinterDiscovery {
    /**
     * Receive buffer size in bytes (4096); replies longer than this are truncated by
     * DatagramSocket.receive, so parsers only ever see the first 4096 bytes.
     */
    private static final int BUFFER_LENGTH = 4 * 1024;
    private final DiscoveryStrategy mStrategy;
    private static final String TAG = PrinterDiscovery.class.getName();
    private static final String[] PRINTER_MODEL_REG_EXP = new String[]
            {".*DESKJET .*", ".*ENVY .*", ".*LASERJET .*", ".*OFFICEJET .*", ".*PHOTOSMART .*" };

    public PrinterDiscovery(DiscoveryStrategy pStrategy) {
       mStrategy = pStrategy;
    }
    /**
     * Creates a socket for performing the discovery.
     * @return The socket or null in case of failure
     */
    public DatagramSocket getSocket() {
        DatagramSocket result;
        try {
            result = mStrategy.createSocket();
            // Address reuse lets a new discovery socket bind while a previous one on the same port
            // is still closing; a failure here is caught like a creation failure and the method
            // returns null.
            result.setReuseAddress(true);
        } catch (IOException e) {
            result = null;
            Log.e(TAG, "Failed to create socket");
        }
        return result;
    }

    /**
     * Releases the resources associated to the socket.
     * @param pSocket The socket to release
     */
    public void releaseSocket(DatagramSocket pSocket) {
        mStrategy.releaseSocket(pSocket);
    }

    /**
     * This method sends the discovery packets associated to the discovery strategy.
     * @param pSocket The socket to be used
     * @return true for success, and false for failure.
     */
    public boolean sendQueryPackets(DatagramSocket pSocket) {
        // Stays false when the socket is null or a send fails, so callers treat a partial send as
        // failure even if some packets already went out.
        boolean result = false;
        if (pSocket == null) {
            Log.e(TAG, "Received null socket");
        } else {
            DatagramPacket[] packets;
            try {
                packets = mStrategy.createQueryPackets();
            } catch (UnknownHostException e) {
                Log.e(TAG, "Failed to create query packets");
                // Without query packets there is nothing to send, so the method returns early
                // instead of reaching the send loop.
                return false;
            }
            try {
                for (DatagramPacket packet : packets) {
                    pSocket.send(packet);
                }
                // Set only after every packet has been sent; the first IOException aborts the rest
                // of the loop.
                result = true;
            } catch (IOException e) {
                Log.e(TAG, "Failed to send query packets");
            }
        }
        return result;
    }

    /**
     * This method receives a {@link java.net.DatagramPacket} as argument and parses it as a
     * response associated to the current discovery packets.
     * @param pPacket The packet to parse
     * @return The {@link com.hp.eprint.local.data.printer.LocalPrinter} built from the packet
     * and null for failure
     */
    public LocalPrinter processQueryResponse(DatagramPacket pPacket){
        return mStrategy.parseResponse(pPacket);
    }

    /**
     * Gets a new {@link java.net.DatagramPacket}
     * @return The {@link java.net.DatagramPacket}
     */
    public DatagramPacket getPacket() {
        // Each call allocates a fresh buffer, so packets from separate calls never share storage.
        byte[] buffer = new byte[BUFFER_LENGTH];
        DatagramPacket in = new DatagramPacket(buffer, BUFFER_LENGTH);
        return in;
    }
    /**
     * Resets the length of a packet back to {@link #BUFFER_LENGTH}
     * @param pPacket The packet to reset
     */
    public void resetPacket(DatagramPacket pPacket) {
        if (null != pPacket) {
            // DatagramSocket.receive shrinks a packet's length to the size of the last datagram;
            // without this reset a reused packet would truncate later, longer replies.
            pPacket.setLength(BUFFER_LENGTH);
        }
    }

}
