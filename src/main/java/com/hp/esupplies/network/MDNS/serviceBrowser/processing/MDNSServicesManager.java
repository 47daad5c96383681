package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceBrowseListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceUpdateListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSBrowseServicesRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSSRVRecordResolveRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSTXTRecordResolveRequest;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;
import com.hp.esupplies.tools.PlatformHelper;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps track of the discovered, pending and resolved MDNS services
 *
 */
public class MDNSServicesManager
{

    // Constants
    // -------------------------------------------

    /** The update timeout for the resolved services */
    private static final long kEXPIRATION_UPDATE_TIMEOUT = 15000;

    /** The request resolve timeout for the resolve request */
    private static final long kRESOLVE_TIMEOUT = 10000;

    // Fields
    // -------------------------------------------

    /** Map used to store resolved services */
    private final Map<String, MDNSService> fResolvedServices = new HashMap<String, MDNSService>();

    /** Map used to store pending services */
    private final Map<String, MDNSService> fPendingServices = new HashMap<String, MDNSService>();

    /** Map used to store the services, which were discovered, but not resolved yet */
    private final Map<String, MDNSService> fCurrentPacketServices = new HashMap<String, MDNSService>();

    /** Reference to the services listener */
    private final AtomicReference<IMDNSServiceBrowseListener> fBrowseListener = new AtomicReference<IMDNSServiceBrowseListener>();

    /** Map of the service update listeners */
    private final ConcurrentMap<String, IMDNSServiceUpdateListener> fUpdateListeners = new ConcurrentHashMap<String, IMDNSServiceUpdateListener>();

    /** The update timeout */
    private long fUpdateTimeout = 0;

    /** Set of the updating services */
    private final Set<String> fUpdatingServices = new HashSet<String>();

    /** Sender used to schedule the requests */
    private final DNSSender fSender;

    // Constructors
    // -------------------------------------------

    /**
     * Creates new instance of the MDNSServicesManager
     * 
     * @param aSender
     *            The sender instance
     */
    public MDNSServicesManager(final DNSSender aSender)
    {
        super();
        fSender = aSender;
        final MDNSBrowseServicesRequest theBrowseRequest = new MDNSBrowseServicesRequest();
        // The browse request is handed to the sender at construction already suspended, so the
        // sender holds it from the start without this class issuing it here.
        theBrowseRequest.setSuspended(true);
        fSender.scheduleRequest(theBrowseRequest);
    }

    // Methods
    // -------------------------------------------

    /**
     * Sets the service browse listener
     * 
     * @param aListener
     *            The listener instance
     */
    public void setServiceBrowseListener(final IMDNSServiceBrowseListener aListener)
    {
        // The atomic reference lets readers take one consistent snapshot. A null value disables
        // browse notifications.
        fBrowseListener.set(aListener);
    }

    /**
     * Schedules the update of the given services
     * 
     * @param aServiceNames
     *            The service names
     * @param aListener
     *            The listener instance
     * @param aTimeout
     *            The request timeout
     */
    public void scheduleUpdateServices(final String[] aServiceNames, final IMDNSServiceUpdateListener aListener, final long aTimeout)
    {
        // A null listener, a null array or an empty array does nothing, and no requests are sent.
        if ((aListener == null) || (aServiceNames == null) || (aServiceNames.length == 0))
        {
            return;
        }

        final Map<String, IMDNSServiceUpdateListener> theListeners = new HashMap<String, IMDNSServiceUpdateListener>();
        final List<DNSRequest> theRequests = new LinkedList<DNSRequest>();

        for (final String theService : aServiceNames)
        {
            theListeners.put(theService, aListener);
            theRequests.add(new MDNSSRVRecordResolveRequest(theService, aTimeout));
            theRequests.add(new MDNSTXTRecordResolveRequest(theService, aTimeout));
        }

        // The listeners are registered after the requests are scheduled. A name repeated in the
        // array, or a name already registered, ends up mapped to this listener.
        fSender.scheduleMultipleRequests(theRequests);
        fUpdateListeners.putAll(theListeners);
    }

    /**
     * Removes the listener object for the service name
     * 
     * @param aServiceName
     *            The service name
     * @param aListener
     *            The listener which should be removed
     */
    public void removeUpdateListener(final String aServiceName, final IMDNSServiceUpdateListener aListener)
    {
        if (aServiceName != null)
        {
            if (aListener != null)
            {
                // The two-argument remove deletes the entry only if it still maps to this
                // listener, so a newer registration for the name is kept.
                fUpdateListeners.remove(aServiceName, aListener);
            }
            else
            {
                fUpdateListeners.remove(aServiceName);
            }
        }
    }

