/*
 * Reads a printer's status by sending a fixed SNMP request over UDP and parsing the reply into
 * three numeric status fields, a name and a device ID string. get opens a socket, sends the packet
 * from mkQueryPacket, waits for one reply and hands it to the constructor. The constructor reads
 * the reply's bindings in a fixed order. If the device ID carries a ";S:" field, it also derives
 * its own status values from that field and keeps the larger value of each pair. getPrinterStatus
 * reduces the device status to the app's PrinterStatus.
 */
package com.hp.eprint.local.net;

import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;

/**
 * Queries the status of a device over SNMP
 */
public final class DeviceStatus {

    private final static String TAG =
            DeviceStatus.class.getName();

    /**
     * Fixed request bytes sent unchanged to every device; the constructor's read order of five OID
     * and value pairs has to match the replies this request produces.
     */
    private static final byte SNMP_PKT[] = {
            0x30,
            0x6c,
            0x02,
            0x01,
            0x00,
            0x04,
            0x06,
            0x70,
            0x75,
            0x62,
            0x6c,
            0x69,
            0x63,
            (byte) 0xa0,
            0x5f,
            0x02,
            0x01,
            0x01,
            0x02,
            0x01,
            0x00,
            0x02,
            0x01,
            0x00,
            0x30,
            0x54,
            0x30,
            0x0c,
            0x06,
            0x08,
            0x2b,
            0x06,
            0x01,
            0x02,
            0x01,
            0x01,
            0x05,
            0x00,
            0x05,
            0x00,
            0x30,
            0x0f,
            0x06,
            0x0b,
            0x2b,
            0x06,
            0x01,
            0x02,
            0x01,
            0x19,
            0x03,
            0x02,
            0x01,
            0x05,
            0x01,
            0x05,
            0x00,
            0x30,
            0x0f,
            0x06,
            0x0b,
            0x2b,
            0x06,
            0x01,
            0x02,
            0x01,
            0x19,
            0x03,
            0x05,
            0x01,
            0x01,
            0x01,
            0x05,
            0x00,
            0x30,
            0x0f,
            0x06,
            0x0b,
            0x2b,
            0x06,
            0x01,
            0x02,
            0x01,
            0x19,
            0x03,
            0x05,
            0x01,
            0x02,
            0x01,
            0x05,
            0x00,
            0x30,
            0x11,
            0x06,
            0x0d,
            0x2b,
            0x06,
            0x01,
            0x04,
            0x01,
            0x0b,
            0x02,
            0x03,
            0x09,
            0x01,
            0x01,
            0x07,
            0x00,
            0x05,
            0x00
    };

    // hrDeviceStatus
    public static final int DEVICE_STATUS_UNKNOWN = 1;
    public static final int DEVICE_STATUS_RUNNING = 2;
    public static final int DEVICE_STATUS_WARNING = 3;
    public static final int DEVICE_STATUS_TESTING = 4;
    /**
     * DOWN is the highest device value, and the merge in the constructor keeps the larger number,
     * so DOWN from either source wins.
     */
    public static final int DEVICE_STATUS_DOWN = 5;

    // hrPrinterStatus
    public static final int PRINTER_STATUS_OTHER = 1;
    public static final int PRINTER_STATUS_UNKNOWN = 2;
    public static final int PRINTER_STATUS_IDLE = 3;
    public static final int PRINTER_STATUS_PRINTING = 4;
    /**
     * The merge compares these by number too, so WARMUP (5) outranks PRINTING (4) and IDLE (3),
     * and OTHER (1) never replaces a higher SNMP value.
     */
    public static final int PRINTER_STATUS_WARMUP = 5;

    // hrPrinterDetectedErrorState
    public static final int ERR_SVCREQ       = 0x0001;
    /**
     * Every flag here fits in one byte, matching the constructor, which keeps only the first octet
     * of the reply's error string, so a value read from SNMP is 0 to 255.
     */
    public static final int ERR_OFFLINE      = 0x0002;
    public static final int ERR_JAMMED       = 0x0004;
    public static final int ERR_DOOR_OPEN    = 0x0008;
    public static final int ERR_NO_TONER     = 0x0010;
    public static final int ERR_LOW_TONER    = 0x0020;
    public static final int ERR_NO_PAPER     = 0x0040;
    public static final int ERR_LOW_PAPER    = 0x0080;

