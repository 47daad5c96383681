/*
 * Turns one SNMP reply datagram into a single discovery packet keyed as the SNMP bundle. It reads
 * two variable bindings in order, the system name and then the device ID. It splits the ID at ';'
 * and at each field's first ':', and stores the fields under upper-cased keys. Three long field
 * names are mapped to the short keys SnmpBundleUtils defines.
 */
package com.hp.discovery.core.snmp;

import android.os.Bundle;

import com.hp.discovery.core.DiscoveryPacket;

import java.net.DatagramPacket;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a printer's answer to the SNMP probe: its system name and its IEEE 1284 device ID
 * ("MFG:HP;MDL:...;CMD:...;"), whose fields become the entries of the "SNMP-UDP" bundle.
 */
final class SnmpParser {
    static final String SYSTEM_NAME_KEY = "sysName";

    private SnmpParser() {
    }

    static List<DiscoveryPacket> parse(DatagramPacket packet) throws ProtocolException {
        com.hp.eprint.local.net.SnmpParser reader = new com.hp.eprint.local.net.SnmpParser(packet);
        // A nonzero error status makes the parse fail before any value is read.
        if (reader.getErrorStatus() != 0) {
            throw new ProtocolException("SNMP error: " + reader.getErrorStatus());
        }
        // The OIDs are read only to step past them and their content is not checked, so the order
        // of the values alone decides which is the name and which is the ID.
        reader.getOID();
        String sysName = reader.getString();
        reader.getOID();
        String deviceId = reader.getString();

        Bundle fields = new Bundle();
        fields.putString(SYSTEM_NAME_KEY, sysName);
        for (String field : deviceId.split(";")) {
            // Fields without a colon, or starting with one such as ':x', have no key and are
            // skipped. Values may themselves contain ':' because only the first colon splits.
            int colon = field.indexOf(':');
            if (colon > 0) {
                String key = field.substring(0, colon).trim().toUpperCase();
                if (key.equals("MANUFACTURER")) {
                    key = SnmpBundleUtils.MANUFACTURER_KEY;
                } else if (key.equals("MODEL")) {
                    key = SnmpBundleUtils.MODEL_KEY;
                } else if (key.equals("COMMAND SET")) {
                    key = SnmpBundleUtils.COMMAND_KEY;
                }
                // The first value for a key wins, so 'MDL:A;MDL:B' stores MDL=A. The key sysName
                // is mixed-case, so an upper-cased device ID key never replaces it.
                if (!fields.containsKey(key)) {
                    fields.putString(key, field.substring(colon + 1).trim());
                }
            }
        }
        List<DiscoveryPacket> result = new ArrayList<DiscoveryPacket>(1);
        result.add(new DiscoveryPacket(packet.getAddress(), SnmpBundleUtils.SNMP_BUNDLE_KEY, fields));
        return result;
    }
}
