package com.hp.eprint.local.operation.discovery;

import com.hp.eprint.local.data.printer.LocalPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

/**
 * Interface to define how the discovery of printers works. Different implementations should provide
 * different discovery strategies.
 */
public interface DiscoveryStrategy {

    /**
     * Gets the socket that will be used to perform the discovery process.
     * @return A valid socket for performing the discovery process
     * @throws java.io.IOException An error occurred getting the socket
     */
    DatagramSocket createSocket() throws IOException;

    /**
     * Releases the socket used to perform the discovery process.
     * @param pSocket The socket to release
     */
    void releaseSocket(DatagramSocket pSocket);

    /**
     * Creates the packets required to send the discovery.
     * @return An array of packets for performing the discovery
     * @throws java.net.UnknownHostException Non-recoverable error creating the packet
     */
    DatagramPacket[] createQueryPackets() throws UnknownHostException;

    /**
     * Parses the response from the device.
     * @param pPacket The packet received in response to {@link #createQueryPackets()}
     * @return The {@link com.hp.eprint.local.data.printer.LocalPrinter} described by the packet
     */
    LocalPrinter parseResponse(DatagramPacket pPacket);

}
