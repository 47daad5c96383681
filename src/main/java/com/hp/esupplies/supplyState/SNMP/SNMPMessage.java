/*
 * Builds SNMP get and get-next request messages, encodes them to BER bytes and parses response
 * datagrams back into messages. The factories build a PDU with one NULL-valued variable per OID.
 * encodeRequest writes version, community and that PDU inside an outer SEQUENCE. decodeResponse
 * reads the same fields in the same order and hands the rest of the stream to SNMPPDU.decodePDU.
 * Any input that does not match this layout gives null rather than an exception.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;

public final class SNMPMessage {
  public static final int kSNMP_NO_ERROR = 0;
  public static final int kSNMP_RESPONSE_TOO_LARGE_ERROR = 1;
  public static final int kSNMP_NO_SUCH_NAME_ERROR = 2;
  public static final int kSNMP_BAD_VALUE_ERROR = 3;
  public static final int kSNMP_READ_ONLY_ERROR = 4;
  public static final int kSNMP_GENERIC_ERROR = 5;
  
  /**
   * Command codes passed through to the SNMPPDU constructor; because they are private, requests
   * can only be get or get-next.
   */
  private static final int kSNMP_GET_COMMAND = -96;
  private static final int kSNMP_GET_NEXT_COMMAND = -95;
  
  /**
   * Every request built here uses community "public" and version 0, the value SNMPv1 puts in the
   * version field.
   */
  private static final String kDEFAULT_COMMUNITY = "public";
  private static final int kDEFAULT_VERSION = 0;
  
  public static SNMPMessage newMessageForGetRequest(final int aRequestId, final String ...anOIDS) {
    return newMessageForRequest(aRequestId, kSNMP_GET_COMMAND, anOIDS);
  }
  
  public static SNMPMessage newMessageForGetNextRequest(final int aRequestId, final String ...anOIDS) {
    return newMessageForRequest(aRequestId, kSNMP_GET_NEXT_COMMAND, anOIDS);
  }

  /**
   * Writes version (INTEGER, 0x02), community (OCTET STRING, 0x04) and the PDU into a body buffer
   * first, so the body length is known when the outer SEQUENCE header (0x30) is put in front of
   * it.
   */
  public byte[] encodeRequest() throws IOException {
    final SNMPEncoder theBodyEncoder = new SNMPEncoder(1024); // initial buffer capacity 1K
    theBodyEncoder.encodeIntValue(fVersion, (byte) 0x02);
    theBodyEncoder.encodeString(fCommunity, (byte) 0x04);
    if (fPDU != null)
      fPDU.encode(theBodyEncoder);
    final byte[] theBodyData = theBodyEncoder.getData();
    final SNMPEncoder theHeaderEncoder = new SNMPEncoder(theBodyData.length + 4);
    theHeaderEncoder.appendData(theBodyData, (byte) 0x30);
    return theHeaderEncoder.getData();
  }
  
  /**
   * Reads strictly in wire order: outer SEQUENCE, version INTEGER, community OCTET STRING, then
   * the PDU; each decodeHeader call consumes the next tag and length. Null or empty input, a
   * zero-length or non-sequence outer header, or any missing field gives null, while IOExceptions
   * from the decoder propagate.
   */
  public static SNMPMessage decodeResponse(final byte[] aData) throws IOException {
    if (aData == null || aData.length == 0)
      return null;
    final SNMPDecoder theDecoder = new SNMPDecoder(new ByteArrayInputStream(aData));
    SNMPDecoder.HeaderInfo theHeaderInfo = theDecoder.decodeHeader();
    if (theHeaderInfo == null || theHeaderInfo.length == 0 || !SNMPTypeUtils.isSequenceConstructor(theHeaderInfo))
      return null;
    
    theHeaderInfo = theDecoder.decodeHeader();
    final Integer theVersion = SNMPTypeUtils.isPrimitiveInteger(theHeaderInfo) 
                                      ? theDecoder.decodeInteger(theHeaderInfo.length) : null;
    if (theVersion == null) 
      return null;
    theHeaderInfo = theDecoder.decodeHeader();
    final String theCommunity = SNMPTypeUtils.isPrimitiveOctetString(theHeaderInfo) 
                                      ? theDecoder.decodeString(theHeaderInfo.length) : null;
    if (theCommunity == null) 
      return null;
    final SNMPPDU thePDU = SNMPPDU.decodePDU(theDecoder);
    return (thePDU == null) ? null : new SNMPMessage(theCommunity, theVersion, thePDU);
  }

  public int getVersion() {
    return fVersion;
  }
  
  public String getCommunity() {
    return fCommunity;
  }
  
  /**
   * fPDU is never null, because both factories only call the constructor with a PDU they created
   * or decoded successfully.
   */
  public int getRequestId() {
    return fPDU.getRequestId();
  }

  public int getErrorStatus() {
    return fPDU.getErrorStatus();
  }
  
  public int geterrorIndex() {
    return fPDU.geterrorIndex();
  }
  
  /**
   * @return NonNull
   */
  public Collection<? extends SNMPVariable> getVariables() {
    return fPDU.getVariablesList().getVariables();
  }

  private static SNMPMessage newMessageForRequest(final int aRequestId, 
                                                  final int aCommend, final String ...anOIDS) {
    if (anOIDS == null || anOIDS.length == 0) 
      return null;
    final SNMPPDU thePDU = new SNMPPDU(aCommend, aRequestId);
    for (final String theOID : anOIDS)
      if (theOID != null) {
        final SNMPVariable theVariable = SNMPVariable.newNullVariable(theOID);
        thePDU.getVariablesList().addVariable(theVariable);
      }
    return (thePDU.getVariablesList().getVariables().size() == 0)
              ? null : new SNMPMessage(kDEFAULT_COMMUNITY, kDEFAULT_VERSION, thePDU);
  }

  private SNMPMessage(final String aCommunity, final int aVersion, final SNMPPDU aPDU) {
    fCommunity = aCommunity;
    fVersion = aVersion;
    fPDU = aPDU;
  }
  
  private final String fCommunity;
  
  private final int fVersion;
  
  private final SNMPPDU fPDU;
}