    /**
     * Device ID string from the reply's last binding; never empty, since the constructor throws
     * first.
     */
    public final String deviceId;
    /**
     * Always 1 to 5 once constructed: the larger of the SNMP value and any value derived from
     * deviceId, then range checked.
     */
    public final int hrDeviceStatus;
    /**
     * Always 1 to 5 once constructed, merged and checked the same way as hrDeviceStatus.
     */
    public final int hrPrinterStatus;
    /**
     * Non-negative: the first byte of the SNMP error octets, raised by any deviceId-derived flag;
     * a value still below zero after the merge is rejected.
     */
    public final int hrPrinterDetectedErrorState;
    /**
     * Name string from the reply's first binding; never empty.
     */
    public final String sysName;

    /**
     * Inclusive bounds checked after the merge, matching the ranges of the DEVICE_STATUS_ and
     * PRINTER_STATUS_ constants.
     */
    private final static int MAX_hrDeviceStatus = 5;
    private final static int MIN_hrDeviceStatus = 1;
    private final static int MAX_hrPrinterStatus = 5;
    private final static int MIN_hrPrinterStatus = 1;

    /**
     * Constructs an DeviceStatus record
     * @throws ProtocolException if the reply is malformed or reports an error
     */
    public DeviceStatus(DatagramPacket pkt) throws ProtocolException {
        // extract fields
        SnmpParser parser = new SnmpParser(pkt);
        int errorStatus;
        SnmpParser.OID oid;

        // Any non-zero SNMP error status rejects the whole reply before a binding is read.
        errorStatus = parser.getErrorStatus();
        if (errorStatus != 0) {
            throw new ProtocolException("SNMP error: " + errorStatus);
        }

        // The OID is kept only so the log can show which binding was empty.
        oid = parser.getOID();
        sysName = parser.getString();
        if (sysName.length() == 0) {
            Log.e(TAG, "sysName (" + oid + ") is empty");

            throw new ProtocolException("sysName is empty");
        }

        // ===========
        // device obj
        // ===========
        parser.getOID();
        // Local copies shadow the final fields so the deviceId merge can raise them before the
        // single assignment at the end.
        int hrDeviceStatus = parser.getInt();

        // ===========
        // printer obj
        // ===========
        parser.getOID();
        int hrPrinterStatus = parser.getInt();

        // ===========
        // printer detected error state
        // ===========
        parser.getOID();
        byte[] bytes = parser.getOctetString();
        int hrPrinterDetectedErrorState;
        // An empty octet string becomes -1 so that, without a deviceId status, the check after the
        // merge rejects the reply; any deviceId flag, even 0, replaces it.
        if (bytes.length == 0) {
            hrPrinterDetectedErrorState = -1;
        } else {
            // only the first byte is used
            hrPrinterDetectedErrorState = bytes[0] & 0xFF;
        }

        // ===========
        // device Id obj
        // ===========
        oid = parser.getOID();
        deviceId = parser.getString();
        if (deviceId.length() == 0) {
            Log.e(TAG, "sysName (" + oid + ") is empty");

            throw new ProtocolException("deviceId is empty");
        }

        // =============
        // parse deviceId
        // =============
        int i;
        char c;

        // The ";S:" field holds a version digit and a status character; the
        // two hex digits of the status code follow at a version dependent offset.
        i = deviceId.indexOf(";S:");
        // Only a match after position 0 is parsed; with no match the SNMP values stand alone.
        if (i > 0) {
            i += 4;
            // Both the character at i and the status character at i + 1 must exist, so the length
            // must exceed i + 1.
            if (i + 1 >= deviceId.length()) {
                throw new ProtocolException("deviceId status field is truncated");
            }
            c = deviceId.charAt(i);
            i++;
            char statusChar = deviceId.charAt(i);

            // The offset to the two hex digits depends on c: below '3' adds 12, '3' or '4' adds
            // 14, anything higher adds 18. Example: in "X;S:0380..." the ';' is at 1, so c is '3'
            // at 5, statusChar is '8' at 6, and the code is read at 6 + 14 = 20.
            if (c < '3') {
                i += 12;
            } else if (c < '5') {
                i += 14;
            } else {
                i += 18;
            }

            int deviceStatus;
            int printerStatus;
            int errorState;

            // Status character '9' sets DOWN, OTHER and ERR_DOOR_OPEN without reading the hex
            // code, so a string too short for the code is accepted here.
            if (statusChar == '9') {
                deviceStatus = DEVICE_STATUS_DOWN;
                printerStatus = PRINTER_STATUS_OTHER;
                errorState = ERR_DOOR_OPEN;
            } else {
                int status;
                String sStatus;
                // substring needs both digits in range; without this check it would throw
                // StringIndexOutOfBoundsException instead of ProtocolException.
                if (i + 2 > deviceId.length()) {
                    throw new ProtocolException("deviceId status code is truncated");
                }
                sStatus = deviceId.substring(i, i+2);
                try {
                    // Parsed as base 16, so "0E" gives 14 and "3c" gives 60; parseInt also accepts
                    // a sign, so "-1" gives -1, which falls to the last branch.
                    status = Integer.parseInt(sStatus, 16);
                } catch (NumberFormatException e) {
                    throw new ProtocolException("Invalid deviceId status code: "
                            + sStatus);
                }

                if (status == 0x00) {
                    // ready (idle)
                    deviceStatus = DEVICE_STATUS_RUNNING;
                    printerStatus = PRINTER_STATUS_IDLE;
                    errorState = 0x0000;
                } else if (status == 0x02
                        || status == 0x04
                        || status == 0x05) {
                    // printing
                    deviceStatus = DEVICE_STATUS_RUNNING;
                    printerStatus = PRINTER_STATUS_PRINTING;
                    errorState = 0x0000;
                } else if (status == 0x09) {
                    deviceStatus = DEVICE_STATUS_DOWN;
                    printerStatus = PRINTER_STATUS_OTHER;
                    errorState = ERR_NO_PAPER;
                } else if (status == 0x0E || status == 0x10) {
                    // jammed
                    deviceStatus = DEVICE_STATUS_DOWN;
                    printerStatus = PRINTER_STATUS_OTHER;
                    errorState = ERR_JAMMED;
                } else if (status == 0x0C || status == 0x17) {
                    deviceStatus = DEVICE_STATUS_DOWN;
                    printerStatus = PRINTER_STATUS_OTHER;
                    errorState = ERR_SVCREQ;
                } else if (status == 0x0F || status == 0x3C) {
                    deviceStatus = DEVICE_STATUS_DOWN;
                    printerStatus = PRINTER_STATUS_OTHER;
                    errorState = ERR_SVCREQ;
                } else if (status == 0x1A || status == 0x31) {
                    deviceStatus = DEVICE_STATUS_WARNING;
                    printerStatus = PRINTER_STATUS_IDLE;
                    errorState = ERR_SVCREQ;
                } else {
                    // Any code not listed maps to UNKNOWN device and printer values with no error
                    // flags.
                    deviceStatus = DEVICE_STATUS_UNKNOWN;
                    printerStatus = PRINTER_STATUS_UNKNOWN;
                    errorState = 0x0000;
                }
            }

            // keep the more severe of the SNMP and deviceId values
            if (deviceStatus > hrDeviceStatus) {
                hrDeviceStatus = deviceStatus;
            }
            if (printerStatus > hrPrinterStatus) {
                hrPrinterStatus = printerStatus;
            }
            if (errorState > hrPrinterDetectedErrorState) {
                hrPrinterDetectedErrorState = errorState;
            }
        }

        // Checked after the merge, so an SNMP value below 1 can still be raised into range by a
        // deviceId value, but one above 5 always fails.
        if (hrDeviceStatus < MIN_hrDeviceStatus
                || hrDeviceStatus > MAX_hrDeviceStatus) {
            throw new ProtocolException("Invalid hrDeviceStatus: "
                    + hrDeviceStatus);
        }

        if (hrPrinterStatus < MIN_hrPrinterStatus
                || hrPrinterStatus > MAX_hrPrinterStatus) {
            throw new ProtocolException("Invalid hrDeviceStatus: "
                    + hrPrinterStatus);
        }

        // Only -1 can reach here, meaning an empty SNMP error string with no ";S:" status merged.
        if (hrPrinterDetectedErrorState < 0) {
            throw new ProtocolException("hrPrinterDetectedErrorState is empty");
        }

        // The final fields are assigned only after every check has passed.
        this.hrDeviceStatus = hrDeviceStatus;
        this.hrPrinterStatus = hrPrinterStatus;
        this.hrPrinterDetectedErrorState = hrPrinterDetectedErrorState;

        parser.finish();
    }

