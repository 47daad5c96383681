package com.hp.android.print.printer.manager;

/**
 * Simple class to have an enum and an associated object
 */
public class PrintersUpdate {

    /**
     * The enum says how listeners should read obj, for example a PrinterStatus for
     * PRINTER_STATUS_CHANGED or the printer bundle for PRINTER_CHANGED.
     */
    public enum Type {
        PRINTER_CHANGED, PRINTER_STATUS_CHANGED, PRINTER_SEARCH, PRINTER_NOT_FOUND
    }

    public PrintersUpdate(Type type, Object obj) {
        this.type = type;
        this.obj = obj;
    }

    public Type type;
    public Object obj;
}
