/*
 * Printer availability states with numeric codes, plus mappings from status text and from a state
 * to a list icon.
 */
package com.hp.android.print.printer;

import com.hp.android.print.R;

public enum PrinterStatus {

    ONLINE(3),
    BUSY(2),
    OFFLINE(1);

    private int code;

    PrinterStatus(int code) {
        this.code = code;
    }

    /**
     * A null status maps to the unavailable icon; any other status goes through its constant name.
     */
    public static int getIconResource(PrinterStatus printerStatus) {
        int resource;

        if (printerStatus == null) {
            resource = R.drawable.printer_unavailable;
        } else {
            resource = getIconResourceForName(printerStatus.toString());
        }

        return resource;
    }

    /**
     * Case-insensitive match: for example, "online" gives ONLINE, while unknown or null text gives
     * null.
     */
    public static PrinterStatus fromString(String status) {
        if (ONLINE.toString().equalsIgnoreCase(status)) {
            return ONLINE;
        } else if (OFFLINE.toString().equalsIgnoreCase(status)) {
            return OFFLINE;
        }
        return BUSY.toString().equalsIgnoreCase(status) ? BUSY : null;
    }

    /**
     * valueOf needs an exact constant name, so "online" would throw IllegalArgumentException. Only
     * a null name falls back to the unavailable icon.
     */
    public static int getIconResourceForName(String printerStatus) {
        int resource = R.drawable.printer_unavailable;
        if (printerStatus != null) {
            PrinterStatus printerStatusCode = PrinterStatus.valueOf(printerStatus);
            if (printerStatusCode != null) {
                switch (printerStatusCode) {
                    case ONLINE:
                        resource = R.drawable.ic_printer_active;
                        break;
                    case OFFLINE:
                        resource = R.drawable.ic_printer_disabled;
                        break;
                    // BUSY and any other state use the alert icon.
                    case BUSY:
                    default:
                        resource = R.drawable.ic_printer_alert;
                        break;
                }
            }
        }
        return resource;
    }

    public int getCode() {
        return code;
    }
}
