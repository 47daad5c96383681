/*
 * Wraps a parser built from one received datagram; building it may throw when the packet cannot be
 * read. The error status can be read at once, but getDuplexValue returns -1 until parseBody has
 * run.
 */
package com.hp.eprint.snmp;

import com.hp.eprint.local.net.SnmpParser;

import java.net.DatagramPacket;
import java.net.ProtocolException;

/**
 * The answer to a single-variable SNMP GET: its error status, and once the body is parsed, the
 * integer value of the variable (for the duplex query, the media path type).
 */
public final class SnmpResponse {
    private final SnmpParser parser;
    /**
     * Stays -1 until parseBody succeeds; a parse that throws leaves it unchanged.
     */
    private int duplexValue = -1;

    public SnmpResponse(DatagramPacket packet) throws ProtocolException {
        this.parser = new SnmpParser(packet);
    }

    public int getStatus() {
        return parser.getErrorStatus();
    }

    public void parseBody() throws ProtocolException {
        // The result is unused; the call consumes the variable's OID, which comes before its value
        // in the binding.
        parser.getOID();
        duplexValue = parser.getInt();
    }

    public int getDuplexValue() {
        return duplexValue;
    }
}
