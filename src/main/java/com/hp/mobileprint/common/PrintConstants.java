/*
 * Static constant tables only: a port order for probing printers and the DNS-SD service types to
 * browse.
 */
package com.hp.mobileprint.common;

/**
 * Values the print service shares between its discovery and connection code.
 */
public final class PrintConstants {
    /**
     * Private so the class is never instantiated.
     */
    private PrintConstants() {
    }

    /**
     * Ports tried in turn when a printer's address is known but its service is not: IPP, IPPS, then
     * the raw print port.
     */
    public static final int[] PORT_CHECK_ORDER_DEFAULT = {631, 443, 9100};

    /**
     * The DNS-SD service types browsed for printers.
     */
    public static final String[] DNS_SD_SERVICE_TYPES = {"_ipp._tcp", "_ipps._tcp", "_pdl-datastream._tcp", "_printer._tcp"};
}
