package com.hp.esupplies.network.MDNS.serviceBrowser;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.DNSReceiver;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.DNSSender;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.MDNSAddressManager;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.MDNSServicesManager;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;

import java.util.Collection;

public class MDNSManager {

    private DNSSender fSender = null; // Thread safe object

    private Thread fSenderThread = null; // Thread safe object

    private DNSReceiver fReceiver = null; // Thread safe object

    private Thread fReceiverThread = null; // Thread safe object

    private MDNSServicesManager fServicesManager = null; // Thread safe object

    private MDNSAddressManager fAddressManager = null; // Thread safe object

    private final DNSReceiver.EventListener fDNSReceiverListener = new DNSReceiver.EventListener() {

        public void DNSReceiverDidStart(DNSReceiver aReceiver) {
            // Runs on the receiver thread once the channel is open, so the sender never sends
            // before the channel is ready.
            fSenderThread.start();
        }

        public void DNSReceiverDidStop(DNSReceiver aReceiver) {
            // Called from the receiver's finally block, so the sender thread is stopped whenever
            // the receiver exits, for any reason.
            try {
                if (fSenderThread != null) {
                    fSenderThread.interrupt();
                    // Waits at most 5000 ms; if the sender does not finish in time, stop reporting
                    // goes on anyway.
                    fSenderThread.join(5000);
                }
            } catch (InterruptedException e) {
                // Exception is ignored
            }

            // The status listener may receive MDNSManagerDidStop twice, once from here and once
            // from DNSSenderDidStop.
            if (fStatusListener != null) {
                fStatusListener.MDNSManagerDidStop(MDNSManager.this);
            }
        }

        public void DNSReceiverDidObtainData(DNSReceiver aReceiver,
                Collection<? extends DNSRecord> anAnswers) {
            // A receive timeout or a loopback packet arrives here as null answers; only real
            // answers are passed on.
            if (anAnswers != null && !anAnswers.isEmpty()) {
                fServicesManager.processAnswers(anAnswers);

                fAddressManager.processAnswers(anAnswers);
            }

            // Runs after every receive, including timeouts, so existing services are rechecked at
            // least once per channel read timeout.
            fServicesManager.updateExistingServices();
        }

    };

    private final DNSSender.EventListener fDNSSenderListener = new DNSSender.EventListener() {

        public void DNSSenderDidStart(DNSSender aSender) {
            if (fStatusListener != null) {
                fStatusListener.MDNSManagerDidStart(MDNSManager.this);
            }
        }

        public void DNSSenderDidStop(DNSSender aSender) {
            if (fStatusListener != null) {
                fStatusListener.MDNSManagerDidStop(MDNSManager.this);
            }
        }

        // Both managers get every expired request, and each must ignore requests it does not own.
        public void scheduledRequestDidExpire(DNSRequest aRequest) {
            fServicesManager.processRequestExpiration(aRequest);

            fAddressManager.processRequestExpiration(aRequest);
        }

    };

    private final IStatusListener fStatusListener;

    private final IDatagramChannel fChannel;


    /**
     * MDNSManager constructor.
     * 
     * @param aChannel The specified parameter MUST be configured and setup to work appropriately. This
     *        method does not make decisions how the channel should be configured. This is decision of
     *        the MDNSManager user.<br>
     *        Multicast packets are sent to and received from address "224.0.0.251" /port "5353". So
     *        appropriate multicast settings must be add to the datagram's socket.<br>
     *        The timeout for socket read/receive operations should depend on average report
     *        processing time.
     * 
     * @param aListener This listener is invoked when MDNSManager progresses to the specific state
     */
    public MDNSManager(IDatagramChannel aChannel, IStatusListener aListener) {
        fChannel = aChannel;
        fStatusListener = aListener;
    }

