/*
 * Carries one notification to printer observers: an event kind paired with an untyped payload,
 * such as a new status, a printer or a print path pair.
 */
package com.hp.android.print.printer.manager;

public class PrinterEvent {
    public EventType type;
    public Object payload;

    public enum EventType {
        PRINTER_LIST_CHANGED,
        PRINTER_CHANGED,
        PRINTER_STATUS_CHANGED,
        PRINTER_SEARCH,
        PRINTER_NOT_FOUND,
        LOCAL_PRINT_PATH_CHANGED,
        CLOUD_PRINT_PATH_CHANGED,
        DISCOVERY_FINISHED,
        BLE_UPDATE
    }

    public PrinterEvent(EventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
