/*
 * Sends SNMP get and get-next requests over UDP to one address and port and returns the decoded
 * reply, or null. Each request takes the next id from a counter, is encoded and sent, and is
 * resent up to five times when no reply arrives within a second or the reply carries another id.
 * One socket, created on the first send, and one receive buffer serve every call, and close()
 * releases the socket.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SNMPRequestProcessor implements ISNMPRequestProcessor {
  
  /** Sends to the SNMP port, or to the port of the "com.hp.esupplies.snmp.port" setting. */
  public SNMPRequestProcessor(final InetAddress anAddress) {
    // Integer.getInteger reads a system property, falling back to 161 when it is unset or not a
    // number.
    this(anAddress, Integer.getInteger(kPORT_SETTING, kDEFAULT_PORT));
  }
  
  public SNMPRequestProcessor(final InetAddress anAddress, final int aPort) {
    fAddress = anAddress;
    fPort = aPort;
  }

  @Override
  public void close() {
    if (fSocket != null) {
      fSocket.close();
    }
  }
  
  @Override
  public SNMPMessage sendGetRequest(final String ...anOIDS) throws IOException, SocketException {
    // Post-increment gives the first request id 1 and the next one id 2.
    final SNMPMessage theRequest = SNMPMessage.newMessageForGetRequest(fRequestId++, anOIDS);
    return sendRequest(theRequest);
  }

  @Override
  public SNMPMessage sendGetNextRequest(final String ...anOIDS) throws IOException, SocketException {
    final SNMPMessage theRequest = SNMPMessage.newMessageForGetNextRequest(fRequestId++, anOIDS);
    return sendRequest(theRequest);
  }

  private SNMPMessage sendRequest(final SNMPMessage aRequest) throws IOException, SocketException {
    final byte[] theRequestData = (aRequest == null) ? null : aRequest.encodeRequest();
    final int theRequestLength = (theRequestData != null) ? theRequestData.length : 0;
    // Nothing is sent when there is no request or it encodes to no bytes.
    if (theRequestLength == 0)
      return null;
    final DatagramPacket theRequestPacket = new DatagramPacket(theRequestData, theRequestLength, fAddress, fPort);
    final DatagramSocket theSocket = getSocket();
    SNMPMessage theResult = null;
    for (int i = 0; i < kRETRY_COUNT; ++i) {
      theSocket.send(theRequestPacket);
      final DatagramPacket theResponsePacket = new DatagramPacket(fReceiveBufferer, kRECEIVE_BUFFER_SIZE);
      // A timeout here only moves on to the next attempt, so a silent agent costs about five
      // seconds before null is returned.
      try {
        theSocket.receive(theResponsePacket);
        final byte[] theResponseData = theResponsePacket.getData();
        if (theResponseData != null && theResponseData.length != 0) {
          theResult = SNMPMessage.decodeResponse(theResponseData);
          // A failed decode also ends the loop, while a reply with another id is dropped and the
          // request resent.
          if (theResult == null || theResult.getRequestId() == aRequest.getRequestId())
            break;
          theResult = null;
        }
      } catch (SocketTimeoutException ex) {
        // expected error; do nothing
      }
    }
    return theResult;
  }
  
  private DatagramSocket getSocket() throws SocketException {
    if (fSocket == null) {
      fSocket = new DatagramSocket();
      // The timeout is in milliseconds.
      fSocket.setSoTimeout(kSOCKET_TIMEOUT);
      fSocket.setSendBufferSize(kSEND_BUFFER_SIZE);
      fSocket.setReceiveBufferSize(kRECEIVE_BUFFER_SIZE);
    }
    return fSocket;
  }
  
  /**
   * DatagramSocket instance created only when first request sent
   */
  private DatagramSocket fSocket = null;
  
  /**
   * Increments once per request, even when nothing is sent.
   */
  private int fRequestId = 1;
  
  private final InetAddress fAddress;
  
  private final int fPort;
  
  /**
   * Reused by every receive, and the same size as the socket's receive buffer.
   */
  private final byte[] fReceiveBufferer = new byte[kRECEIVE_BUFFER_SIZE];
  
  private static final int kDEFAULT_PORT = 161;

  private static final String kPORT_SETTING = "com.hp.esupplies.snmp.port";
  
  private static final int kSOCKET_TIMEOUT = 1000;
  
  private static final int kSEND_BUFFER_SIZE = 512;
  
  private static final int kRECEIVE_BUFFER_SIZE = 1024;
  
  private static final int kRETRY_COUNT = 5;
 
}
