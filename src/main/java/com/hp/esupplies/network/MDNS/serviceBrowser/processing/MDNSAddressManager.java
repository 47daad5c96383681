/*
 * Resolves mDNS host names to IPv4 and IPv6 addresses and reports the results to one listener per
 * host. sheduleResolveAddress stores the listener and schedules a resolve request through the
 * shared DNSSender. processAnswers caches addresses from A and AAAA records and tells the sender
 * which requests are complete. It then calls and removes the listener of every host that gained an
 * address in that batch. processRequestExpiration instead removes the listener and reports a
 * timeout, so a registration gets at most one callback.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSAddressResolveListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSHostAddressResolveRequest;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MDNSAddressManager {
  /**
   * Keyed by record name and never cleared here, so addresses outlive a batch and a newer record
   * for the same host overwrites the older one.
   */
  private final Map<String, InetAddress> fIPV4Addresses = new HashMap<String, InetAddress>();
  private final Map<String, InetAddress> fIPV6Addresses = new HashMap<String, InetAddress>();
  /**
   * Hosts that received an address during the current processAnswers call; emptied at its end.
   */
  private final Set<String> fHosts = new HashSet<String>();
  /**
   * Only one listener per host: registering the same host again replaces the earlier listener.
   */
  private final ConcurrentMap<String, IMDNSAddressResolveListener> fListeners =
    new ConcurrentHashMap<String, IMDNSAddressResolveListener>();
  private final DNSSender fSender;

  public MDNSAddressManager(final DNSSender aSender) {
    this.fSender = aSender;
  }

  public void sheduleResolveAddress(final String aHostName, final IMDNSAddressResolveListener aListener, final long aTimeout) {
    // A null host or listener registers nothing and sends no request.
    if ((aHostName != null) && (aListener != null)) {
      this.fListeners.put(aHostName, aListener);
      this.fSender.scheduleRequest(new MDNSHostAddressResolveRequest(aHostName, aTimeout));
    }
  }

  public final void processAnswers(final Collection<? extends DNSRecord> anAnswers) {
    final Set<String> theCompleteRequests = new HashSet<String>();
    for (final DNSRecord theRecord : anAnswers) {
      if (theRecord != null) {
        final MDNSRecordType theType = theRecord.getRecordType();
        // Only A (IPv4) and AAAA (IPv6) records are used; any other type yields null and the
        // record is skipped.
        final Map<String, InetAddress> theAddressMap = theType == MDNSRecordType.TYPE_A ? this.fIPV4Addresses : theType == MDNSRecordType.TYPE_AAAA ? this.fIPV6Addresses : null;
        if (theAddressMap != null) {
          final DNSRecord.IRecordData theData = theRecord.getData();
          final String theHostName = theRecord.getName();
          if ((theData != null) && (theHostName != null)) {
            try {
              // getByAddress accepts only 4- or 16-byte arrays; other lengths throw, and the
              // record is dropped without completing its request.
              final InetAddress theAddress = InetAddress.getByAddress((byte[])theData.getData());
              theAddressMap.put(theHostName, theAddress);
              // A set, so several records for one host complete its request only once, in a single
              // sender call.
              theCompleteRequests.add(MDNSHostAddressResolveRequest.getRequestId(theHostName));
              this.fHosts.add(theHostName);
            }
            catch (final UnknownHostException e) {
            }
          }
        }
      }
    }

    if (!theCompleteRequests.isEmpty()) {
      this.fSender.completeMultipleRequests(theCompleteRequests);
    }

    // Removing the listener before calling it ensures a later batch or expiration cannot notify
    // the same registration again.
    for (final String theHost : this.fHosts) {
      final IMDNSAddressResolveListener theListener = this.fListeners.remove(theHost);
      if (theListener != null) {
        InetAddress theFirstAddress;
        InetAddress theSecondAddress = null;

        // IPv4 comes first when both families are cached. For example, a host with both gives [v4,
        // v6], and one with only IPv6 gives [v6]. A cached address from an earlier batch is
        // included too.
        theFirstAddress = this.fIPV4Addresses.get(theHost);
        if (theFirstAddress == null) {
          theFirstAddress = this.fIPV6Addresses.get(theHost);
        }
        else {
          theSecondAddress = this.fIPV6Addresses.get(theHost);
        }

        InetAddress[] theAddresses = (InetAddress[])null;

        if (theFirstAddress != null) {
          if (theSecondAddress != null) {
            theAddresses = new InetAddress[] {
                                 theFirstAddress, theSecondAddress
                             };
          }
          else {
            theAddresses = new InetAddress[] {
                                 theFirstAddress
                             };
          }
        }

        theListener.MDNSHostAddressDidResolve(theHost, theAddresses);
      }
    }

    // The next batch notifies only hosts it resolved itself.
    this.fHosts.clear();
  }

  public final void processRequestExpiration(final DNSRequest aRequest) {
    // The request's service name is used as the host key; if processAnswers already removed the
    // listener, no timeout is reported.
    final String theHost = aRequest.getServiceName();
    if (theHost != null) {
      final IMDNSAddressResolveListener theListener = this.fListeners.remove(theHost);
      if (theListener != null) {
        theListener.MDNSHostAddressDidResolveTimeoutDidExpire(theHost);
      }
    }
  }
}
