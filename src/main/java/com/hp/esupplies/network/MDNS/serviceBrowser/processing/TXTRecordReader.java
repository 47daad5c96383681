/*
 * Walks a TXT record's bytes one length-prefixed string at a time. fPosition keeps its place, so
 * repeated calls of readNextProperty return the properties in order until the bytes run out.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import java.nio.charset.Charset;

/**
 * Reads the "key=value" strings of a DNS TXT record (RFC 6763, 6), each led by its length byte.
 */
final class TXTRecordReader {
  private static final Charset kUTF8 = Charset.forName("UTF-8");

  private final byte[] fData;
  private int fPosition = 0;

  TXTRecordReader(final byte[] aData) {
    this.fData = aData;
  }

  /**
   * Puts the next property's key and value into the builders (cleared first); a string without
   * '=' gives an empty value. Returns false when no property is left.
   */
  boolean readNextProperty(final StringBuilder aName, final StringBuilder aValue) {
    // Cleared before the end check, so the builders are empty also when false is returned.
    aName.setLength(0);
    aValue.setLength(0);
    if (fPosition >= fData.length) {
      return false;
    }
    // Masked so the byte is read as unsigned, 0 to 255.
    final int theLength = fData[fPosition++] & 0xFF;
    // A length that runs past the data is cut at its end instead of failing. A zero length gives
    // an empty name and value but still returns true.
    final int theEnd = Math.min(fPosition + theLength, fData.length);
    final String theEntry = new String(fData, fPosition, theEnd - fPosition, kUTF8);
    fPosition = theEnd;
    // Only the first '=' splits the string: "a=b=c" gives the name "a" and the value "b=c".
    final int theSeparator = theEntry.indexOf('=');
    if (theSeparator < 0) {
      aName.append(theEntry);
    } else {
      aName.append(theEntry, 0, theSeparator);
      aValue.append(theEntry, theSeparator + 1, theEntry.length());
    }
    return true;
  }
}
