/*
 * Keeps the ordered variable bindings of a PDU and converts them to and from a BER SEQUENCE.
 * Variables stay in insertion order, which for requests is the OID order and for responses the
 * wire order. Null variables are never stored.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

final class SNMPVariablesList {
  
  
  public Collection<? extends SNMPVariable> getVariables() {
    return fVariables;
  }
  
  static SNMPVariablesList decodeVariablesList(final SNMPDecoder aDecoder) throws IOException {
    SNMPVariablesList theList = null;
    final SNMPDecoder.HeaderInfo theHeaderInfo = aDecoder != null ? aDecoder.decodeHeader() : null;
    if (theHeaderInfo != null && SNMPTypeUtils.isSequenceConstructor(theHeaderInfo)) {
      theList = new SNMPVariablesList();
      // A zero-length sequence yields an empty list. Otherwise variables are decoded until the
      // decoder reports the block used up, and any that decode to null are dropped by addVariable.
      if (theHeaderInfo.length > 0) {
        // item(s) are contained in the block
        aDecoder.beginBlock(theHeaderInfo.length);
        do {
          final SNMPVariable theVariable = SNMPVariable.decodeVariable(aDecoder);
          theList.addVariable(theVariable);
        } while (!aDecoder.isBlockCompleted());
      }
      aDecoder.endBlock();
    }
    return theList;
  }
  
  void encode(final SNMPEncoder anEncoder) throws IOException {
    // Capacity is estimated at 128 bytes per variable.
    final SNMPEncoder theBodyEncoder = new SNMPEncoder(fVariables.size() * 128); // should fit maximum size
    for (final SNMPVariable theVariable : fVariables) {
      theVariable.encode(theBodyEncoder);
    }
    final byte[] theBodyData = theBodyEncoder.getData();
    anEncoder.appendData(theBodyData, (byte) 0x30);
  }
  
  void addVariable(final SNMPVariable aVariable) {
    if (aVariable != null)
      fVariables.add(aVariable);
  }
  
  private final LinkedList<SNMPVariable> fVariables =  new LinkedList<SNMPVariable>();
  
}
