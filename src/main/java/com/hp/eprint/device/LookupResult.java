/*
 * Holds a result code and a printer in final fields that the constructor sets once and nothing
 * changes afterward.
 */
package com.hp.eprint.device;

/**
 * Outcome of adding a printer by address: 0 saved, 1 already stored, 2 unknown printer,
 * 3 service error, 4 storage error; the printer when one was found.
 */
final class LookupResult {
    final int code;
    final Printer printer;

    LookupResult(int code, Printer printer) {
        this.code = code;
        this.printer = printer;
    }
}
