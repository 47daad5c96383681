package com.hp.eprint.local.operation;

import android.net.Uri;

import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.utils.Log;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.data.printer.LocalPrinterCapabilities;
import com.hp.eprint.local.net.DeviceStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PrinterProbe {

    private static final String TAG = PrinterProbe.class.getName();
    /**
     * Timeout passed to DeviceStatus.get for each status query, kept short so an unreachable
     * printer fails fast.
     */
    private static final int SNMP_QUERY_TIMEOUT = 700;

    /**
     * This method returns the printer status calling {@link com.hp.eprint.local.net.DeviceStatus#get(java.net.InetAddress, int)}
     * @param pUri the printer URI
     * @return The status as returned by {@link com.hp.eprint.local.net.DeviceStatus#getPrinterStatus()}
     */
    public static String getPrinterStatus(Uri pUri) {
        InetAddress address;
        try {
            // The URI text is used directly as the host name; any value that cannot be resolved is
            // reported as OFFLINE rather than thrown.
            address = InetAddress.getByName(pUri.toString());
        } catch (UnknownHostException e) {
            Log.e(TAG, "Error getting printer status: ", e);
            return PrinterStatus.OFFLINE.toString();
        }

        DeviceStatus status = getDeviceStatus(address);
        if (status != null) {
            return status.getPrinterStatus().toString();
        }
        // A null status, from a timeout, parse failure or other I/O error, also maps to OFFLINE,
        // so callers cannot tell an unresolved host from an unreachable one.
        String defaultStatus = PrinterStatus.OFFLINE.toString();
        Log.d(TAG, "Could not retrieve printer status. Returning " + defaultStatus);
        return defaultStatus;
    }

    /**
     * This method connects to the printer and retrieves its status.
     * @param pPrinter The printer to probe.
     * @return true for success and false otherwise.
     */
    public static boolean refreshStatus(LocalPrinter pPrinter) {

        InetAddress addr = pPrinter.getAddress();
        DeviceStatus ds = getDeviceStatus(addr);
        if (ds != null) {
            // The printer's status is only overwritten on a successful query; on failure it keeps
            // its previous value.
            pPrinter.setStatus(ds.getPrinterStatus());
            return true;
        }
        return false;

    }

    /**
     * Returns null on any I/O failure instead of throwing; the separate catches only change the
     * log message.
     */
    private static DeviceStatus getDeviceStatus(InetAddress pAddress) {
        DeviceStatus result = null;
        try {
            result = DeviceStatus.get(pAddress, SNMP_QUERY_TIMEOUT);
        } catch (SocketTimeoutException e) {
            Log.e(TAG, pAddress + ": status query timed out");
        } catch (ProtocolException e) {
            Log.e(TAG, pAddress + ": failed to parse status response");
        } catch (IOException e) {
            Log.e(TAG, pAddress + ": failed to parse response");
        }
        return result;
    }

    /**
     * 
     * This method assigns a new default set of capabilities to the printer
     *
     * @param pPrinter Printer whose capabilities to set
     *
     *
     * @return true for success and false otherwise
     */
    public static boolean refreshCapabilities(LocalPrinter pPrinter) {
        // Capabilities are default values built locally; no query is sent to the printer, so the
        // only failure case is a null printer.
        LocalPrinterCapabilities capabilities = new LocalPrinterCapabilities();
        if (pPrinter != null) {
            Log.d(TAG, "at refreshCapabilities with printer=" + pPrinter.getModel());
        } else {
            Log.d(TAG, "at refreshCapabilities with printer=null");
            return false;
        }
        pPrinter.setCapabilities(capabilities);
        return true;
    }

}
