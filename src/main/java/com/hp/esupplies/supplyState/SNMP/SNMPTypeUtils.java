/*
 * Classifies decoded BER headers by testing whether every bit of a mask is set in the header's
 * type byte; a null header never matches.
 */
package com.hp.esupplies.supplyState.SNMP;

public final class SNMPTypeUtils {
  public static boolean isPrimitiveInteger(final SNMPDecoder.HeaderInfo aHeaderInfo) {
    return aHeaderInfo != null && ((aHeaderInfo.type & 0x02) == 0x02);
  }
  
  public static boolean isPrimitiveOctetString(final SNMPDecoder.HeaderInfo aHeaderInfo) {
    return aHeaderInfo != null && ((aHeaderInfo.type & 0x04) == 0x04);
  }
  
  public static boolean isPrimitiveOID(final SNMPDecoder.HeaderInfo aHeaderInfo) {
    return aHeaderInfo != null && ((aHeaderInfo.type & 0x06) == 0x06);
  }
  
  public static boolean isSequenceConstructor(final SNMPDecoder.HeaderInfo aHeaderInfo) {
    // For example, a type of 0x30 has both mask bits set and passes this check.
    return aHeaderInfo != null && ((aHeaderInfo.type & 0x30) == 0x30);
  }
}
