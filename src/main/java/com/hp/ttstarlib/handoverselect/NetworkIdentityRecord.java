/*
 * Encodes and decodes an NDEF record of well-known type "Ni". Its payload is a 2-byte version
 * followed by type-length-value entries for Wi-Fi Direct, IPv6 and IPv4 addresses, subnet mask,
 * MAC address, DNS hostname, UUID, DNS-SD instance name, and DHCPv4, SLAAC and DHCPv6 requests.
 * Setters fill the private fields, and getRecordPayload reads those fields to build the bytes. In
 * the other direction, parseRecord walks the TLVs of the base class's mRecordPayload and fills the
 * same fields, which the getters expose, turning address bytes into InetAddress objects. Addresses
 * stay as raw byte arrays, and null marks a field as absent.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkIdentityRecord  extends HandoverSelectRecord
{
    /**
     * Filled only by parseRecord from the first two payload bytes; getRecordPayload ignores it and
     * writes its own fixed version bytes.
     */
    private int         mVersion;
    /**
     * Written as the one-byte value of TLV 0x01, and that TLV is emitted whether this is true or
     * false.
     */
    private boolean     mWiFiDirect;
    /**
     * Raw address bytes as returned by InetAddress.getAddress; the array length becomes the TLV
     * length byte when encoding.
     */
    private byte[]      mIpv6Address;
    private byte[]      mIpv4Address;
    private byte[]      mSubnetMask;
    /**
     * Kept as a ':'-separated string, both when set by the caller and when decoded; it is turned
     * into bytes only while encoding.
     */
    private String      mMacAddress;
    private String      mDnsHostname;
    private UUID        mUuid;
    private String      mDnsSdInstanceName;
    /**
     * Raw value of TLV 0x0a, which the getter exposes as an InetAddress.
     */
    private byte[]      mReqIpv6SlaacConfiguration;
    private byte[]      mReqDhcpV6AddressLease;

    /**
     * -1 marks the lease time as unset, so the getRecordPayload method leaves the lease-time bytes
     * out unless another DHCPv4 field is set. This means a real lease time of -1 can never be encoded.
     */
    private short       mDhcpV4AddressLeaseTime = -1;
    /**
     * These three arrays and the lease time share TLV 0x09. Null means unset, but an unset field
     * that comes before a set one is written as zeros.
     */
    private byte[]      mDhcpV4Ipv4Address;
    private byte[]      mDhcpV4SubnetMask;
    private byte[]      mDhcpV4Ipv4Gateway;

    /**
     * Wraps an existing NdefRecord; the fields keep their defaults (lease time -1, the rest null
     * or false) until parseRecord decodes the payload.
     */
    NetworkIdentityRecord(NdefRecord ndefRecord)
    {
        super(ndefRecord);
    }

    /**
     * The NFC Forum well-known TNF pairs with the short type name returned by getRecordType.
     */
    @Override
    byte    getRecordTnf()
    {
        return (NdefRecord.TNF_WELL_KNOWN);
    }

    /**
     * The type name is the two UTF-8 bytes of "Ni"; together with the well-known TNF it identifies
     * this record kind.
     */
    @Override
    byte[]    getRecordType()
    {
        return ("Ni".getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Builds the payload from the current fields. Each present field becomes a TLV of one type
     * byte, one length byte and the value, and the TLVs follow the version bytes. Because the
     * length is a single byte, every value must fit in 255 bytes. Stored bytes are written as they
     * are, without checking their length against the field's meaning.
     */
    @Override
    byte[]    getRecordPayload()
    {
        // The version bytes are always 1 then 0, whatever mVersion holds.
        byte[]      bVersion = new byte[2];
        bVersion[0] = 1;
        bVersion[1] = 0;

        byte[]      bWiFiDirect = new byte[1];
        bWiFiDirect[0] = mWiFiDirect ? (byte) 1 : (byte) 0;

        // The MAC string is split on ':' (setMacAddress turns '-' into ':') and converted to bytes
        // by StringUtil; parseRecord joins the bytes back into a ':'-separated hex string.
        byte[]      bMacAddress = StringUtil.stringToByteArray(mMacAddress, ":", 16);
        byte[]      bIpv6Address = mIpv6Address;
        byte[]      bIpv4Address = mIpv4Address;
        byte[]      bSubnetMask = mSubnetMask;
        byte[]      bDhcpV4SubnetMask = mDhcpV4SubnetMask;
        byte[]      bDhcpV4Ipv4Address = mDhcpV4Ipv4Address;
        byte[]      bDhcpV4Ipv4Gateway = mDhcpV4Ipv4Gateway;
        // The hostname and the DNS-SD name become byte strings through the same helper, with no
        // separator.
        byte[]      bDnsHostname = StringUtil.stringToByteArray(mDnsHostname, null, 0);
        byte[]      bUuid = null;

        // The UUID is laid out as 16 big-endian bytes with the most significant half first, the
        // order in which parseRecord reads case 0x07 back.
        if (mUuid != null)
        {
            byte[]      bLeastSignificantPart = ByteBuffer.allocate(8).putLong(mUuid.getLeastSignificantBits()).array();
            byte[]      bMostSignificantPart = ByteBuffer.allocate(8).putLong(mUuid.getMostSignificantBits()).array();
            bUuid = StringUtil.concatBytes(bMostSignificantPart, bLeastSignificantPart);
        }

        byte[]      bDnsSdInstanceName = StringUtil.stringToByteArray(mDnsSdInstanceName, null, 0);

        byte[]      bDhcpV4AddressLeaseTime = null;

        // A lease time other than -1, or any other DHCPv4 sub-field being set, contributes the 2
        // lease-time bytes to the DHCPv4 lease TLV, so the positional fields that follow stay aligned.
        if (mDhcpV4AddressLeaseTime != -1 || mDhcpV4Ipv4Address != null || mDhcpV4SubnetMask != null || mDhcpV4Ipv4Gateway != null)
            bDhcpV4AddressLeaseTime = StringUtil.shortToBytes(mDhcpV4AddressLeaseTime);
        // An unset address or mask ahead of a set field is written as zeros for the same reason.
        if (bDhcpV4Ipv4Address == null && (bDhcpV4SubnetMask != null || bDhcpV4Ipv4Gateway != null))
            bDhcpV4Ipv4Address = new byte[4];
        if (bDhcpV4SubnetMask == null && bDhcpV4Ipv4Gateway != null)
            bDhcpV4SubnetMask = new byte[4];

        byte[]      bReqIpv6SlaacConfiguration = mReqIpv6SlaacConfiguration;
        byte[]      bReqDhcpV6AddressLease = mReqDhcpV6AddressLease;

        byte[]      bWiFiDirectTlv = null;
        byte[]      bIpv6AddrTlv = null;
        byte[]      bIpv4AddrTlv = null;
        byte[]      bSubnetMaskTlv = null;
        byte[]      bMacAddressTlv = null;
        byte[]      bDnsHostnameTlv = null;
        byte[]      bUuidTlv = null;
        byte[]      bDnsSdInstanceNameTlv = null;
        byte[]      bReqDhcpV4AddressLeaseTlv = null;
        byte[]      bReqIpv6SlaacConfigurationTlv = null;
        byte[]      bReqDhcpV6AddressLeaseTlv = null;

        // Every TLV is built the same way. For example, with mWiFiDirect true the value is {1}, so
        // the TLV is 0x01 (type), 0x01 (length), 0x01 (value); false gives 0x01 0x01 0x00.
        // bWiFiDirect is allocated unconditionally above, so this TLV is always written.
        if (bWiFiDirect != null)
        {
            byte[]      bWiFiDirectType = new byte[1];
            bWiFiDirectType[0] = 0x01;
            byte[]      bWiFiDirectTl = StringUtil.concatBytes(bWiFiDirectType, new byte[] { (byte) bWiFiDirect.length });
            bWiFiDirectTlv = StringUtil.concatBytes(bWiFiDirectTl, bWiFiDirect);
        }

        // The length byte comes from the stored array: a 16-byte IPv6 address gives 0x02 0x10
        // followed by the 16 bytes.
        if (bIpv6Address != null)
        {
            byte[]      bIpv6AddrType = new byte[1];
            bIpv6AddrType[0] = 0x02;
            byte[]      bIpv6AddrTl = StringUtil.concatBytes(bIpv6AddrType, new byte[] { (byte) bIpv6Address.length });
            bIpv6AddrTlv = StringUtil.concatBytes(bIpv6AddrTl, bIpv6Address);
        }

        if (bIpv4Address != null)
        {
            byte[]      bIpv4AddrType = new byte[1];
            bIpv4AddrType[0] = 0x03;
            byte[]      bIpv4AddrTl = StringUtil.concatBytes(bIpv4AddrType, new byte[] { (byte) bIpv4Address.length });
            bIpv4AddrTlv = StringUtil.concatBytes(bIpv4AddrTl, bIpv4Address);
        }

        if (bSubnetMask != null)
        {
            byte[]      bSubnetMaskType = new byte[1];
            bSubnetMaskType[0] = 0x04;
            byte[]      bSubnetMaskTl = StringUtil.concatBytes(bSubnetMaskType, new byte[] { (byte) bSubnetMask.length });
            bSubnetMaskTlv = StringUtil.concatBytes(bSubnetMaskTl, bSubnetMask);
        }

        // The MAC TLV length is the number of bytes the string produced, 6 for a six-group
        // address.
        if (bMacAddress != null)
        {
            byte[]      bMacAddressType = new byte[1];
            bMacAddressType[0] = 0x05;
            byte[]      bMacAddressTl = StringUtil.concatBytes(bMacAddressType, new byte[] { (byte) bMacAddress.length });
            bMacAddressTlv = StringUtil.concatBytes(bMacAddressTl, bMacAddress);
        }

        if (bDnsHostname != null)
        {
            byte[]      bDnsHostnameType = { 0x06 };
            byte[]      bDnsHostnameTl = StringUtil.concatBytes(bDnsHostnameType, new byte[] { (byte) bDnsHostname.length });
            bDnsHostnameTlv = StringUtil.concatBytes(bDnsHostnameTl, bDnsHostname);
        }

        // A UUID always gives 16 bytes, so its TLV starts with 0x07 0x10.
        if (bUuid != null)
        {
            byte[]      bUuidType = new byte[1];
            bUuidType[0] = 0x07;
            byte[]      bUuidTl = StringUtil.concatBytes(bUuidType, new byte[] { (byte) bUuid.length });
            bUuidTlv = StringUtil.concatBytes(bUuidTl, bUuid);
        }

        if (bDnsSdInstanceName != null)
        {
            byte[]      bDnsSdInstanceNameType = new byte[1];
            bDnsSdInstanceNameType[0] = 0x08;
            byte[]      bDnsSdInstanceNameTl = StringUtil.concatBytes(bDnsSdInstanceNameType, new byte[] { (byte) bDnsSdInstanceName.length });
            bDnsSdInstanceNameTlv = StringUtil.concatBytes(bDnsSdInstanceNameTl, bDnsSdInstanceName);
        }

        // The DHCPv6 TLV is built before the SLAAC TLV, but the final concatenation places 0x0a
        // ahead of 0x0b, so build order has no effect on the output.
        if (bReqDhcpV6AddressLease != null)
        {
            byte[]      bReqDhcpV6AddressLeaseType = new byte[1];
            bReqDhcpV6AddressLeaseType[0] = 0x0b;
            byte[]      bReqDhcpV6AddressLeaseTl = StringUtil.concatBytes(bReqDhcpV6AddressLeaseType, new byte[] { (byte) bReqDhcpV6AddressLease.length });
            bReqDhcpV6AddressLeaseTlv = StringUtil.concatBytes(bReqDhcpV6AddressLeaseTl, bReqDhcpV6AddressLease);
        }

        if (bReqIpv6SlaacConfiguration != null)
        {
            byte[]      bReqIpv6SlaacConfigurationType = new byte[1];
            bReqIpv6SlaacConfigurationType[0] = 0x0a;
            byte[]      bReqIpv6SlaacConfigurationTl = StringUtil.concatBytes(bReqIpv6SlaacConfigurationType, new byte[] { (byte) bReqIpv6SlaacConfiguration.length });
            bReqIpv6SlaacConfigurationTlv = StringUtil.concatBytes(bReqIpv6SlaacConfigurationTl, bReqIpv6SlaacConfiguration);
        }

        // DHCPv4 lease TLV value: lease time, address, subnet mask, gateway
        byte      bReqDhcpV4AddressLeaseLength = 0;

        // Unlike the other TLVs, the DHCPv4 value is assembled from up to four pieces, and its
        // length byte is summed as each piece is appended.
        byte[]      bReqDhcpV4AddressLeaseType = new byte[1];
        bReqDhcpV4AddressLeaseType[0] = 0x09;
        // Sub-fields are appended in a fixed order because the parser reads them positionally as
        // 2+4+4+4 bytes with no per-field tags, so no earlier field is left out ahead of a set one.
        ByteArrayBuffer   bab = new ByteArrayBuffer(0);

        if (bDhcpV4AddressLeaseTime != null)
        {
            bReqDhcpV4AddressLeaseLength += bDhcpV4AddressLeaseTime.length;
            bab.append(bDhcpV4AddressLeaseTime, 0, bDhcpV4AddressLeaseTime.length);
        }

        if (bDhcpV4Ipv4Address != null)
        {
            bReqDhcpV4AddressLeaseLength += bDhcpV4Ipv4Address.length;
            bab.append(bDhcpV4Ipv4Address, 0, bDhcpV4Ipv4Address.length);
        }

        if (bDhcpV4SubnetMask != null)
        {
            bReqDhcpV4AddressLeaseLength += bDhcpV4SubnetMask.length;
            bab.append(bDhcpV4SubnetMask, 0, bDhcpV4SubnetMask.length);
        }

        if (bDhcpV4Ipv4Gateway != null)
        {
            bReqDhcpV4AddressLeaseLength += bDhcpV4Ipv4Gateway.length;
            bab.append(bDhcpV4Ipv4Gateway, 0, bDhcpV4Ipv4Gateway.length);
        }

        // No DHCPv4 TLV is written when none of its sub-fields is set. That is the only case in
        // which a lease time of -1 is left out.
        if (bReqDhcpV4AddressLeaseLength > 0)
        {
            byte[]      bReqDhcpV4AddressLeaseTl = StringUtil.concatBytes(bReqDhcpV4AddressLeaseType, new byte[] { bReqDhcpV4AddressLeaseLength });
            bReqDhcpV4AddressLeaseTlv = StringUtil.concatBytes(bReqDhcpV4AddressLeaseTl, bab.toByteArray());
        }

        // The TLVs follow the version in ascending type order, 0x01 through 0x0b. parseRecord
        // switches on each type and does not rely on this order.
        byte[]      bPayload = bVersion;

        bPayload = StringUtil.concatBytes(bPayload, bWiFiDirectTlv);
        bPayload = StringUtil.concatBytes(bPayload, bIpv6AddrTlv);
        bPayload = StringUtil.concatBytes(bPayload, bIpv4AddrTlv);
        bPayload = StringUtil.concatBytes(bPayload, bSubnetMaskTlv);
        bPayload = StringUtil.concatBytes(bPayload, bMacAddressTlv);
        bPayload = StringUtil.concatBytes(bPayload, bDnsHostnameTlv);
        bPayload = StringUtil.concatBytes(bPayload, bUuidTlv);
        bPayload = StringUtil.concatBytes(bPayload, bDnsSdInstanceNameTlv);
        bPayload = StringUtil.concatBytes(bPayload, bReqDhcpV4AddressLeaseTlv);
        bPayload = StringUtil.concatBytes(bPayload, bReqIpv6SlaacConfigurationTlv);
        bPayload = StringUtil.concatBytes(bPayload, bReqDhcpV6AddressLeaseTlv);

        return (bPayload);
    }

    /**
     * Decoding runs only when super.parseRecord() returns false and a payload is present. The
     * value returned is the shared mRecordParsed flag, which this method sets to true after
     * walking every TLV.
     */
    @Override
    boolean   parseRecord()
    {
        boolean     parsed = super.parseRecord();

        if (!parsed && mRecordPayload != null)
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(mRecordPayload, 0, mRecordPayload.length);

            // Get Version
            byte[]      baVersion = StringUtil.bytesFromStream(bis, 2);
            // The first two bytes are the version; everything after them goes to TLVProcessor as
            // the TLV list.
            mVersion = StringUtil.bytesToShort(baVersion);

            // Get TLVS
            byte[]      baTLVPayload = StringUtil.bytesFromStream(bis, bis.available());
            TLVProcessor        tlvp = new TLVProcessor(baTLVPayload, true, true);

            TLV       tlv = tlvp.getNextTLV();

            // Each TLV is handled by its type byte. Unknown types are skipped, and a repeated type
            // overwrites the earlier value, so the last occurrence wins. A null value leaves the
            // field untouched.
            while (tlv != null)
            {
                switch(tlv.getType())
                {
                    case 0x01:
                        byte[]    bWiFiDirect = tlv.getValue();
                        if (bWiFiDirect != null)
                        {
                            // Only a first value byte of exactly 1 sets Wi-Fi Direct; 0 or any
                            // other value clears it.
                            mWiFiDirect = bWiFiDirect[0] == 1 ? true : false;
                        }
                        break;

                    case 0x02:
                        byte[]    bIPv6 = tlv.getValue();
                        if (bIPv6 != null)
                        {
                            // Address values are stored as raw bytes without a length check; the
                            // getters convert them later.
                            mIpv6Address = bIPv6;
                        }
                        break;

                    case 0x03:
                        byte[]    bIPv4 = tlv.getValue();
                        if (bIPv4 != null)
                        {
                            mIpv4Address = bIPv4;
                        }
                        break;

                    case 0x04:
                        byte[]    bSubnetMask = tlv.getValue();
                        if (bSubnetMask != null)
                        {
                            mSubnetMask = bSubnetMask;
                        }
                        break;

                    case 0x05:
                        byte[]    bMacAddr = tlv.getValue();
                        if (bMacAddr != null)
                        {
                            // The bytes become a hex string joined with ':', the same form
                            // setMacAddress stores.
                            mMacAddress = StringUtil.bytesToHexString(bMacAddr, ":", false);
                        }
                        break;

                    case 0x06:
                        byte[]    bDnsHostname = tlv.getValue();
                        if (bDnsHostname != null)
                        {
                            // The hostname, and the DNS-SD instance name below, are decoded as
                            // ASCII text.
                            mDnsHostname = StringUtil.bytesToASCIIString(bDnsHostname);
                        }
                        break;

                    case 0x07:
                        byte[]    bUuid = tlv.getValue();
                        if (bUuid != null)
                        {
                            // A UUID needs two full 8-byte reads, most significant half first. A
                            // value shorter than 16 bytes leaves mUuid unchanged, and any bytes
                            // after the 16th are ignored.
                            byte[]    uuidMostPart = new byte[8];
                            byte[]    uuidLeastPart = new byte[8];
                            ByteArrayInputStream bis2 = new ByteArrayInputStream(bUuid);

                            int   nBytesRead0 = bis2.read(uuidMostPart, 0, 8);
                            int   nBytesRead1 = bis2.read(uuidLeastPart, 0, 8);

                            if (nBytesRead0 == 8 && nBytesRead1 == 8)
                            {
                                long    mostPart = StringUtil.bytesToLong(uuidMostPart);
                                long    leastPart = StringUtil.bytesToLong(uuidLeastPart);
                                mUuid = new UUID(mostPart, leastPart);
                            }
                        }
                        break;

                    case 0x08:
                        byte[]    bDnsSdInstanceName = tlv.getValue();
                        if (bDnsSdInstanceName != null)
                        {
                            mDnsSdInstanceName = StringUtil.bytesToASCIIString(bDnsSdInstanceName);
                        }
                        break;

                    case 0x09:
                        byte[]    bReqDhcpV4AddrLease = tlv.getValue();

                        if (bReqDhcpV4AddrLease != null)
                        {
                            // The DHCPv4 value has no inner tags, so it is read by position: 2
                            // bytes of lease time, then 4 bytes each of address, subnet mask and
                            // gateway, in the order getRecordPayload writes them.
                            ByteArrayInputStream bdrInput = new ByteArrayInputStream(bReqDhcpV4AddrLease, 0, bReqDhcpV4AddrLease.length);
                            mDhcpV4AddressLeaseTime = StringUtil.bytesToShort(StringUtil.bytesFromStream(bdrInput, 2));
                            mDhcpV4Ipv4Address = StringUtil.bytesFromStream(bdrInput, 4);
                            mDhcpV4SubnetMask = StringUtil.bytesFromStream(bdrInput, 4);
                            mDhcpV4Ipv4Gateway = StringUtil.bytesFromStream(bdrInput, 4);

                        }
                        break;

                    case 0x0a:
                        byte[]    bReqIpv6SlaacConfig = tlv.getValue();
                        if (bReqIpv6SlaacConfig != null)
                        {
                            mReqIpv6SlaacConfiguration = bReqIpv6SlaacConfig;
                        }
                        break;

                    case 0x0b:
                        byte[]    bReqDhcpV6 = tlv.getValue();
                        if (bReqDhcpV6 != null)
                        {
                            mReqDhcpV6AddressLease = bReqDhcpV6;
                        }
                        break;


                    default:
                        break;
                }

                tlv = tlvp.getNextTLV();
            }

            // This is set even if no TLV was recognized, so a payload holding only a version still
            // counts as parsed.
            mRecordParsed = true;
        }

        return (mRecordParsed);
    }

    /**
     * Gives the version read by parseRecord, or 0 for a record that was never parsed.
     */
    public int getVersion()
    {
        return (mVersion);
    }

    public boolean getWiFiDirect()
    {
        return (mWiFiDirect);
    }

    /**
     * getByAddress here is the static InetAddress method, so the result type follows the array
     * length: 16 bytes give an IPv6 address and 4 give IPv4. Any other length throws
     * UnknownHostException, which is printed, and the method returns null.
     */
    public InetAddress  getIpv6Address()
    {
        InetAddress ipv6Addr = null;
        if (mIpv6Address != null)
        {
            try
            {
                ipv6Addr = Inet6Address.getByAddress(mIpv6Address);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv6Addr);
    }

    /**
     * Returns null when no IPv4 address is set or its bytes have an invalid length.
     */
    public InetAddress  getIpv4Address()
    {
        InetAddress ipv4Addr = null;
        if (mIpv4Address != null)
        {
            try
            {
                ipv4Addr = Inet4Address.getByAddress(mIpv4Address);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv4Addr);
    }

    /**
     * The mask is returned as an address; for example, bytes FF FF FF 00 give 255.255.255.0.
     */
    public InetAddress getSubnetMask()
    {
        InetAddress ipv4Addr = null;

        if (mSubnetMask != null)
        {
            try
            {
                ipv4Addr = Inet4Address.getByAddress(mSubnetMask);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv4Addr);
    }

    public String   getMacAddress()
    {
        return (mMacAddress);
    }

    public String   getDnsHostname()
    {
        return (mDnsHostname);
    }

    public UUID getUuid()
    {
        return (mUuid);
    }

    public String   getDnsSdInstanceName()
    {
        return (mDnsSdInstanceName);
    }

    /**
     * Returns -1 when no lease time has been set or parsed.
     */
    public short getDhcpV4AddressLeaseTime()
    {
        return (mDhcpV4AddressLeaseTime);
    }

    public InetAddress   getDhcpV4Ipv4Address()
    {
        InetAddress ipv4Addr = null;

        if (mDhcpV4Ipv4Address != null)
        {
            try
            {
                ipv4Addr = Inet4Address.getByAddress(mDhcpV4Ipv4Address);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv4Addr);
    }

    public InetAddress getDhcpV4SubnetMask()
    {
        InetAddress ipv4Addr = null;

        if (mDhcpV4SubnetMask != null)
        {
            try
            {
                ipv4Addr = Inet4Address.getByAddress(mDhcpV4SubnetMask);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv4Addr);
    }

    public InetAddress getDhcpV4Ipv4Gateway()
    {
        InetAddress ipv4Addr = null;

        if (mDhcpV4Ipv4Gateway != null)
        {
            try
            {
                ipv4Addr = Inet4Address.getByAddress(mDhcpV4Ipv4Gateway);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv4Addr);
    }


    /**
     * The SLAAC request bytes are read as an address. The result is null when they are unset or
     * not 4 or 16 bytes long.
     */
    public InetAddress  getReqIpv6SlaacConfiguration()
    {
        InetAddress ipv6Addr = null;

        if (mReqIpv6SlaacConfiguration != null)
        {
            try
            {
                ipv6Addr = Inet6Address.getByAddress(mReqIpv6SlaacConfiguration);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return (ipv6Addr);
    }

    /**
     * Returns the stored array itself, so changes made through it alter this record.
     */
    public byte[]   getReqDhcpV6AddressLease()
    {
        return (mReqDhcpV6AddressLease);
    }


    public void setWiFiDirect(boolean wifiDirect)
    {
        mWiFiDirect = wifiDirect;
    }

    /**
     * Stores the raw bytes from getAddress, 16 for an IPv6 address; null clears the field, so no
     * IPv6 TLV is written.
     */
    public void setIpv6Address(InetAddress ipv6Address)
    {
        if (ipv6Address != null)
            mIpv6Address = ipv6Address.getAddress();
        else
            mIpv6Address = null;
    }

    public void setIpv4Address(InetAddress ipv4Address)
    {
        if (ipv4Address != null)
            mIpv4Address = ipv4Address.getAddress();
        else
            mIpv4Address = null;
    }

    public void setSubnetMask(InetAddress subnetMask)
    {
        if (subnetMask != null)
            mSubnetMask = subnetMask.getAddress();
        else
            mSubnetMask = null;
    }

    /**
     * Unlike the other setters, null leaves the current MAC address in place instead of clearing
     * it.
     */
    public void setMacAddress(String macAddress)
    {
        // MAC address can be in this form 00:10:20:30:40:50 or 00-10-20-30-40-50 so replace String
        // Then convert to byte array.  Decided on ':' as the default.
        if (macAddress != null)
            mMacAddress = macAddress.replace('-', ':');
    }

    public void setDnsHostname(String dnsHostname)
    {
        mDnsHostname = dnsHostname;
    }

    /**
     * A non-null UUID is written as TLV 0x07; null removes that TLV.
     */
    public void setUuid(UUID uuid)
    {
        mUuid = uuid;
    }

    public void setDnsSdInstanceName(String dnsSdInstanceName)
    {
        mDnsSdInstanceName = dnsSdInstanceName;
    }

    /**
     * Passing -1 clears the lease time, so it is omitted when encoding unless another DHCPv4 field is set.
     */
    public void setDhcpV4AddressLeaseTime(short dhcpV4AddressLeaseTime)
    {
        mDhcpV4AddressLeaseTime = dhcpV4AddressLeaseTime;
    }

    /**
     * A non-null address here makes getRecordPayload emit the DHCPv4 TLV, including lease-time
     * bytes even if the lease time is still -1.
     */
    public void setDhcpV4Ipv4Address(InetAddress dhcpV4Ipv4Address)
    {
        if (dhcpV4Ipv4Address != null)
            mDhcpV4Ipv4Address = dhcpV4Ipv4Address.getAddress();
        else
            mDhcpV4Ipv4Address = null;
    }

    public void setDhcpV4SubnetMask(InetAddress dhcpV4SubnetMask)
    {
        if (dhcpV4SubnetMask != null)
            mDhcpV4SubnetMask = dhcpV4SubnetMask.getAddress();
        else
            mDhcpV4SubnetMask = null;
    }

    /**
     * Setting a gateway forces the address and subnet-mask slots to be written as well, as zeros
     * when they are unset.
     */
    public void setDhcpV4Ipv4Gateway(InetAddress dhcpV4Ipv4Gateway)
    {
        if (dhcpV4Ipv4Gateway != null)
            mDhcpV4Ipv4Gateway = dhcpV4Ipv4Gateway.getAddress();
        else
            mDhcpV4Ipv4Gateway = null;
    }

    /**
     * The argument must not be null: getAddress is called on it directly, and there is no branch
     * that clears the field.
     */
    public void setReqIpv6SlaacConfiguration(InetAddress reqIpv6SlaacConfiguration)
    {
        mReqIpv6SlaacConfiguration = reqIpv6SlaacConfiguration.getAddress();
    }

    /**
     * The array is kept as given and written as the value of TLV 0x0b, so its length must fit in
     * one byte.
     */
    public void setReqDhcpV6AddressLease(byte[] reqDhcpV6AddressLease)
    {
        mReqDhcpV6AddressLease = reqDhcpV6AddressLease;
    }

}
