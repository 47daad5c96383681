package com.hp.mobileprint.printservice.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import security.certificates.trust.TrustChecker;

import com.hp.discovery.net.NetworkDevice;
import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.printer.CloudPrinterInfo;
import com.hp.mobileprint.cloud.eprint.printer.PrinterCapabilities;
import com.hp.mobileprint.cloud.eprint.printer.PrinterInfo;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.CommonHelper;
import com.hp.mobileprint.common.jobinfo.BasicPrintJobInfo;
import com.hp.mobileprint.common.jobinfo.FullPrintJobInfo;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.ConnectionException;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.wPrintCallbackParams;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public abstract class PrinterInfoTask extends BasePrintTask {
	private static boolean verbose = false;	
	private static final String logTag= PrinterInfoTask.class.getSimpleName();
	
	/** 
	 * Caches capabilities status info (and job params).
	 * The key is the printer address, prefixed with the bonjour name when known
	 */	
	private static final LruCache<String, PrintJobInfo> capabilitiesCache = new LruCache<String, PrintJobInfo>(25);

	protected final AuthSession eprintAuth;

	/**
	 * Reads from a request whether the capabilities should also list the document types the
	 * cloud service renders for the printer.
	 */
	protected static final SettingsReader settingsReader = new SettingsReader();

	protected static class SettingsReader {
		public Boolean readSettings(Bundle requestExtras) {
			return requestExtras != null && requestExtras.getBoolean("include-eprint-types", false);
		}
	}
	
	private final CloudRequester cloudAccount;
	private final PrinterLib printerLib;
	
	public PrinterInfoTask(ClientRequest request, WPrintService service, PrinterLib printerLib,
			AuthSession eprintAuth, CloudRequester cloudAccount) {
		super(request, service);
		this.eprintAuth = eprintAuth;
		this.cloudAccount = cloudAccount;
		this.printerLib = printerLib;
	}

	/**
	 * Updates capabilities for the specified printer, if it is cached.
	 * 
	 * @param printerAddress Cache key of the printer
	 * @param caps New capabilities
	 */
	public static void updateCapabilities(String printerAddress, wPrintPrinterCapabilities caps) {
		// Only an entry already in the cache is replaced; an unknown key is ignored, and the
		// status and job params are cast back to their wPrint types.
		PrintJobInfo info = capabilitiesCache.get(printerAddress);
		if (info != null) {
			capabilitiesCache.put(printerAddress, new FullPrintJobInfo(
					info.getPort(),
					(wPrintCallbackParams) info.getStatus(),
					caps,
					(wPrintJobParams) info.getJobParams(),
					info.getConnectionParams(),
					info.getErrorCode()));
		}
	}

	/**
	 * Clears the capabilities cache
	 */
	public static void clearCache() {
		capabilitiesCache.evictAll();
	}

	private boolean isConnectionTrusted(ConnectionParams connParams) {
		boolean retval = false;

		if (connParams.connectionType == ConnectionParams.CONNECTION_IPPS)
			retval = new TrustChecker(connParams.address, connParams.port).isTrusted();

		Log.d(logTag, "isConnectionTrusted(): " +  retval);
		return retval;
	}

	protected PrintJobInfo getCachedInfo(String address) {
		return capabilitiesCache.get(address);
	}

	/*
	 * Gets PrinterInfo
	 * 
	 * @param printerAddress printer address, or an e-mail address for a cloud printer
	 * @param useDeviceId true to identify the printer by the request's device id; skips the cloud lookup and the connection retries
	 * @param refreshCapabilities refresh capabilities even if they are cached
	 */
	protected PrintJobInfo getPrinterInfo(String printerAddress,
			boolean useDeviceId, boolean refreshCapabilities) {
		PrintJobInfo printJobInfo = null;
		String appLocale = null;
		String bonjourName = null;
		String cloudErrorCode = null;
		String printerHostName = null;
		ConnectionParams connParams = null;
		PrinterInfo cloudPrinterInfo = null;
		wPrintPrinterCapabilities wPrintCaps = null;
		wPrintCallbackParams eprintStatus = null;
		wPrintJobParams jobParams = null;
		int printerLibStatus = -1;
		
		// is this supposed to be a cloud request?
		boolean isEmailAddress = !TextUtils.isEmpty(printerAddress) && printerAddress.contains("@");

		if (requestExtras != null) {
			printerHostName = requestExtras.getString("printer-hostname");
			if (requestExtras.containsKey("printer-bonjour-name")) {
				bonjourName = requestExtras.getString("printer-bonjour-name");
			}
			if (requestExtras.containsKey("protocol-override")) {
				// The override is written to a static field, so it applies to every later request
				// as well, not just this one.
				WPrintService.protocol = requestExtras.getInt("protocol-override", WPrintService.protocol);
			}
			if (requestExtras.containsKey("app-locale")) {
				appLocale = requestExtras.getString("app-locale", "en");
			}
		}

		// key for the capabilities cache
		String cacheKey = qualifyHandle(printerAddress, bonjourName);

		if (!TextUtils.isEmpty(printerAddress)) {
			// getting printer info can take time to do if we are unavailable so check the cache first
			if ((requestExtras != null) && !requestExtras.getBoolean("refresh-capabilities")) {
				printJobInfo = capabilitiesCache.get(cacheKey);
			}
			if ((printJobInfo == null) || refreshCapabilities) {
				// now do we go with cloud or printer
				if (isEmailAddress && !useDeviceId) {
					// first try and do printer info from cloud
					if (eprintAuth.login(requestExtras)) {
						cloudPrinterInfo = new CloudPrinterInfo(cloudAccount, eprintAuth, printerAddress);
						cloudPrinterInfo.fetch();
						cloudErrorCode = cloudPrinterInfo.getError();
					} else {
						cloudErrorCode = "missing-cloud-auth-token-error";
					}
					if (cloudErrorCode == null) {
						// Only a successful cloud lookup is cached; a cloud error comes back as
						// job info with no capabilities.
						printJobInfo = new BasicPrintJobInfo(new PrinterCapabilities(cloudPrinterInfo.getCapabilities(), cloudPrinterInfo.getPrinterData()), null);
						capabilitiesCache.put(cacheKey, printJobInfo);
					} else {
						printJobInfo = new BasicPrintJobInfo(null, cloudErrorCode);
					}
				} else {
					// try and do printer info from a printer library call
					try {
						connParams = buildConnectionParams(useDeviceId, printerAddress,
								printerHostName, bonjourName);
						if (connParams != null) {
							wPrintCaps = new wPrintPrinterCapabilities();
							eprintStatus = new wPrintCallbackParams();
							jobParams = new wPrintJobParams(new WeakReference<Context>(serviceRef.get()));
							printerLib.setLocale(appLocale);
							if (refreshCapabilities) {
								printerLibStatus = printerLib.getCapabilities(connParams, wPrintCaps, eprintStatus);
								// retry over the next connection option while the printer fails or is not supported
								while (!useDeviceId && ((printerLibStatus < 0) || (!wPrintCaps.is_supported)) && connParams.tryNextConnection()) {
									eprintStatus = new wPrintCallbackParams();
									printerLibStatus = printerLib.getCapabilities(connParams, wPrintCaps, eprintStatus);
								}
								
							} else 	{
								printerLibStatus = printerLib.queryCapabilities(connParams, wPrintCaps);
								while (!useDeviceId && ((printerLibStatus < 0) || (!wPrintCaps.is_supported)) && (connParams.tryNextConnection())) {
									// start over with a fresh capabilities object
									wPrintCaps = new wPrintPrinterCapabilities();
									Log.d(logTag, "getPrinterInfo(): switching connParams to " + connParams);
									printerLibStatus = printerLib.queryCapabilities(connParams, wPrintCaps);
								}
							}

							// Job parameters are set up only after a successful capabilities call,
							// so a failed call leaves printJobInfo null.
							if (printerLibStatus == 0) {
								printerLibStatus = printerLib.initJobParams(connParams, jobParams, wPrintCaps);
							}
							// check the trust level
							wPrintCaps.connection_trust_state =  getConnectionState(connParams);
							if (printerLibStatus == 0) {
								printJobInfo = new FullPrintJobInfo(connParams.port, eprintStatus, wPrintCaps, jobParams, connParams, null);

								// A port of -1 marks a connection that is not cached, so the next
								// request queries again.
								if (connParams.port != -1)
									capabilitiesCache.put(cacheKey, printJobInfo);
							}
						}
					} catch (ConnectionException ce) {
						Log.d(logTag, "getPrintInfo(): " + ce.getMessage());
					}
				}
			}
		}
		return printJobInfo;
	}

	protected ConnectionParams buildConnectionParams(boolean useDeviceId,
			String deviceAddress, String printerHostName, String bonjourName) throws ConnectionException {
		ConnectionParams connParams = null;
		// requestExtras must not be null when useDeviceId is true.
		String deviceID = useDeviceId ? requestExtras.getString("printer-device-id") : null;

		// look up a discovered network device
		NetworkDevice model =
			serviceRef.get().findDevice(printerHostName, deviceAddress, bonjourName);

		if (model != null) {
			Log.v(logTag, "buildConnectionParams(): protocol override=" + WPrintService.protocol);
			Log.v(logTag, "buildConnectionParams(): networkDevice Protocol: " + model.getProtocol());

			connParams = new ConnectionParams(model, useDeviceId, deviceID, WPrintService.protocol);
			Log.v(logTag, "buildConnectionParams(): Found NetworkDevice: " + connParams);
		} else { // no network device?
			// fall back to a port the address answers on; with a device id, port 0 is used
			int onlinePort = useDeviceId ? 0 : CommonHelper.findOnlinePort(deviceAddress);

			if (onlinePort != -1) {
				Log.d(logTag, "buildConnectionParams(): Could not find NetworkDevice for address " + deviceAddress + ", falling back to online port " + onlinePort);

				connParams = new ConnectionParams(WPrintService.protocol, deviceAddress,
						onlinePort, null, deviceID);
				// our protocol is ipp here, so we can query capabilities
				if ((onlinePort == 631) || (onlinePort == 443)) {
					// check over ipp
					wPrintPrinterCapabilities caps = new wPrintPrinterCapabilities();
					int printerStatus = printerLib.queryCapabilities(connParams, caps);
					if (printerStatus < 0) {
						Log.d(logTag, "buildConnectionParams(): could not communicate over ipp fall back to legacy ");
						connParams = new ConnectionParams(deviceAddress, 9100); // default port
					}
				}
			}
		}

		// use default legacy if neither of the above are successful
		if (connParams == null) {
			connParams = new ConnectionParams(deviceAddress, 9100); // default port
		}
		
		if (connParams != null) {
			if (verbose) {
				Log.d(logTag, "buildConnectionParams(): check connection type " + connParams.connectionType);
			}
			// make sure ipp/ipps really answers, else fall back to legacy
			if ((connParams.connectionType == ConnectionParams.CONNECTION_IPP) ||
					(connParams.connectionType == ConnectionParams.CONNECTION_IPPS)) {
				wPrintPrinterCapabilities caps = new wPrintPrinterCapabilities();
				int printerStatus = printerLib.queryCapabilities(connParams, caps);
				if ((printerStatus < 0) &&
						((connParams.connectionType == ConnectionParams.CONNECTION_IPP) ||
						 (connParams.connectionType == ConnectionParams.CONNECTION_IPPS))) {
					Log.d(logTag, "buildConnectionParams(): could not communicate over ipp fall back to legacy ");
					connParams = new ConnectionParams(deviceAddress, 9100); // default port
				}
			}
		}

		return connParams;
	}

	protected String mapPdfError(int status) {
		String errCode = null;

		// map pdf render and credential failures to error codes
		if (status == -5001) {
			errCode = "pdf-non-printable";
		} else if (status == -5003) {
			errCode = "pdf-password-protected";
		} else if (status == -5002) {
			errCode = "pdf-exceeded-page-count-limit";
		} else if (status == -5004) {
			errCode = "pdf-no-pages";
		} else if (status == -5000) {
			errCode = "pdf-doc-failed-to-open";
		} else if (status == -7000) {
			errCode = "invalid-credentials";
		}

		return errCode;
	}

	protected String getConnectionState(ConnectionParams connParams) {
		String connectionState = "unknown-connection-state";

		switch (connParams.connectionType) {
		case ConnectionParams.CONNECTION_FILE:
			connectionState = "file-connection-state";
			break;
		case ConnectionParams.CONNECTION_IPP:
			connectionState = "ipp-connection-state";
			break;
		case ConnectionParams.CONNECTION_IPPS:
			// A failure while checking trust leaves the state as unknown rather than untrusted.
			try {
				if (isConnectionTrusted(connParams)) {
					connectionState = "ipps-trusted-connection-state";
				} else {
					connectionState = "ipps-untrusted-connection-state";
				}
			} catch (Exception e) {
				Log.e(logTag, "Connection exception: " + e.getMessage());
				e.printStackTrace();
			}

			break;
		case ConnectionParams.CONNECTION_LEGACY:
			connectionState = "legacy-connection-state";
			break;
		}

		return connectionState;
	}
	
	protected String qualifyHandle(String printerId, String bonjourName) {
		return TextUtils.isEmpty(bonjourName) ?
				printerId : bonjourName + "-" + printerId; 
	}

	protected String getJobHandle(Intent result) {
		String jobHandle = null;
		if (result != null) {
			Bundle extras = result.getExtras();
			if (extras != null) {
				jobHandle = extras.getString("print-job-handle");
			}
		}
		return jobHandle;
	}
}
