package com.hp.mobileprint.cloud.eprint.status;

import com.hp.mobileprint.cloud.eprint.device.CloudPrinterStatus;

import java.io.IOException;

/**
 * Source of cloud printer status for a printer identified by its address.
 */
public interface IEPrintStatus {

	/**
	 * Must be set before getPrinterStatus for the lookup to find the printer.
	 */
	public void setPrinterAddress(String printerAddress);
	
	/**
	 * Make call to the cloud printer status API and parses the response.
	 * 
	 * @return instance of <code>CloudPrinterStatus</code>
	 * @throws IOException
	 *             in case of any network exception or API response error
	 */
	CloudPrinterStatus getPrinterStatus() throws IOException;
}