    /**
     * Maps device status alone: UNKNOWN gives OFFLINE, RUNNING or WARNING give ONLINE, TESTING or
     * DOWN give BUSY; hrPrinterStatus and the error flags play no part.
     */
    public PrinterStatus getPrinterStatus() {
        PrinterStatus printerStatus = null;

        if (hrDeviceStatus == DEVICE_STATUS_UNKNOWN) {
            printerStatus = PrinterStatus.OFFLINE;
        }
        if (hrDeviceStatus == DEVICE_STATUS_RUNNING
                || hrDeviceStatus == DEVICE_STATUS_WARNING) {
            printerStatus = PrinterStatus.ONLINE;
        }
        if (hrDeviceStatus == DEVICE_STATUS_TESTING
                || hrDeviceStatus == DEVICE_STATUS_DOWN) {
            printerStatus = PrinterStatus.BUSY;
        }

        // Any other value also yields OFFLINE, so the result is never null.
        if (printerStatus == null) {
            printerStatus = PrinterStatus.OFFLINE;
        }

        return printerStatus;
    }

    /**
     * Creates a query datagram for the SNMP port of the given address
     */
    public static DatagramPacket mkQueryPacket(InetAddress addr) {
        // 161 is the standard SNMP port.
        return new DatagramPacket(SNMP_PKT, SNMP_PKT.length, addr, 161);
    }

