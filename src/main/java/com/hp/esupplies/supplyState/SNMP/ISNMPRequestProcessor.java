/*
 * Sends SNMP get and get-next requests for one or more OIDs, returns the reply message, and
 * releases its resources on close.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;
import java.net.SocketException;

public interface ISNMPRequestProcessor {

    public void close();

    public SNMPMessage sendGetRequest(String... theOIDs) throws IOException, SocketException;

    public SNMPMessage sendGetNextRequest(String... theOIDs) throws IOException, SocketException;
}
