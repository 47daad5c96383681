/*
 * Holds one OID with its BER type tag and value, and converts that value for callers. Requests
 * create NULL-valued variables that encode as an OID plus NULL inside a SEQUENCE. Responses are
 * decoded from a SEQUENCE of OID and value, keeping octet strings as raw bytes and integers as
 * Integer.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SNMPVariable {
  
  public String getOID() {
    return fOID;
  }
  
  public byte getType() {
    return fType;
  }
  
  /**
   * Variable value or null
   */
  public Object getValue() {
    return fValue;
  }

  public byte[] getDataValue() {
    // Byte arrays are returned as they are, not copied; other values are turned into bytes with
    // the platform default charset.
    return (fValue == null) ? null :
              (fValue instanceof byte[]) ? (byte[])fValue : fValue.toString().getBytes();
  }

  public String getStringValue() {
    String theResult;
    if (fValue == null) {
      theResult = null;
    } else if (fValue instanceof String) {
      theResult = (String)fValue;
    } else if (fValue instanceof byte[]) {
      theResult = null;
      try {
        theResult = new String((byte[])fValue, "US-ASCII");
      } catch (UnsupportedEncodingException ex) {
        // charset not available; result stays null
      }
    } else {
      theResult = fValue.toString();
    }
    return theResult;
  }

  /**
   * @return <code>Number</code> numeric variable value for numeric variables,
   *                             <code>String</code> numeric variable value for string variables,
   *                             <code>null</code> otherwise 
   */
  public Number getNumberValue() {
    Number theValue = null;
    if (fValue != null)
      if (fValue instanceof String) {
        theValue = Integer.valueOf((String)fValue);
      } else if (fValue instanceof Number) {
        theValue = (Number)fValue;
      }
    return theValue;
  }
  
  static SNMPVariable newNullVariable(final String anOID) {
    return new SNMPVariable(anOID, (byte) 0x05, null);
  }
  
  static SNMPVariable decodeVariable(final SNMPDecoder aDecoder) throws IOException {
    SNMPVariable theVariable = null;
    SNMPDecoder.HeaderInfo theHeaderInfo = aDecoder == null ? null : aDecoder.decodeHeader();
    if (theHeaderInfo == null) 
      return null;
    // Every path after beginBlock reaches endBlock, so the block is closed even when the body is
    // not an OID followed by an octet string or integer; in those cases null is returned.
    aDecoder.beginBlock(theHeaderInfo.length);
    if (SNMPTypeUtils.isSequenceConstructor(theHeaderInfo)) {
      theHeaderInfo = aDecoder.decodeHeader();
      if (SNMPTypeUtils.isPrimitiveOID(theHeaderInfo)) {
        final String theOID = aDecoder.decodeOID(theHeaderInfo.length);
        if (theOID != null) {
          theHeaderInfo = aDecoder.decodeHeader();
          // Octet string is tested before integer: a tag of 0x02 fails the 0x04 mask and 0x04
          // fails the 0x02 mask, so each plain tag takes its own branch.
          if (SNMPTypeUtils.isPrimitiveOctetString(theHeaderInfo)) {
            // string
            final byte[] theValue = aDecoder.decodeStringBuffer(theHeaderInfo.length);
            theVariable = new SNMPVariable(theOID, (byte) 0x04, theValue);
          } else if (SNMPTypeUtils.isPrimitiveInteger(theHeaderInfo)) {
            // Integer
            final Integer theValue = aDecoder.decodeInteger(theHeaderInfo.length);
            theVariable = new SNMPVariable(theOID, (byte) 0x02, theValue);
          }
        }
      }
    }
    aDecoder.endBlock();
    return theVariable;
    
  }
  
  boolean encode(final SNMPEncoder anEncoder) throws IOException {
    boolean theResult = true;
    final SNMPEncoder theBodyEncoder = new SNMPEncoder(fOID.length() * 2 + 8);
    theBodyEncoder.encodeOID(fOID, (byte) 0x06);
    theResult = encodeValue(theBodyEncoder);
    if (theResult) {
      final byte[] theBodyData = theBodyEncoder.getData();
      anEncoder.appendData(theBodyData, (byte) 0x30);
    }
    return theResult;
  }

  /**
   * Only type 0x05 (NULL) can be encoded; any other type returns false, and encode then appends
   * nothing for this variable.
   */
  private boolean encodeValue(final SNMPEncoder anEncoder) throws IOException {
    boolean theResult = true;
    switch (fType) {
      case 0x05: {
        anEncoder.encodeNullValue(fType);
        break;
      }
      default: theResult = false;
    }
    return theResult;
  }
  
  private SNMPVariable(final String anOID, final byte aType, final Object aValue) {
    fOID = anOID;
    fType = aType;
    fValue = aValue;
  }
  
  private final String fOID;
  
  private final byte fType;
  
  private final Object fValue;
}