    /**
     * Blocking call that sends one query from a fresh socket and waits up to timeout milliseconds
     * for one datagram; 0 means wait forever, as DatagramSocket.setSoTimeout defines.
     */
    public static DeviceStatus get(InetAddress ipAddress, int timeout)
            throws SocketTimeoutException, ProtocolException, IOException {

        // A reply longer than 4096 bytes is cut to the buffer length by DatagramSocket.receive.
        byte[] pktBuffer = new byte[4096];

        DatagramPacket reply;
        reply = new DatagramPacket(pktBuffer, pktBuffer.length);

        DatagramSocket socket;
        socket = new DatagramSocket();

        try {
            socket.send(DeviceStatus.mkQueryPacket(ipAddress));
            // Set before receive, the only call here that the timeout governs.
            socket.setSoTimeout(timeout);
            socket.receive(reply); // throws SocketTimeoutException on timeout
        } finally {
            // The socket closes whether receive returns or throws; the reply stays in pktBuffer,
            // so parsing after close still works.
            socket.close();
        }

        // The first datagram to arrive is parsed, and a malformed one surfaces as
        // ProtocolException.
        return new DeviceStatus(reply);
    }

    @Override
    public String toString() {
        // Example: deviceId "ID", device status 2, printer status 3 and errors 0x40 give
        // "ID,2,3,40".
        return deviceId + ","
                + Integer.toHexString(hrDeviceStatus) + ","
                + Integer.toHexString(hrPrinterStatus) + ","
                + Integer.toHexString(hrPrinterDetectedErrorState);
    }

}