    /**
     * Processes the collection of the DNS answers
     * 
     * @param anAnswers
     *            The answers collection
     */
    public final void processAnswers(final Collection<? extends DNSRecord> anAnswers)
    {
        // One timestamp serves the whole packet, so creation and expiration checks for all of its
        // records use the same instant.
        final long theCurrentTime = PlatformHelper.currentTime();

        // Mark the complete requests
        completeRequests(anAnswers);

        MDNSRecordType theType;
        // The listener is read once, so the same instance receives both the start and the finish
        // callbacks even if it is replaced meanwhile.
        final IMDNSServiceBrowseListener theListener = fBrowseListener.get();

        // Notify we have started answer processing
        if (theListener != null)
        {
            theListener.MDNSAnswerDidStart();
        }

        // Process the answer records
        for (final DNSRecord theAnswer : anAnswers)
        {
            if (theAnswer != null)
            {
                // A failing record is skipped rather than aborting the loop. The String cast of
                // PTR data in processPTRRecord can throw here, and the other records are still
                // processed.
                try
                {
                    theType = theAnswer.getRecordType();

                    switch (theType)
                    {
                        case TYPE_PTR:
                            processPTRRecord(theAnswer, theCurrentTime);
                            break;

                        case TYPE_TXT:
                            processTXTRecord(theAnswer, theCurrentTime);
                            break;

                        case TYPE_SRV:
                            processSRVRecord(theAnswer, theCurrentTime);
                            break;

                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    // skip all unrecognized records
                }
            }
        }

        // Update the state of the pending services and cleanup the old ones

        // * Cleanup pending services which were not discovered for too long time
        cleanupPendingServices(theCurrentTime);

        // * Create new pending services from the packet services
        processCurrentPacketServices();

        // Notify we have finished answer processing
        if (theListener != null)
        {
            theListener.MDNSAnswerDidFinish();
        }
    }

    /**
     * Updates the existing services
     */
    public void updateExistingServices()
    {
        // Check the current time for the timeout
        final long theCurrentTime = PlatformHelper.currentTime();
        final IMDNSServiceBrowseListener theListener = fBrowseListener.get();

        // The first call only arms the timer. Work starts on a later call more than 15000 ms after
        // it.
        if (fUpdateTimeout == 0)
        {
            fUpdateTimeout = theCurrentTime;
        }
        else if (theCurrentTime - fUpdateTimeout > kEXPIRATION_UPDATE_TIMEOUT)
        {
            if (!fUpdatingServices.isEmpty())
            {
                Logger.trace("MDNS - checking expiration");

                // Check the services and remove the obsolete ones
                checkForExpiration(theListener);
            }
            else
            {
                Logger.trace("MDNS - updating services for expiration");
                updateResolvedServices(theCurrentTime);
            }

            // Update the timeout
            fUpdateTimeout = theCurrentTime;
        }
    }

    /**
     * Processes request expiration
     * 
     * @param aRequest
     *            The request object
     */
    public final void processRequestExpiration(final DNSRequest aRequest)
    {
        final String theServiceName = aRequest.getServiceName();

        if (theServiceName != null)
        {
            Logger.traceFormat("MDNS - Request expired: %s", aRequest.getId());

            // The listener is removed before it is called, so when both the SRV and the TXT
            // request for a name expire, only the first reports the timeout.
            final IMDNSServiceUpdateListener theListener = fUpdateListeners.remove(theServiceName);

            if (theListener != null)
            {
                theListener.MDNSServiceUpdateTimeoutDidExpire(theServiceName);
            }
        }
    }

    /**
     * Updates the resolved services for the expiration
     * 
     * @param aCurrentTime
     *            The current time
     */
    private void updateResolvedServices(final long aCurrentTime)
    {
        Logger.traceFormat("MDNS - updating services for expiration %d", fResolvedServices.size());

        // Check the services
        final long theTime = aCurrentTime;
        MDNSService theService;
        String theName;
        INetworkService.IServiceInfo theServiceInfo;
        final List<DNSRequest> theRequests = new LinkedList<DNSRequest>();

        for (final Map.Entry<String, MDNSService> theEntry : fResolvedServices.entrySet())
        {
            // Get the service and it's name
            theService = theEntry.getValue();
            theName = theEntry.getKey();

            // Get the information about the service
            theServiceInfo = theService.getServiceInfo();

            // Check the services expiration time
            if (theServiceInfo != null)
            {
                // A service counts as alive when its expiration is at or after the current time. A
                // service with no SRV info is always re-requested.
                if (theServiceInfo.getExpirationTime() >= theTime)
                {
                    // The service is alive
                    continue;
                }
            }

            // Create request to update the service
            theRequests.add(new MDNSSRVRecordResolveRequest(theName, kRESOLVE_TIMEOUT));

            // Mark the service as updating
            fUpdatingServices.add(theName);
        }

        if (!theRequests.isEmpty())
        {
            fSender.scheduleMultipleRequests(theRequests);
        }
    }

    /**
     * Checks the services for the expiration
     * 
     * @param aListener
     *            The listener object
     */
    private void checkForExpiration(final IMDNSServiceBrowseListener aListener)
    {
        if (!fUpdatingServices.isEmpty())
        {
            // fUpdateTimeout still holds the time of the cycle that issued the update requests,
            // because it is reassigned only after this method returns. A service survives only if
            // a reply pushed its expiration to that time or later.
            final long theTime = fUpdateTimeout;

            // Check the services
            MDNSService theService;
            final List<INetworkService> theExpiredServices = new LinkedList<INetworkService>();
            INetworkService.IServiceInfo theServiceInfo;

            for (final String theName : fUpdatingServices)
            {
                theService = fResolvedServices.get(theName);

                // Check if the service still exists or not
                if (theService == null)
                {
                    Logger.traceFormat("MDNS - no service for expiration %s", theName);
                    continue;
                }

                // Get the service info
                theServiceInfo = theService.getServiceInfo();

                // Check the services expiration time
                if (theServiceInfo != null)
                {
                    if (theServiceInfo.getExpirationTime() >= theTime)
                    {
                        // The service is alive
                        continue;
                    }
                }

                // Add the service to the expiring list
                theExpiredServices.add(theService);
                // The removal is from fResolvedServices, not from the set being iterated, so the
                // loop is unaffected.
                fResolvedServices.remove(theName);
                Logger.traceFormat("MDNS - service expiration: %s", theName);
            }

            // The set is cleared whether or not anything expired, so the next due cycle issues
            // fresh update requests.
            fUpdatingServices.clear();

            // Notify about the services expiration
            if (!theExpiredServices.isEmpty())
            {
                if (aListener != null)
                {
                    aListener.MDNSServicesDidLost(theExpiredServices);
                }
            }
        }
        else
        {
            // There are no services for checking
            Logger.trace("MDNS - no services to check expiration");
        }
    }

    /**
     * Moves the packet services to the resolved ones if all needed records were discovered for them,
     * otherwise to the pending ones with the resolve requests scheduled
     */
    private void processCurrentPacketServices()
    {
        MDNSService theService;
        String theName;
        // The resolve requests list
        final LinkedList<DNSRequest> theResolveRequests = new LinkedList<DNSRequest>();

        boolean theSRVResolvedFlag, theTXTResolvedFlag;

        for (final Map.Entry<String, MDNSService> theEntry : fCurrentPacketServices.entrySet())
        {
            // Get the service and it's name
            theService = theEntry.getValue();
            theName = theEntry.getKey();

            // SRV data is held as the service info and TXT data as the discovery info. Both must
            // be present to count as resolved.
            theSRVResolvedFlag = (theService.getServiceInfo() != null);
            theTXTResolvedFlag = (theService.getDiscoveryInfo() != null);

            if (theSRVResolvedFlag && theTXTResolvedFlag)
            {
                // Add the service to the resolved ones and notify the listener
                fResolvedServices.put(theName, theService);
                notifyServiceAdded(theService);
            }
            else
            {
                // Check if we must resolve the SRV or TXT record
                if (!theSRVResolvedFlag)
                {
                    // Only the missing record types are requested, each with the 10000 ms resolve
                    // timeout.
                    theResolveRequests.add(new MDNSSRVRecordResolveRequest(theName, kRESOLVE_TIMEOUT));
                }

                if (!theTXTResolvedFlag)
                {
                    theResolveRequests.add(new MDNSTXTRecordResolveRequest(theName, kRESOLVE_TIMEOUT));
                }

                // Add service to the pending one
                fPendingServices.put(theName, theService);
            }
        }

        // This map lives only within one processAnswers call. Anything left here would otherwise
        // be handled again with the next packet.
        fCurrentPacketServices.clear();

        if (!theResolveRequests.isEmpty())
        {
            // Schedule the requests
            fSender.scheduleMultipleRequests(theResolveRequests);
        }
    }

    /**
     * Completes requests for which records were received
     * 
     * @param aRecords
     *            The received records
     */
    private void completeRequests(final Collection<? extends DNSRecord> aRecords)
    {
        String theName;
        MDNSRecordType theType;

        // The set of the complete requests
        final Set<String> theCompleteRequests = new HashSet<String>();

        for (final DNSRecord theRecord : aRecords)
        {
            // Get the record name
            theName = theRecord != null ? theRecord.getName() : null;

            if (theName != null)
            {
                theType = theRecord.getRecordType();

                if (theType == MDNSRecordType.TYPE_SRV)
                {
                    // Ids come from the same static helpers the request classes use, so they match
                    // the ids of scheduled requests.
                    theCompleteRequests.add(MDNSSRVRecordResolveRequest.getRequestId(theName));
                }
                else if (theType == MDNSRecordType.TYPE_TXT)
                {
                    theCompleteRequests.add(MDNSTXTRecordResolveRequest.getRequestId(theName));
                }
            }
        }

        if (!theCompleteRequests.isEmpty())
        {
            fSender.completeMultipleRequests(theCompleteRequests);
        }
    }

    /**
     * Processes the received SRV record
     * 
     * @param aRecord
     *            The received SRV record
     * @param aCurrentTime
     *            The current time
     */
    private void processSRVRecord(final DNSRecord aRecord, final long aCurrentTime)
    {
        MDNSService theService;

        final String theServiceName = aRecord != null ? aRecord.getName() : null;

        if (isServiceNameCorrect(theServiceName))
        {
            // Try to find the service within the pending list
            theService = fPendingServices.get(theServiceName);

            if (theService != null)
            {
                // The service is already in the pending services list

                // Update the SRV record and check that all data are received to
                // resolve the service
                if (theService.updateSRVRecord(aRecord, aCurrentTime))
                {
                    if (theService.getDiscoveryInfo() != null)
                    {
                        // We have all data needed
                        fResolvedServices.put(theServiceName, theService);
                        // The service is put into the resolved map before it is removed from
                        // pending, so its name is always in one of the two maps.
                        fPendingServices.remove(theServiceName);

                        // Send context-free notification for the service
                        notifyServiceAdded(theService);

                        // Notify about the services update if needed
                        notifyServiceUpdated(theService);
                    }
                }
            }
            else
            {
                // Try the resolved services map
                theService = fResolvedServices.get(theServiceName);

                if (theService != null)
                {
                    // The service has already been resolved, update the SRV record
                    if (theService.updateSRVRecord(aRecord, aCurrentTime))
                    {
                        // Notify about the services update if needed
                        notifyServiceUpdated(theService);
                    }
                }
                else
                {
                    // Try the packet services map
                    theService = fCurrentPacketServices.get(theServiceName);

                    if (theService == null)
                    {
                        // The service is empty, create the new one
                        theService = new MDNSService(theServiceName, null, aCurrentTime);

                        // Add the service to the packet services map
                        fCurrentPacketServices.put(theServiceName, theService);
                    }

                    // Update the SRV record for the service
                    theService.updateSRVRecord(aRecord, aCurrentTime);
                }
            }
        }
    }

    /**
     * Processes the received TXT record
     * 
     * @param aRecord
     *            The received TXT record
     * @param aCurrentTime
     *            The current time
     */
    private void processTXTRecord(final DNSRecord aRecord, final long aCurrentTime)
    {
        MDNSService theService;

        final String theServiceName = aRecord != null ? aRecord.getName() : null;

        if (isServiceNameCorrect(theServiceName))
        {
            // Try to find the service within the pending list
            theService = fPendingServices.get(theServiceName);

            if (theService != null)
            {
                // The service is already in the pending services list
                if (theService.updateTXTRecord(aRecord, aCurrentTime))
                {
                    if (theService.getServiceInfo() != null)
                    {
                        // We have all data needed
                        fResolvedServices.put(theServiceName, theService);
                        fPendingServices.remove(theServiceName);

                        // Send context-free notification for the service
                        notifyServiceAdded(theService);

                        // Notify about the services update if needed
                        notifyServiceUpdated(theService);
                    }
                }
            }
            else
            {
                // Try the resolved services map
                theService = fResolvedServices.get(theServiceName);

                if (theService != null)
                {
                    // The service has already been resolved, update the TXT
                    // record
                    if (theService.updateTXTRecord(aRecord, aCurrentTime))
                    {
                        // Get the SRV record information of the service
                        final INetworkService.IServiceInfo theSRV = theService.getServiceInfo();

                        if (theSRV != null)
                        {
                            // An update is reported only while the service's SRV data has not
                            // expired.
                            if (theSRV.getExpirationTime() >= aCurrentTime)
                            {
                                // Notify about the services update if needed
                                notifyServiceUpdated(theService);
                            }
                        }
                    }

                    Logger.traceFormat("MDNS - TXT record updated for %s (2)", theServiceName);
                    theService.updateTXTRecord(aRecord, aCurrentTime);
                }
                else
                {
                    // Try the packet services map
                    theService = fCurrentPacketServices.get(theServiceName);

                    if (theService == null)
                    {
                        // The service is empty, create the new one
                        theService = new MDNSService(theServiceName, null, aCurrentTime);

                        // Add the service to the packet services map
                        fCurrentPacketServices.put(theServiceName, theService);
                    }

                    // Update the TXT record for the service
                    theService.updateTXTRecord(aRecord, aCurrentTime);
                }
            }
        }
    }

    /**
     * Checks if the received PTR record contains information about the services
     * 
     * @param aRecord
     *            The resource record
     * @param aCurrentTime
     *            The current time
     */
    private void processPTRRecord(final DNSRecord aRecord, final long aCurrentTime)
    {
        final DNSRecord.IRecordData theData = aRecord != null ? aRecord.getData() : null;
        // For a PTR record the data is the instance name. A non-String value throws here and the
        // record is skipped by the catch in processAnswers.
        final String theServiceName = (String) (theData != null ? theData.getData() : null);

        if (isServiceNameCorrect(theServiceName))
        {
            // The PTR owner name is the service type. It must match exactly and is stored as the
            // service's second constructor argument.
            final String theType = aRecord.getName();

            if (isServiceTypeCorrect(theType))
            {
                // Check if the service has been already discovered or not
                if (!fPendingServices.containsKey(theServiceName))
                {
                    if (!fResolvedServices.containsKey(theServiceName))
                    {
                        // Add the service to the packet services map
                        if (!fCurrentPacketServices.containsKey(theServiceName))
                        {
                            fCurrentPacketServices.put(theServiceName, new MDNSService(theServiceName,
                                                                                       aRecord.getName(),
                                                                                       aCurrentTime));
                        }
                    }
                }
            }
        }
    }

    /**
     * Cleanups old pending services
     * 
     * @param aCurrentTime
     *            The current time
     */
    private void cleanupPendingServices(final long aCurrentTime)
    {
        // 12 seconds
        final long theLiveTime = 12000;
        final Iterator<Map.Entry<String, MDNSService>> theIterator = fPendingServices.entrySet().iterator();

        Map.Entry<String, MDNSService> theEntry;

        while (theIterator.hasNext())
        {
            theEntry = theIterator.next();

            // A pending entry is dropped once more than 12000 ms have passed since its creation
            // time. For example, created at 1000, it is removed at 13001.
            if (aCurrentTime - theEntry.getValue().getCreationTime() > theLiveTime)
            {
                theIterator.remove();
            }
        }
    }

    /**
     * Notifies about the service add event
     * 
     * @param aService
     *            The service instance
     */
    private void notifyServiceAdded(final MDNSService aService)
    {
        final IMDNSServiceBrowseListener theListener = fBrowseListener.get();

        if (theListener != null)
        {
            theListener.MDNSServiceDidFound(aService);
        }
    }

    /**
     * Notifies about the service update event
     * 
     * @param aService
     *            The service instance
     */
    private void notifyServiceUpdated(final MDNSService aService)
    {
        final String theName = aService != null ? aService.getName() : null;

        if (theName != null)
        {
            // Removing while fetching makes each update listener fire at most once, whether by
            // update or by request timeout.
            final IMDNSServiceUpdateListener theListener = fUpdateListeners.remove(theName);

            if (theListener != null)
            {
                theListener.MDNSServiceDidUpdate(aService);
            }
        }
    }

    /**
     * Checks if the received service name is the correct one for the request
     * 
     * @param aServiceName
     *            The service name
     * @return <code>true</code> if the service name is correct
     */
    private boolean isServiceNameCorrect(final String aServiceName)
    {
        // Instance names are accepted by suffix, so any instance of the two service types passes.
        return (aServiceName != null)
                && (aServiceName.endsWith("_ipp._tcp.local.") || aServiceName
                        .endsWith("_pdl-datastream._tcp.local."));
    }

    /**
     * Checks if the received service type is the correct one for the request
     * 
     * @param aServiceType
     *            The service type
     * @return <code>true</code> if the service type is correct
     */
    private boolean isServiceTypeCorrect(final String aServiceType)
    {
        // Types must match exactly, including the trailing dot.
        return (aServiceType != null)
                && (aServiceType.equals("_ipp._tcp.local.") || aServiceType
                        .equals("_pdl-datastream._tcp.local."));
    }

}
