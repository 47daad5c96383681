/*
 * Immutable action-plus-payload message that DNSSender's public methods build on the caller's
 * thread and queue under its lock. The sender thread later drains the queue, switches on getAction
 * and casts getData to the type that action implies.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;

import java.util.Collection;

public final class DNSSenderCommand {

    private final Action fAction;

    /**
     * Holds a DNSRequest, a collection of DNSRequest, a String id or a collection of String ids,
     * depending on fAction; DNSSender.processCommand casts accordingly.
     */
    private final Object fData;


    public static enum Action {
        kSCHEDULE_REQUEST, kREMOVE_REQUEST,
        kSCHEDULE_MULTIPLE_REQUESTS, kREMOVE_MULTIPLE_REQUESTS,
        kSUSPEND_REQUEST, kRESUME_REQUEST,
    }


    /**
     * Each factory returns null for a null argument; DNSSender.addCommand skips null, so
     * suspending or resuming a null id queues nothing.
     */
    public static DNSSenderCommand scheduleRequestCommand(DNSRequest aRequest) {
        return (aRequest != null) ? new DNSSenderCommand(Action.kSCHEDULE_REQUEST, aRequest) : null;
    }

    public static DNSSenderCommand scheduleMultipleRequestsCommand(
            Collection<? extends DNSRequest> aRequests) {
        // An empty collection still yields a command; DNSSender.scheduleMultipleRequests rejects
        // empty input before calling.
        return (aRequests != null) ? new DNSSenderCommand(Action.kSCHEDULE_MULTIPLE_REQUESTS,
                aRequests) : null;
    }

    public static DNSSenderCommand removeRequestCommand(String aRequestId) {
        return (aRequestId != null) ? new DNSSenderCommand(Action.kREMOVE_REQUEST, aRequestId)
                : null;
    }

    public static DNSSenderCommand removeMultipleRequestsCommand(Collection<? extends String> aRequestIds) {
        return (aRequestIds != null) ? new DNSSenderCommand(Action.kREMOVE_MULTIPLE_REQUESTS, aRequestIds)
                : null;
    }

    public static DNSSenderCommand suspendRequestCommand(String aRequestId) {
        return (aRequestId != null) ? new DNSSenderCommand(Action.kSUSPEND_REQUEST, aRequestId)
                : null;
    }

    public static DNSSenderCommand resumeRequestCommand(String aRequestId) {
        return (aRequestId != null) ? new DNSSenderCommand(Action.kRESUME_REQUEST, aRequestId)
                : null;
    }


    public final Action getAction() {
        return fAction;
    }

    public final Object getData() {
        return fData;
    }


    /**
     * Private, so only the factories create instances and each action always gets the matching
     * payload type.
     */
    private DNSSenderCommand(Action anAction, Object aData) {
        // Null parameters are not checked (anAction != null && aData != null) for internal class
        // methods.
        fAction = anAction;
        fData = aData;
    }

}
