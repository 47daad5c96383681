/*
 * Keeps the send schedule and expiry clock of one repeated mDNS query; subclasses supply only the
 * questions. send builds and multicasts the message, then moves the next due time that
 * getTimeToProcess reports. The expiry clock starts at the first send.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.MDNSNetworkHelper;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * A query the DNS sender repeats to the mDNS group (MDNSNetworkHelper.getQueryDestination) until it is answered (and removed), it
 * expires, or it is suspended. The first send is due at once, then the interval doubles from one
 * second up to a minute (RFC 6762, 5.2). A timeout of 0 never expires.
 */
public abstract class DNSRequest {
	private static final long kFIRST_INTERVAL = 1000;
	private static final long kMAX_INTERVAL = 60000;

	private final String fId;
	private final String fServiceName;
	private final long fTimeout;
	/**
	 * Stays -1 until the first send, so a request that was never sent does not expire.
	 */
	private long fStartTime = -1;
	private long fNextSendTime = 0;
	private long fInterval = kFIRST_INTERVAL;
	/**
	 * volatile, so a change made on one thread is seen by other threads without locking.
	 */
	private volatile boolean fSuspended = false;

	protected DNSRequest(String anId, String aServiceName, long aTimeout) {
		this.fId = anId;
		this.fServiceName = aServiceName;
		this.fTimeout = aTimeout;
	}

	public String getId() {
		return fId;
	}

	/** The name the request resolves, or null for a browse. */
	public String getServiceName() {
		return fServiceName;
	}

	public boolean isSuspended() {
		return fSuspended;
	}

	public void setSuspended(boolean aSuspended) {
		this.fSuspended = aSuspended;
	}

	public boolean isExpired(long aCurrentTime) {
		// Example: with a timeout of 30000 and a first send at 1000 ms, the request is expired
		// from 31000 on.
		return fTimeout > 0 && fStartTime >= 0 && aCurrentTime - fStartTime >= fTimeout;
	}

	/** When the request is next due to be sent. */
	public long getTimeToProcess() {
		return fNextSendTime;
	}

	public void send(IDatagramChannel aChannel, long aCurrentTime) {
		if (fStartTime < 0) {
			fStartTime = aCurrentTime;
		}
		DNSMessage theMessage = new DNSMessage(0, true, 0);
		addQuestions(theMessage);
		byte[] theData = theMessage.getData();
		try {
			aChannel.send(new DatagramPacket(theData, theData.length, MDNSNetworkHelper.getQueryDestination()));
		} catch (IOException anError) {
			// sent again at the next interval
		}
		// The schedule moves on whether or not the send worked, counted from the time passed in,
		// so a late call shifts every later send. Trace from a first send at t: the next sends
		// fall at t+1 s, t+3 s, t+7 s, t+15 s, t+31 s and t+63 s, then one a minute, because 64 s
		// is capped at 60 s.
		fNextSendTime = aCurrentTime + fInterval;
		fInterval = Math.min(fInterval * 2, kMAX_INTERVAL);
	}

	protected abstract void addQuestions(DNSMessage aMessage);
}
