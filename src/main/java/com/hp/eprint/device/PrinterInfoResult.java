/*
 * Holds a result code and a printer in final fields; PrinterInfoTask reads the code to choose what
 * the screen does next.
 */
package com.hp.eprint.device;

/**
 * Outcome of adding a printer found on Wi-Fi: 0 saved, 1 already stored, 2 unknown printer,
 * 3 service error, 4 storage error; the printer when one was found.
 */
final class PrinterInfoResult {
    final int code;
    final Printer printer;

    PrinterInfoResult(int code, Printer printer) {
        this.code = code;
        this.printer = printer;
    }
}
