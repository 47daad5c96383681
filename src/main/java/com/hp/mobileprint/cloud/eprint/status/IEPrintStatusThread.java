/*
 * Gives callers an on-demand printer status snapshot as IStatusParams.
 */
package com.hp.mobileprint.cloud.eprint.status;

import com.hp.mobileprint.common.IStatusParams;

public interface IEPrintStatusThread {
	
	public IStatusParams getPrinterStatus();
}
