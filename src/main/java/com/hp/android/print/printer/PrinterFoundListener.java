/*
 * Callback that receives a local printer found during discovery.
 */
package com.hp.android.print.printer;

import com.hp.eprint.local.data.printer.LocalPrinter;

public interface PrinterFoundListener {

    void onPrinterFound(LocalPrinter printer);

}
