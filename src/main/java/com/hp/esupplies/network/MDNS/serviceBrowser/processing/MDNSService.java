/*
 * Holds one discovered network service: its full name and type, plus the latest SRV (host and
 * port) and TXT (key/value) data. If no type is given, it is taken from the name's suffix among
 * the known types. Construction throws IllegalArgumentException when the name is null or empty or
 * no type can be found. updateSRVRecord and updateTXTRecord build a complete new info object and
 * swap it in through an AtomicReference. Readers therefore see either the old object or the new
 * one, and an update that fails to parse keeps the old one.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class MDNSService implements INetworkService {
  /**
   * Suffixes are tried in this order and the first match wins.
   */
  private static final String[] kKNOWN_SERVICE_TYPES = new String[] {
                                                         "_pdl-datastream._tcp.local."
                                                       , "_ipp._tcp.local."
                                                   };

  private final String fName;
  private final String fType;
  private final String fShortName;
  private final long fCreationTime;
  private final AtomicReference<IServiceInfo> fSRVRecord = new AtomicReference<IServiceInfo>(null);
  private final AtomicReference<IDiscoveryInfo> fTXTRecord = new AtomicReference<IDiscoveryInfo>(null);

  public final static String kUSB_MFG_DISCOVERY_KEY = "usb_MFG";
  public final static String kUSB_MDL_DISCOVERY_KEY = "usb_MDL";
  public final static String kPRODUCT_DISCOVERY_KEY = "product";
  public final static String kTY_DISCOVERY_KEY = "ty";

  private static String getTypeForName(final String aServiceName) {
    // Null is returned for a null or empty name, or when no known suffix matches.
    final String theType = null;
    if ((aServiceName != null) && (aServiceName.length() != 0)) {
      for (final String theKnownType : kKNOWN_SERVICE_TYPES) {
        if (aServiceName.endsWith(theKnownType)) {
          return theKnownType;
        }
      }
    }

    return theType;
  }

  public MDNSService(final String aServiceName, final String aServiceType, final long aCreationTime)
    throws IllegalArgumentException {
    this.fName = aServiceName;
    // For example, "Printer._ipp._tcp.local." with a null type gets "_ipp._tcp.local.".
    this.fType = aServiceType == null ? getTypeForName(aServiceName) : aServiceType;
    if ((this.fName == null) || (this.fType == null) || (this.fName.length() == 0)) {
      Logger.traceFormat("MDNS - incorrect service: %s - %s", (this.fName != null ? this.fName : "null"), (this.fType != null ? this.fType : "null"));
      throw new IllegalArgumentException();
    }

    // replace removes every occurrence of "." plus the type, not only the suffix;
    // "Printer._ipp._tcp.local." becomes "Printer".
    this.fShortName = this.fName.replace("." + this.fType, "");
    this.fCreationTime = aCreationTime;
  }

  @Override
  public IServiceInfo getServiceInfo() {
    return this.fSRVRecord.get();
  }

  @Override
  public IDiscoveryInfo getDiscoveryInfo() {
    final INetworkService.IDiscoveryInfo theTXT = this.fTXTRecord.get();
    return (theTXT);
  }

  @Override
  public String getName() {
    return (this.fName);
  }

  @Override
  public String getType() {
    return (this.fType);
  }

  @Override
  public String getShortName() {
    return this.fShortName;
  }

  final long getCreationTime() {
    return this.fCreationTime;
  }

  /**
   * Returns false and keeps the previous SRV info when the record or its server info or host name
   * is missing; aCurrentTime is unboxed, so it must not be null.
   */
  final boolean updateSRVRecord(final DNSRecord aRecord, final Long aCurrentTime) {
    boolean theResult = false;
    try {
      this.fSRVRecord.set(new MDNSSRVRecord(aRecord, aCurrentTime));
      theResult = true;
    }
    catch (final IllegalArgumentException e) {
    }
    return theResult;
  }

  /**
   * Returns false and keeps the previous TXT info when the record has no byte data; aCurrentTime
   * must not be null.
   */
  final boolean updateTXTRecord(final DNSRecord aRecord, final Long aCurrentTime) {
    boolean theResult = false;
    try {
      this.fTXTRecord.set(new MDNSTXTRecord(aRecord, aCurrentTime));
      theResult = true;
    }
    catch (final IllegalArgumentException e) {
    }
    return theResult;
  }

  private static class MDNSSRVRecord implements IServiceInfo {
    private final String fHostName;
    private final int fPort;
    private final long fExpirationTime;

    MDNSSRVRecord(final DNSRecord aRecord, final Long aCurrentTime)
      throws IllegalArgumentException {
      final DNSRecord.IRecordData theData = aRecord != null ? aRecord.getData() : null;
      // The record data is cast to IServerInfo, so this expects an SRV record.
      final DNSRecord.IRecordData.IServerInfo theServerInfo = theData != null ? (DNSRecord.IRecordData.IServerInfo)theData.getData() : null;

      this.fHostName = theServerInfo != null ? theServerInfo.getHostName() : null;
      if (this.fHostName == null) {
        throw new IllegalArgumentException();
      }

      this.fPort = theServerInfo.getPort();
      // TTL is in seconds and is converted to milliseconds: current time 1000 with TTL 120 gives
      // 121000.
      this.fExpirationTime = aCurrentTime.longValue() + (aRecord.getTTL() * 1000);
    }

    public String getHost() {
      return this.fHostName;
    }

    public int getPort() {
      return this.fPort;
    }

    public long getExpirationTime() {
      return this.fExpirationTime;
    }
  }

  private static class MDNSTXTRecord implements IDiscoveryInfo {
    /**
     * Case-insensitive ordering, so a lookup with "USB_MFG" finds the stored "usb_mfg".
     */
    private final Map<String, String> fData = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final long fExpirationTime;

    MDNSTXTRecord(final DNSRecord aRecord, final Long aCurrentTime)
      throws IllegalArgumentException {
      byte[] theTXTData = null;
      final DNSRecord.IRecordData theData = aRecord != null ? aRecord.getData() : null;
      if (theData != null) {
        theTXTData = (byte[])theData.getData();
      }

      if (theTXTData == null) {
        throw new IllegalArgumentException();
      }

      final TXTRecordReader theReader = new TXTRecordReader(theTXTData);
      final StringBuilder thePropertyNameBuilder = new StringBuilder();
      final StringBuilder thePropertyValueBuilder = new StringBuilder();
      // Each property read fills the name and value builders. Keys are lower-cased with the US
      // locale, and pairs with an empty name or empty value are not stored. A repeated key keeps
      // its last value.
      while (theReader.readNextProperty(thePropertyNameBuilder, thePropertyValueBuilder)) {
        if (thePropertyNameBuilder.length() > 0) {
          final String theName = thePropertyNameBuilder.toString().toLowerCase(Locale.US);
          if (thePropertyValueBuilder.length() > 0) {
            final String theValue = thePropertyValueBuilder.toString();
            this.fData.put(theName, theValue);
          }
        }
      }

      this.fExpirationTime = aCurrentTime.longValue() + (aRecord.getTTL() * 1000);
    }

    /**
     * Returns the backing map itself, not a copy.
     */
    public Map<String, ? extends String> getData() {
      return this.fData;
    }

    @Override
    public long getExpirationTime() {
      return this.fExpirationTime;
    }
  }
}
