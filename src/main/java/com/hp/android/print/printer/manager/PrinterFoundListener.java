/*
 * Callback told with the merged printer when a printer searched for by address is added;
 * DiscoveryManager removes it before calling, so it runs once.
 */
package com.hp.android.print.printer.manager;

public interface PrinterFoundListener
{
    public void onPrinterFound(CombinedPrinter printer);
}
