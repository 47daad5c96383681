package com.hp.android.print.nfc;

import android.os.Bundle;

/**
 * The listener needs to be implemented at the calling activity
 * in order to get the printer information when a tap is finished.
 */
public interface OnAppSelectTouchedPrinterListener {
	/**
	 * Receives the selected printer's details once the tap completes.
	 */
	public void onSelect(Bundle printerInfo);
    /**
     * The exception may be null, as when the user cancels the settings dialog.
     */
    public void onSelectionProcessCanceled(Exception ex);
}
