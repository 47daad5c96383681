package com.hp.mobileprint.common.printerinfo;

import com.hp.mobileprint.common.IDefaultJobParams;
import com.hp.mobileprint.common.IPrinterCapabilities;
import com.hp.mobileprint.common.IStatusParams;

/**************************************************************************************************
 * This interface represents printer information by a Printer object reference.
 ***********************************************************************************************{@link Printer}
 */
public interface IPrinterInfo {
	
	/**********************************************************************************************
	 * This method returns printer capabilities of a certain printer.
	 * @return IPrinterCapabilities Printer capabilities of a printer.
	 ***********************************************************************************************/
	IPrinterCapabilities getPrinterCaps();
	/**
	 * Current status of the printer, as status parameters.
	 */
	IStatusParams getPrinterStatus();
	/**
	 * Default job settings reported for the printer.
	 */
	IDefaultJobParams getDefaultJobParams();
	/**
	 * Port number used to reach the printer.
	 */
	int getPortNum();
	/**
	 * Text describing why fetching the printer information failed, if it did.
	 */
	String getErrorResult();
}
