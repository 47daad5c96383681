package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Collection;

public class DNSReceiver implements Runnable {

    private final EventListener fListener;

    private final IDatagramChannel fChannel;


    /**
     * DNSReceiver constructor.
     * 
     * @param aChannel Datagram channel
     * @param aListener Must not be null; the listener user relies on it to gracefully
     *        finish DNSReceiver thread.
     * @throws IllegalArgumentException
     */
    public DNSReceiver(IDatagramChannel aChannel, EventListener aListener)
            throws IllegalArgumentException {
        // Both arguments are required; the listener is called unconditionally from run().
        if (aChannel == null || aListener == null) {
            throw new IllegalArgumentException();
        }

        fChannel = aChannel;
        fListener = aListener;
    }


    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            // Create datagram socket, setup socket and allocate required resources
            fChannel.open();

            fListener.DNSReceiverDidStart(this);
            Logger.trace("MDNS - DNSReceiver did start");

            // Buffer for a single received mDNS message
            byte[] theBuffer = new byte[8_972];
            // One packet and buffer are reused for every receive, so nothing may keep them after
            // DNSReceiverDidObtainData returns.
            DatagramPacket thePacket = new DatagramPacket(theBuffer, theBuffer.length);

            Logger.trace("MDNS - Listening for DNS packets");
            do {
                // Reset packet length value
                thePacket.setLength(theBuffer.length);

                Collection<? extends DNSRecord> theAnswers = null;
                // False means the channel read timeout expired; the loop then still calls the
                // listener with null.
                if (fChannel.receive(thePacket)) {
                    // Data was received during timeout
                    InetAddress theFromAddress = thePacket.getAddress();
                    // Loopback packets are dropped, which includes this host's own multicast
                    // queries.
                    if (theFromAddress != null && !theFromAddress.isLoopbackAddress()) {
                        DNSMessage theMessage = new DNSMessage(thePacket);
                        theAnswers = theMessage.getAllAnswers();
                    }
                } else {
                    // No data was received during timeout
                    Logger.trace("MDNS - Receive timeout");
                }

                // This loop only ends through an exception, for example when stop() closes the
                // channel.
                fListener.DNSReceiverDidObtainData(this, theAnswers);
            } while (true);
        } catch (Exception theException) {
            // Die on socket error.
            Logger.trace("MDNS - DNSReceiver is interrupted ", theException);
        } finally {
            // Closing here is safe to combine with stop(), which closes the channel first to
            // unblock receive.
            fChannel.close();

            fListener.DNSReceiverDidStop(this);
        }
    }


    public static interface EventListener {

        public void DNSReceiverDidStart(DNSReceiver aReceiver);

        public void DNSReceiverDidStop(DNSReceiver aReceiver);

        public void DNSReceiverDidObtainData(DNSReceiver aReceiver,
                Collection<? extends DNSRecord> anAnswers);

    }

}
