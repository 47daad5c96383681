/*
 * Registers a local printer with the native library and never produces a reply intent. buildIntent
 * reads the address, hostname, optional Bonjour name and print-to-file flag from the request. For
 * non-cloud addresses outside print-to-file mode, it takes the cached info and builds connection
 * parameters. It then calls registerPrinter with those parameters and the cached capabilities when
 * they are the native type. Cloud addresses containing "@" and print-to-file requests skip
 * registration entirely.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.ConnectionException;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

 public class PrinterRegistrationTask extends PrinterInfoTask {
    private final static String TAG = 
    	PrinterRegistrationTask.class.getSimpleName();

    /**
     * Own reference to the native library, used for registerPrinter.
     */
    private PrinterLib printerJni;
    
    public PrinterRegistrationTask(ClientRequest request, 
    		WPrintService serviceRef, 
    		PrinterLib printerJni) {
        // No cloud session or requester is supplied, since registration only touches the native
        // library.
        super(request, serviceRef, printerJni, null, null);
        this.printerJni = printerJni;
    }

    protected Intent buildIntent(Void... params) {
        PrintJobInfo printerInfo = null;
        	String printerAddress = null;
        	String bonjourName = null;
        	String printerHostname = null;
        	boolean fileMode = false;
        	
        	if (requestExtras != null) {
                printerAddress = 
                	requestExtras.getString("printer-address");
                fileMode = requestExtras.getBoolean("print-to-file", false);
                
                printerHostname = requestExtras.getString("printer-hostname");
                
                // The Bonjour name stays null when the key is absent.
                if (requestExtras.containsKey("printer-bonjour-name")) {
                    bonjourName = requestExtras.getString("printer-bonjour-name");
                }
            }

			// The cache key combines the address with the Bonjour name.
			String handle = qualifyHandle(printerAddress,bonjourName); 
        	
        	// An empty address also enters this branch; only a cloud address or print-to-file mode
        	// skips it.
        	if ( ((TextUtils.isEmpty(printerAddress)) || 
        			(!printerAddress.contains("@"))) && (!fileMode)) {
	            printerInfo = getCachedInfo(handle);
	            
	            try {
					ConnectionParams connectParams = 
							buildConnectionParams(
									false, printerAddress, printerHostname, bonjourName);
					
	        		wPrintPrinterCapabilities caps = null;

	        		// caps stays null when nothing is cached or the cached capabilities are of
	        		// another type, and registerPrinter then receives null.
	        		if ((printerInfo != null) && (printerInfo.getCapabilities() instanceof wPrintPrinterCapabilities)) {
            			caps = (wPrintPrinterCapabilities)printerInfo.getCapabilities();
            		}
            		
	        		if(connectParams != null) {
			            printerJni.registerPrinter(connectParams, caps);
	        		}
				}catch (ConnectionException e) {
					// no connection parameters for this printer; nothing to register
				}
            	
            
	        }

        	// The task result is always null whether or not registration happened.
        	return null;
    }

	@Override
	protected Object doInBackground(Object[] params) {
		return buildIntent((Void[]) params);
	}
}
