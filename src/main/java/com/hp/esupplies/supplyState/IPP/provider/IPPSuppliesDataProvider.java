/*
 * Fetches a printer's supply levels over IPP, sent as HTTP POST. The constructor normalizes the
 * host and queue names, and `loadSuppliesData()` tries each address in turn until one request
 * completes without an exception. Each attempt encodes a supplies request, posts it, decodes the
 * IPP response and turns the printer group's marker attributes into a `SuppliesState`. The
 * outcome, or a bare exception when no state was produced, is reported through
 * `notyfyLoadingCompleted`. One lazily built HTTP client is reused across attempts and calls.
 */
package com.hp.esupplies.supplyState.IPP.provider;

import android.net.Uri;

import com.hp.esupplies.supplyState.IPP.IPPAttributeGroup;
import com.hp.esupplies.supplyState.IPP.IPPDecoder;
import com.hp.esupplies.supplyState.IPP.IPPEncoder;
import com.hp.esupplies.supplyState.IPP.IPPRequest;
import com.hp.esupplies.supplyState.IPP.IPPResponse;
import com.hp.esupplies.supplyState.IPP.IPPValue;
import com.hp.esupplies.supplyState.SuppliesDataProvider;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyHelpers;
import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class IPPSuppliesDataProvider  extends SuppliesDataProvider {

	public final static String kPROTOCOL = "IPP";
	
	/**
	 * Whitelist of marker types; markers whose type is not listed here are dropped while parsing.
	 */
	private static final HashSet<String> kSUPPORTED_TYPES = new HashSet<String>();
	static {
		kSUPPORTED_TYPES.add("toner");
		kSUPPORTED_TYPES.add("ink");
		kSUPPORTED_TYPES.add("tonerCartridge");
		kSUPPORTED_TYPES.add("inkCartridge");
		kSUPPORTED_TYPES.add("inkRibbon");
	}

	private String fHostName = null;
	private String fQueueName = null;
	private int fIPPPort = -1;
	
	private HttpClient fHTTPClient = null;
	
	/**
	 * Throws `UnsupportedOperationException` when either the host name or the queue name is null.
	 */
	public IPPSuppliesDataProvider(final String aPrinterHostName,
			final String aPrinterQueueName, final InetAddress[] anAddresses) throws UnsupportedOperationException {
		
		super(anAddresses);

		String theHostName = aPrinterHostName;
		if (theHostName == null)
			throw new UnsupportedOperationException();
		
		// Strip the ".local." suffix from the host name
		theHostName = theHostName.replace(".local.", "");
		
		String theQueueName = aPrinterQueueName;
		if (theQueueName == null)
			throw new UnsupportedOperationException();
		// Percent-encodes the queue name but restores slashes, so "ipp/print queue" becomes
		// "ipp/print%20queue" and its path segments survive.
		theQueueName = Uri.encode(theQueueName).replace("%2F", "/");
		
		fHostName = theHostName;
		fQueueName = theQueueName;
		
		// 631, unless the "com.hp.esupplies.ipp.port" setting names another port
		fIPPPort = Integer.getInteger("com.hp.esupplies.ipp.port", 631);
	}

	
	@Override
	protected void loadSuppliesData() {

		SuppliesState theState = null;
		
		InetAddress[] theAddresses = getAddresses();
		// An address counts as done once its request finishes without throwing, even if parsing
		// gave null, so later addresses are then not tried.
		for (InetAddress theAddress : theAddresses) {
			try {
				theState = loadSuppliesData(theAddress);
			} catch (Exception e) {
				continue;
			}
			
			break;
		}
		
		Logger.trace("SuppliesData - Notifying IPP state loaded: " + theState);
		// The error is non-null exactly when no state was obtained, including when there are no
		// addresses.
		notyfyLoadingCompleted(theState, (theState != null) ? null : new Exception());
	}
	
	
	/**
	 * Network or decoding failures propagate so the caller can move on to the next address.
	 */
	private SuppliesState loadSuppliesData(final InetAddress anAddress) throws IOException, ClientProtocolException {
		
		SuppliesState theState = null;

		String theRequestURI = String.format("http://%s:%d/%s", anAddress.getHostAddress(), fIPPPort, fQueueName);
		Logger.trace("SuppliesData - loading IPP supplies for " + theRequestURI);

		byte[] theRequestData = getRequestData();
		
		HttpPost theHTTPRequest = new HttpPost(theRequestURI);
		theHTTPRequest.setHeader("Content-Type", "application/ipp");
		theHTTPRequest.setEntity(new ByteArrayEntity(theRequestData));
		
		HttpClient theClient = getHTTPClient();
		
		HttpResponse theResponse = theClient.execute(theHTTPRequest);
		HttpEntity theResponseEntity = theResponse.getEntity();
		
		Logger.trace("SuppliesData - processing IPP response");
		
		InputStream theResponseStream = theResponseEntity.getContent();
		IPPDecoder theDecoder = new IPPDecoder(theResponseStream);
		
		IPPResponse theIPPResponse = new IPPResponse(theDecoder);
		
		theState = parseIPPResponse(theIPPResponse);
		
		return theState;
	}
	
	
	/**
	 * Needs all four marker attributes; any one that is missing or empty makes the result null.
	 */
	private SuppliesState parseIPPResponse(final IPPResponse aResponse) {
		
		Logger.trace("SuppliesData - parsing supplies data");
		
		final IPPAttributeGroup theGroup = aResponse.getPrinterGroup();
		if (theGroup == null) {
			Logger.trace("SuppliesData - No IPP printer group in response");
			return null;
		}
		
		final String  kMARKER_COLORS = "marker-colors";
		final String  kMARKER_NAMES = "marker-names";
		final String  kMARKER_TYPES = "marker-types";
		final String  kMARKER_LEVELS = "marker-levels";

		IPPValue theValue = theGroup.getAttributeValue(kMARKER_COLORS);
		Collection<? extends String> theColors = (theValue != null) ? theValue.getStringArray() : null;
		if ((theColors == null) || theColors.isEmpty()) {
			Logger.trace("SuppliesData - "  + kMARKER_COLORS + " are empty");
			return null;
		}
		Logger.trace("SuppliesData - "  + kMARKER_COLORS + ": " + theColors);
		
		theValue = theGroup.getAttributeValue(kMARKER_NAMES);
		Collection<? extends String> theNames = (theValue != null) ? theValue.getStringArray() : null;
		if ((theNames == null) || theNames.isEmpty()) {
			Logger.trace("SuppliesData - "  + kMARKER_NAMES + " are empty");
			return null;
		}
		Logger.trace("SuppliesData - "  + kMARKER_NAMES + ": " + theNames);

		theValue = theGroup.getAttributeValue(kMARKER_TYPES);
		Collection<? extends String> theTypes = (theValue != null) ? theValue.getStringArray() : null;
		if ((theTypes == null) || theTypes.isEmpty()) {
			Logger.trace("SuppliesData - "  + kMARKER_TYPES + " are empty");
			return null;
		}
		Logger.trace("SuppliesData - "  + kMARKER_TYPES + ": " + theTypes);

		theValue = theGroup.getAttributeValue(kMARKER_LEVELS);
		Collection<? extends Number> theLevels = (theValue != null) ? theValue.getNumberArray() : null;
		if ((theLevels == null) || theLevels.isEmpty()) {
			Logger.trace("SuppliesData - "  + kMARKER_LEVELS + " are empty");
			return null;
		}
		Logger.trace("SuppliesData - "  + kMARKER_LEVELS + ": " + theLevels);
		

		// Uses the shortest list so all iterators can advance together. For example, 4 colors, 4
		// names, 3 types and 4 levels yield 3 entries, and the fourth marker is ignored.
		int theSuppliesCount = Math.min(theColors.size(), theNames.size());
		theSuppliesCount = Math.min(theSuppliesCount, theTypes.size());
		theSuppliesCount = Math.min(theSuppliesCount, theLevels.size());
		
		final Iterator<? extends String> theNamesIterator = theNames.iterator();
		final Iterator<? extends String> theColorsIterator = theColors.iterator();
		final Iterator<? extends String> theTypesIterator = theTypes.iterator();
		final Iterator<? extends Number> theLevelsIterator = theLevels.iterator();
		
		final int kMIN = 0;
		final int kMAX = 100;
		
		LinkedList<SupplyLevelInfo> theLevelInfos = new LinkedList<SupplyLevelInfo>();
		
		// Every iterator advances on each step, even for unsupported types, so name, color, type
		// and level stay aligned by position.
		for (int i = 0; i < theSuppliesCount; i++) {
			
			String theName = theNamesIterator.next();
			theName = SupplyHelpers.getAdjustedDescription(theName);
			
			String theColor = theColorsIterator.next();
			String theType = theTypesIterator.next();
			Number theLevel = theLevelsIterator.next();
			
			if (kSUPPORTED_TYPES.contains(theType)) {
				// Levels are reported against a fixed 0..100 range, and `intValue` truncates any
				// fractional value.
				SupplyLevelInfo theInfo = new SupplyLevelInfo(theName, theColor,
						theType, kMIN, kMAX, theLevel.intValue());
				
				theLevelInfos.add(theInfo);
			}
		}
		
		// Returns null when no marker had a supported type.
		return theLevelInfos.isEmpty() ? null : new SuppliesState(null, theLevelInfos, kPROTOCOL);
	}
	
	
	/**
	 * Built on first use and cached in `fHTTPClient`, so later requests share the same client and
	 * its settings.
	 */
	private HttpClient getHTTPClient() {
		
		if (fHTTPClient == null) {
			final HttpParams theParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(theParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(theParams, "utf-8");
			// Explicitly disable proxy use
			ConnRouteParams.setDefaultProxy(theParams, ConnRouteParams.NO_HOST);
			
			fHTTPClient = new DefaultHttpClient(theParams);
		}
		
		return fHTTPClient;
	}
	
	
	private byte[] getRequestData() throws IOException {
		
		// Uses the host name with ".local." removed, unlike the HTTP URI, which uses the IP
		// address.
		String theIPPURI = String.format("ipp://%s:%d/%s", fHostName, fIPPPort, fQueueName);
		IPPRequest theIPPRequest = IPPRequest.newSuppliesDataRequest(theIPPURI, null, null);

		final int kSIZE = 512;
		// 512 is only the initial capacity; the stream grows if the encoded request is longer.
		ByteArrayOutputStream theOutputStream = new ByteArrayOutputStream(kSIZE);
		IPPEncoder theEncoder = new IPPEncoder(theOutputStream);
		
		theIPPRequest.encodeContent(theEncoder);
		
		return theOutputStream.toByteArray();
	}
}