    /**
     * MDNSManager start method. This method must be invoked from MDNSManager handler thread.
     */
    public void run() {
        // A second call while running has no effect; after stop() the fields are null again and a
        // new set of objects is built.
        if (fReceiverThread == null) {
            // MDNS objects can be used from multithreaded environment
            // (service browsing and processing is implemented in this case in the separate
            // threads).
            // Nevertheless, the functional state of these objects doesn't changes until Runnable
            // object is started in its own thread.
            // So, current settings of the MDNS objects is published into the MDNS objects
            // implementation and visible for all other threads.

            fReceiver = new DNSReceiver(fChannel, fDNSReceiverListener);

            fSender = new DNSSender(fChannel, fDNSSenderListener);

            fServicesManager = new MDNSServicesManager(fSender);

            fAddressManager = new MDNSAddressManager(fSender);

            // The sender thread is only created here; DNSReceiverDidStart starts it after the
            // channel opens.
            fReceiverThread = new Thread(fReceiver);

            fSenderThread = new Thread(fSender);

            fReceiverThread.start();
        }
    }

    /**
     * This MDNSManager stop method. This method must be invoked from MDNSManager handler thread
     */
    public void stop() {
        // Does nothing unless run() was called and stop() has not run since.
        if (fReceiverThread != null) {
            // Force socket to close (socket read/receive operations will be unblocked immediately)
            fChannel.close();

            try {
                if (fReceiverThread != null) {
                    fReceiverThread.interrupt();
                    fReceiverThread.join(5000);
                }

                // fSenderThread is interrupted by fDNSReceiverListener#DNSReceiverDidStop when
                // the receiver thread finishes
            } catch (InterruptedException e) {
                // Exception is ignored
            }

            // See description for storing the current state of object to be visible
            // from all threads.
            // Reset all threads and objects here is more clear way then write code like this "if
            // (fReceiverThread.isAlive())".
            fSenderThread = null;
            // These fields are cleared even if join timed out, so calls such as
            // startServiceBrowser after stop() throw NullPointerException until run() is called
            // again.
            fReceiverThread = null;
            fServicesManager = null;
            fAddressManager = null;
            fSender = null;
            fReceiver = null;
        }
    }

    /**
     * Set service browse listener.
     * 
     * @param aListener
     */
    public void setServiceBrowseListener(IMDNSServiceBrowseListener aListener) {
        // Listener set and get operations must be made from this thread only
        fServicesManager.setServiceBrowseListener(aListener);
    }

    /**
     * Start network services browser and network services discovery.
     */
    public void startServiceBrowser() {
        // "Services" must match the id of the browse request held by the sender; an unknown id is
        // ignored.
        fSender.resumeRequest("Services");
    }

    /**
     * Stop network services browser and network services discovery.
     */
    public void stopServiceBrowser() {
        fSender.suspendRequest("Services");
    }

    /**
     * Start watching specified services. Passed services lose timeout is specified also.
     * 
     * @param aServiceNames
     * @param aListener
     * @param aServiceLoseTimeout
     */
    public void scheduleUpdateServices(String[] aServiceNames, IMDNSServiceUpdateListener aListener,
            long aServiceLoseTimeout) {
        fServicesManager.scheduleUpdateServices(aServiceNames, aListener, aServiceLoseTimeout);
    }

    /**
     * Remove specified service update listener from specified service.
     * 
     * @param aServiceName
     * @param aListener
     */
    public void removeUpdateListener(String aServiceName, IMDNSServiceUpdateListener aListener) {
        fServicesManager.removeUpdateListener(aServiceName, aListener);
    }

    /**
     * Resolve host addresses. Resolved host addresses lose timeout is specified also.
     * 
     * @param aHostName
     * @param aListener
     * @param aAddressLoseTimeout
     */
    public void sheduleResolveAddress(String aHostName, IMDNSAddressResolveListener aListener,
            long aAddressLoseTimeout) {
        // Throws NullPointerException if called before run() or after stop().
        fAddressManager.sheduleResolveAddress(aHostName, aListener, aAddressLoseTimeout);
    }


    public static interface IStatusListener {

        public void MDNSManagerDidStart(MDNSManager aManager);

        public void MDNSManagerDidStop(MDNSManager aManager);

    }

}
