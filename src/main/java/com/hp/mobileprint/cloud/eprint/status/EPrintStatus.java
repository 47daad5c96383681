/*
 * Fetches a cloud printer's status through the connector, first resolving the printer's ID from
 * its email address. setPrinterAddress must be called before the first getPrinterStatus call,
 * because the ID lookup reads mEmailAddress. Once resolved, the ID is cached in mPrinterID, so a
 * later address change does not trigger a new lookup. The lookup queries the printers list by
 * email, follows the first Link href under PrinterReference, and reads PrinterId from that
 * document. The status URI built from the ID is then fetched and parsed into a CloudPrinterStatus.
 */
package com.hp.mobileprint.cloud.eprint.status;

import android.util.Log;

import com.hp.mobileprint.cloud.common.CloudConstants;
import com.hp.mobileprint.cloud.common.DOMUtil;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.device.CloudPrinterStatus;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EPrintStatus implements IEPrintStatus {

	private static final String TAG = EPrintStatus.class.getSimpleName();

	private final IEPrintAccount mAccount;
	private final IConnector mConnector;
	/**
	 * Resolved lazily by getPrinterStatus and then cached. It stays null until a lookup succeeds,
	 * so each status call retries the lookup until then.
	 */
	private String mPrinterID;
	/**
	 * Sent as the emailid query parameter in the printer lookup.
	 */
	private String mEmailAddress;
	
	public EPrintStatus(IConnector connector, IEPrintAccount eprintAccount) {
		mAccount = eprintAccount;
		mConnector = connector;
		mPrinterID = null;
	}
	
	public void setPrinterAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}

	/**
	 * Returns null without throwing when no printer ID could be resolved. A status response of 400
	 * or above throws an IOException carrying the reason phrase.
	 */
	public CloudPrinterStatus getPrinterStatus() throws IOException {
		CloudPrinterStatus status = null;
		
		if (mPrinterID == null) {
			mPrinterID = getPrinterID();
		}
		
		if (mPrinterID != null) {
			final String statusURI = "/devices/printers/" + mPrinterID + "/status/";
			final ICloudResponse response = mConnector.get(mAccount, CloudConstants.ONRAMP_BASE_URL + statusURI, null);
			if (response.getStatusCode() >= 400) {
				final String statusText = response.getReasonPhrase();
				response.close();
				throw new IOException(statusText);
			}
			// The response is closed only after CloudPrinterStatus has been built from its content
			// stream.
			status = new CloudPrinterStatus(response.getContentAsStream());
			response.close();
		}
		return status;
	}
	
	/**
	 * Any IOException, including those thrown here for error status codes, is caught and logged,
	 * and the method returns null.
	 */
	private String getPrinterID() {
		String printerID = null;
		try {
			final ICloudResponse printerInfoResponse = getPrinterByEmailAddress(mEmailAddress);
			if (printerInfoResponse.getStatusCode() >= 400) {
				final String statusText = printerInfoResponse.getReasonPhrase();
				printerInfoResponse.close();
				throw new IOException(statusText);
			}
			Document printerInfoDoc = DOMUtil.buildDocument(printerInfoResponse.getContentAsStream());
			printerInfoResponse.close();
			
			if (printerInfoDoc != null) {
				// Follow the href of the first Link inside the PrinterReference element
				Element printerRef = DOMUtil.findFirstElementByTagName(printerInfoDoc.getDocumentElement(), "PrinterReference");
				Log.d(TAG, "# -------------");
				Element tmpElem = DOMUtil.findFirstElementByTagName(printerRef, "Link");
				// Without a Link element the ID stays null, and the next status call repeats the
				// lookup.
				if (tmpElem != null) {
					String lastLinkHref = tmpElem.getAttribute("href");
					// The href is appended to the base URL, so it is treated as a path relative to
					// that base.
					ICloudResponse printerReference = mConnector.get(mAccount, CloudConstants.ONRAMP_BASE_URL + lastLinkHref, null);
					if (printerReference.getStatusCode() >= 400) {
						final String statusText = printerReference.getReasonPhrase();
						printerReference.close();
						throw new IOException(statusText);
					}
					printerInfoDoc = DOMUtil.buildDocument(printerReference.getContentAsStream());
					printerReference.close();
					
					if (printerInfoDoc != null) {
						Element printerElem = printerInfoDoc.getDocumentElement();
						tmpElem = DOMUtil.findFirstElementByTagName(printerElem, "EmailAddress");
						String emailAddress = "";
						if (tmpElem != null) {
							emailAddress = tmpElem.getFirstChild().getNodeValue();
						}
						Log.d(TAG, "EmailAddress: " + emailAddress);
						tmpElem = DOMUtil.findFirstElementByTagName(printerElem, "PrinterId");
						// A missing PrinterId element leaves an empty but non-null ID, which
						// getPrinterStatus caches and never looks up again.
						String printerId = "";
						if (tmpElem != null) {
							printerId = tmpElem.getFirstChild().getNodeValue();
						}
						Log.d(TAG, "PrinterId: " + printerId);
						printerID = printerId;
					} else {
						Log.w(TAG, "Could not get printer info");
					}
				}
			} else {
				Log.w(TAG, "Could not get printer info");
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not get printer info", e);
		}

		return printerID;
	}
	
	private ICloudResponse getPrinterByEmailAddress(String emailID) throws IOException {
		// The email address is appended to the query string unchanged.
		return mConnector.get(mAccount, CloudConstants.PRINTERS_LIST_URL + "?emailid=" + emailID, null);
	}
}
