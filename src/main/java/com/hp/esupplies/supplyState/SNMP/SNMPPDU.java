/*
 * Reads and writes the PDU inside an SNMP message through the package's BER decoder and encoder.
 * decodePDU checks the outer tag, then reads the request id, error status and error index as
 * integers, and the variable list inside a block of the PDU's length. It returns null at the first
 * element that does not fit. encode writes the same fields in the same order under the command
 * byte.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;

/**
 * An SNMP v1 PDU: the command (GetRequest 0xA0, GetNextRequest 0xA1, GetResponse 0xA2), the
 * request id, error status and index, and the variable bindings.
 */
final class SNMPPDU {
  private static final byte kINTEGER_TYPE = 0x02;

  static SNMPPDU decodePDU(final SNMPDecoder aDecoder) throws IOException {
    final SNMPDecoder.HeaderInfo theHeaderInfo = aDecoder.decodeHeader();
    // context specific, constructed
    if (theHeaderInfo == null || (theHeaderInfo.type & 0xE0) != 0xA0)
      return null;
    // Bounds the reads that follow to the PDU's declared length until endBlock.
    aDecoder.beginBlock(theHeaderInfo.length);
    final Integer theRequestId = decodeInteger(aDecoder);
    final Integer theErrorStatus = decodeInteger(aDecoder);
    final Integer theErrorIndex = decodeInteger(aDecoder);
    // If any of the three is not a primitive integer, the whole PDU is null.
    if (theRequestId == null || theErrorStatus == null || theErrorIndex == null)
      return null;
    final SNMPVariablesList theVariables = SNMPVariablesList.decodeVariablesList(aDecoder);
    aDecoder.endBlock();
    if (theVariables == null)
      return null;
    // The command is the tag byte as received, e.g. 0xA2 for a response.
    final SNMPPDU thePDU = new SNMPPDU(theHeaderInfo.type, theRequestId, theVariables);
    thePDU.fErrorStatus = theErrorStatus;
    thePDU.fErrorIndex = theErrorIndex;
    return thePDU;
  }

  private static Integer decodeInteger(final SNMPDecoder aDecoder) throws IOException {
    final SNMPDecoder.HeaderInfo theHeaderInfo = aDecoder.decodeHeader();
    // Null when the next element is not a primitive integer, which decodePDU turns into a null
    // PDU.
    return SNMPTypeUtils.isPrimitiveInteger(theHeaderInfo) ? aDecoder.decodeInteger(theHeaderInfo.length) : null;
  }

  /**
   * For building a request: the variable list starts empty, and the error status and index are 0.
   */
  SNMPPDU(final int aCommand, final int aRequestId) {
    this(aCommand, aRequestId, new SNMPVariablesList());
  }

  private SNMPPDU(final int aCommand, final int aRequestId, final SNMPVariablesList aVariables) {
    fCommand = aCommand;
    fRequestId = aRequestId;
    fVariables = aVariables;
  }

  void encode(final SNMPEncoder anEncoder) throws IOException {
    // The body is encoded on its own first, so its whole length is known when appendData writes it
    // after the command byte.
    final SNMPEncoder theBodyEncoder = new SNMPEncoder(1024);
    theBodyEncoder.encodeIntValue(fRequestId, kINTEGER_TYPE);
    theBodyEncoder.encodeIntValue(fErrorStatus, kINTEGER_TYPE);
    theBodyEncoder.encodeIntValue(fErrorIndex, kINTEGER_TYPE);
    fVariables.encode(theBodyEncoder);
    anEncoder.appendData(theBodyEncoder.getData(), (byte) fCommand);
  }

  int getRequestId() {
    return fRequestId;
  }

  int getErrorStatus() {
    return fErrorStatus;
  }

  int geterrorIndex() {
    return fErrorIndex;
  }

  SNMPVariablesList getVariablesList() {
    return fVariables;
  }

  private final int fCommand;
  private final int fRequestId;
  private final SNMPVariablesList fVariables;
  /**
   * Not final because decodePDU sets them after construction; they stay 0 for a PDU built to be
   * sent.
   */
  private int fErrorStatus = 0;
  private int fErrorIndex = 0;
}
