package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;
import com.hp.esupplies.tools.PlatformHelper;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DNSSender implements Runnable {

    private final Object fLock = new Object();

    private final List<DNSSenderCommand> fCommands = new LinkedList<DNSSenderCommand>();

    private final List<DNSSenderCommand> fReceivedCommands = new LinkedList<DNSSenderCommand>();

    private final Map<String, DNSRequest> fRequests = new HashMap<String, DNSRequest>();

    private final Set<String> fRequestIds = new HashSet<String>();

    private final EventListener fListener;

    private final IDatagramChannel fChannel;

    /**
     * Timeout for "receive" operation of DNS command from commands list (fCommands)
     */
    private long fTimeout = Long.MAX_VALUE;


    /**
     * DNSSender constructor.
     * 
     * @param aChannel Datagram channel
     * @param aListener
     * @throws IllegalArgumentException
     */
    public DNSSender(IDatagramChannel aChannel, EventListener aListener)
            throws IllegalArgumentException {
        // A null listener is allowed; every callback is guarded.
        if (aChannel == null) {
            throw new IllegalArgumentException();
        }

        fChannel = aChannel;
        fListener = aListener;
    }


    /**
     * Register specified request. This request will be periodically sent (resent) to the network
     * until it is completed or expired. A request with an already registered id replaces the
     * previous one without errors (see {@link DNSRequest#isExpired(long)} for expiration).
     * 
     * @param aRequest
     */
    public void scheduleRequest(DNSRequest aRequest) {
        // Command is created in this thread (not in SenderThread) to remove the overhead for
        // SenderThread side.
        DNSSenderCommand theCommand = (aRequest != null) ? DNSSenderCommand
                .scheduleRequestCommand(aRequest) : null;
        // fRequestIds is updated at once under the lock, so completeRequest works before the
        // sender thread has processed the schedule command.
        if (theCommand != null) {
            // The time spent in the synchronized block is minimized
            // Thread will be notified if original commands list is empty only
            synchronized (fLock) {
                boolean theNotifyFlag = fCommands.isEmpty();

                fCommands.add(theCommand);
                fRequestIds.add(aRequest.getId());

                // Sender thread is notified immediately after schedule request.
                if (theNotifyFlag) {
                    // notify is only needed when the list was empty, because a non-empty list
                    // means the sender is not waiting or has already been woken.
                    fLock.notify();
                }
            }
        }
    }

    /**
     * Register specified request set. The requests are processed as if they were passed to
     * {@link #scheduleRequest(DNSRequest)} one by one.
     * 
     * @param aRequests
     */
    public void scheduleMultipleRequests(Collection<? extends DNSRequest> aRequests) {
        DNSSenderCommand theCommand = (aRequests != null && !aRequests.isEmpty()) ?
                DNSSenderCommand.scheduleMultipleRequestsCommand(aRequests) : null;
        if (theCommand != null) {
            synchronized (fLock) {
                boolean theNotifyFlag = fCommands.isEmpty();

                fCommands.add(theCommand);
                for (DNSRequest theRequest : aRequests) {
                    fRequestIds.add(theRequest.getId());
                }

                // Sender thread is notified immediately after schedule request.
                if (theNotifyFlag) {
                    fLock.notify();
                }
            }
        }
    }

    /**
     * Instructs DNSSender to complete and remove the added early request.
     * 
     * @param aRequestId
     * @see #scheduleRequest(DNSRequest)
     */
    public void completeRequest(String aRequestId) {
        if (aRequestId != null) {
            synchronized (fLock) {
                // Ids that were never scheduled, or are already completed or expired, produce no
                // command.
                if (fRequestIds.contains(aRequestId)) {
                    DNSSenderCommand theCommand = DNSSenderCommand.removeRequestCommand(aRequestId);
                    if (theCommand != null) {
                        boolean theNotifyFlag = fCommands.isEmpty();

                        fCommands.add(theCommand);
                        fRequestIds.remove(aRequestId);

                        // Sender thread is notified immediately after remove request
                        if (theNotifyFlag) {
                            fLock.notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * Instructs DNSSender to complete and remove specified requests.
     * 
     * @param aRequestIds
     */
    public void completeMultipleRequests(Collection<? extends String> aRequestIds) {
        if (aRequestIds != null && !aRequestIds.isEmpty()) {
            synchronized (fLock) {
                // removeAll returns true if at least one id was known; the command still carries
                // all of them, and unknown ones are removed harmlessly.
                if (fRequestIds.removeAll(aRequestIds)) {
                    DNSSenderCommand theCommand = DNSSenderCommand
                            .removeMultipleRequestsCommand(aRequestIds);
                    if (theCommand != null) {
                        boolean theNotifyFlag = fCommands.isEmpty();

                        fCommands.add(theCommand);

                        // Sender thread is notified immediately after remove request
                        if (theNotifyFlag) {
                            fLock.notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * Suspend sending specified request. This method adds suspend command to the sender command
     * list. This is thread safe method. All sender commands will be processed deferred by
     * DNSSender. A suspended request will not be sent until it will be resumed. Duplicated
     * suspend commands have no effect on sender state.
     * @param aRequestId
     */
    public void suspendRequest(String aRequestId) {
        // Command is created in this thread (not in SenderThread) to remove the overhead for
        // SenderThread side.
        DNSSenderCommand theCommand = DNSSenderCommand.suspendRequestCommand(aRequestId);

        addCommand(theCommand);
    }

    /**
     * Resume sending specified request. This is thread safe method. All sender commands will be
     * processed deferred by DNSSender. All duplicated resume commands have no effect on sender
     * state.
     * @param aRequestId
     */
    public void resumeRequest(String aRequestId) {
        // Command is created in this thread (not in SenderThread) to remove the overhead for
        // SenderThread side.
        DNSSenderCommand theCommand = DNSSenderCommand.resumeRequestCommand(aRequestId);

        addCommand(theCommand);
    }


    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Runs on the sender thread; everything below only touches fRequests here, so that map
        // needs no lock.
        Logger.trace("MDNS - DNSSender is started");

        if (fListener != null) {
            fListener.DNSSenderDidStart(this);
        }

        try {
            do {
                List<DNSSenderCommand> theCommands = receiveCommands();
                if (theCommands != null && !theCommands.isEmpty()) {
                    for (DNSSenderCommand theCommand : theCommands) {
                        processCommand(theCommand);
                    }

                    theCommands.clear();
                }

                processRequests();
            } while (true);
        } catch (Exception theException) {
            // The only way out of this loop is an exception; an interrupt during the wait in
            // receiveCommands is rethrown as a runtime exception, so it also stops the loop.
            Logger.trace("MDNS - DNSSender is interrupted" + theException);
            if (fListener != null) {
                fListener.DNSSenderDidStop(this);
            }
        }
    }

    private void handleRequestExpired(DNSRequest aRequest) {
        String theRequestId = (aRequest != null) ? aRequest.getId() : null;
        if (theRequestId != null) {
            boolean theRequestRemovedFlag;
            // fRequestIds is shared with callers' threads, so it is protected by the lock; the
            // listener is called outside the lock.
            synchronized (fLock) { // request ids are stored also here
                theRequestRemovedFlag = fRequestIds.remove(theRequestId);
            }

            // A request completed by the caller, whose id is already gone, gets no expiration
            // callback.
            if (theRequestRemovedFlag && fListener != null) {
                fListener.scheduledRequestDidExpire(aRequest);
            }
        }
    }

    /**
     * Commands are applied in the order they were queued, so a remove queued after a schedule for
     * the same id wins.
     */
    private void processCommand(DNSSenderCommand aCommand) {
        switch (aCommand.getAction()) {
            case kSCHEDULE_REQUEST:
                DNSRequest theRequestToAdd = (DNSRequest) aCommand.getData();
                fRequests.put(theRequestToAdd.getId(), theRequestToAdd);
                break;

            case kREMOVE_REQUEST:
                fRequests.remove((String) aCommand.getData());
                break;


            case kSCHEDULE_MULTIPLE_REQUESTS:
                // This unchecked cast depends on the command factory pairing each Action with the
                // matching data type.
                Collection<? extends DNSRequest> theRequestsList = (Collection<? extends DNSRequest>) aCommand
                        .getData();
                for (DNSRequest theRequest : theRequestsList) {
                    fRequests.put(theRequest.getId(), theRequest);
                }

                break;

            case kREMOVE_MULTIPLE_REQUESTS:
            {
                Collection<? extends String> theIdsList = (Collection<? extends String>) aCommand
                        .getData();
                for (String theId : theIdsList) {
                    fRequests.remove(theId);
                }

                break;
            }

            // Suspending or resuming an unknown id is ignored; it does not wait for a later
            // schedule.
            case kSUSPEND_REQUEST:
                DNSRequest theRequestToSuspend = fRequests.get((String) aCommand.getData());
                if (theRequestToSuspend != null) {
                    theRequestToSuspend.setSuspended(true);
                }
                break;

            case kRESUME_REQUEST:
                DNSRequest theRequestToResume = fRequests.get((String) aCommand.getData());
                if (theRequestToResume != null) {
                    theRequestToResume.setSuspended(false);
                }
                break;
        }
    }

    private void processRequests() throws IOException {
        // Select max possible timeout
        fTimeout = Long.MAX_VALUE;

        long theCurrentTime = PlatformHelper.currentTime();

        // The iterator is used so that expired requests can be removed while iterating
        Collection<DNSRequest> theRequests = fRequests.values();
        Iterator<DNSRequest> theIterator = theRequests.iterator();
        while (theIterator.hasNext()) {
            DNSRequest theRequest = theIterator.next();
            // Suspended requests never expire and never shorten the timeout.
            if (!theRequest.isSuspended()) { // Suspended requests are ignored
                if (theRequest.isExpired(theCurrentTime)) {
                    // Remove expired request from the requests collection
                    handleRequestExpired(theRequest);
                    // Removed through the iterator, because removing from fRequests directly would
                    // throw ConcurrentModificationException.
                    theIterator.remove();
                } else {
                    // Get request time to process
                    long theTime = theRequest.getTimeToProcess();

                    // Is the request due for sending?
                    if (theTime <= theCurrentTime) {
                        theRequest.send(fChannel, theCurrentTime);

                        // The request sets its next due time after sending.
                        theTime = theRequest.getTimeToProcess();
                    }

                    // Keep the smallest positive time until the next request is due; it
                    // determines how long to wait for new commands
                    Long theTimeout = theTime - theCurrentTime;
                    if (theTimeout > 0 && theTimeout < fTimeout) {
                        fTimeout = theTimeout.longValue();
                    }
                }
            }
        }
    }

    /**
     * The returned list is reused by the next call, so the caller must finish with it first, which
     * run() does.
     */
    private List<DNSSenderCommand> receiveCommands() {
        fReceivedCommands.clear();

        synchronized (fLock) {
            // Wait for a command or until the next request is due
            if (fCommands.isEmpty()) {
                try {
                    // A spurious wakeup just ends the wait early; the loop then recomputes the
                    // timeout. An interrupt stops the sender.
                    fLock.wait(fTimeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }

            fReceivedCommands.addAll(fCommands);
            List<DNSSenderCommand> theResult = fReceivedCommands;

            fCommands.clear();

            return theResult;
        }
    }

    private void addCommand(DNSSenderCommand aCommand) {
        if (aCommand != null) {
            synchronized (fLock) {
                boolean theNotifyFlag = fCommands.isEmpty();

                fCommands.add(aCommand);

                // Sender thread is notified immediately after add request
                if (theNotifyFlag) {
                    fLock.notify();
                }
            }
        }
    }

    public static interface EventListener {

        public void DNSSenderDidStart(DNSSender aSender);

        public void DNSSenderDidStop(DNSSender aSender);

        public void scheduledRequestDidExpire(DNSRequest aRequest);

    }

}
