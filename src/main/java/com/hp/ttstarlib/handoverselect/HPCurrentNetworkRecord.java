package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A MIME carrier record whose payload is a run of TLVs, each with a 2-byte type, a 2-byte length
 * and a value.
 */
public class HPCurrentNetworkRecord extends CarrierRecord {

	final String TAG = getClass().getName();

	private int mVersion;
	private byte[] mIPv4Address;
	private byte[] mIPv6Address;
	private String mHostname;
	private ArrayList<NdefCommonConstants.HPFunctionality> mFunctionality;

	HPCurrentNetworkRecord(NdefRecord record) {
		super(record);
	}

	@Override
	byte getRecordTnf() {
		return NdefRecord.TNF_MIME_MEDIA;
	}

	@Override
	byte[] getRecordType() {
		return "application/vnd.hp.netsvc".getBytes(Charset.forName("UTF-8"));
	}

	@Override
	byte[] getRecordPayload() {
		// format each TLV
		byte[] ipv4AddrBytes = mIPv4Address;
		byte[] ipv6AddrBytes = mIPv6Address;
		// A null hostname must give null here so that the hostname TLV is left out.
		byte[] hostnameBytes = StringUtil.stringToByteArray(mHostname, null, 0);
		byte[] versionTlv = null;
		byte[] ipv4AddrTlv = null;
		byte[] ipv6AddrTlv = null;
		byte[] hostNameTlv = null;
		byte[] functionalityTlv = null;

		// version TLV: type 0x104A, length 1, value 0x10
		byte[] tlTypeShort = StringUtil.shortToBytes((short)(0x104A));
		// The version TLV is always written first with the fixed value 0x10, whatever mVersion
		// holds after parsing.
		versionTlv = StringUtil.concatBytes(tlTypeShort, new byte[]{0, 1, 0x10});

		if (ipv4AddrBytes != null) {
			tlTypeShort = StringUtil.shortToBytes((short)(0x2504));
			// The length is hard-coded to 4, so an address array of another length makes the
			// declared and actual lengths disagree.
			byte[] tl = StringUtil.concatBytes(tlTypeShort, new byte[]{0, 4});
			ipv4AddrTlv = StringUtil.concatBytes(tl, ipv4AddrBytes);
		}

		if (ipv6AddrBytes != null) {
			tlTypeShort = StringUtil.shortToBytes((short)(0x2505));
			byte[] tl = StringUtil.concatBytes(tlTypeShort, new byte[]{0, 16});
			ipv6AddrTlv = StringUtil
					.concatBytes(tl, ipv6AddrBytes);
		}

		if (hostnameBytes != null) {
			tlTypeShort = StringUtil.shortToBytes((short)(0x2509));
			// The length is cast to a short, so a hostname of 32768 bytes or more would get a
			// wrong length.
			byte[] tl = StringUtil.concatBytes(tlTypeShort, StringUtil.shortToBytes((short) hostnameBytes.length));
			hostNameTlv = StringUtil.concatBytes(tl, hostnameBytes);
		}

		tlTypeShort = StringUtil.shortToBytes((short)(0x2507));
		// With no functionality set, the byte defaults to 1 rather than 0, so the TLV is always
		// present.
		byte lengthByte = 1;
		if (mFunctionality != null && mFunctionality.size() > 0) {
			lengthByte = 0x00;
			for (NdefCommonConstants.HPFunctionality functionality : mFunctionality) {
				// Flags are OR'd into one byte, so duplicates in the list do not change the
				// result.
				lengthByte |= functionality.mValue;
			}
		}
		functionalityTlv = StringUtil.concatBytes(tlTypeShort, new byte[]{0, 1, lengthByte});


		// format version first -then add each additional field/TLV set 
		return StringUtil.concatBytes(
				versionTlv, StringUtil.concatBytes(
						ipv4AddrTlv, StringUtil.concatBytes(
								ipv6AddrTlv, StringUtil.concatBytes(
										hostNameTlv, functionalityTlv))));
	}

	@Override
	boolean parseRecord() {
		if (super.parseRecord() == false && mRecordPayload != null) {
			// create TLV processor
			TLVProcessor tlvp = new TLVProcessor(mRecordPayload);

			TLV tlv = tlvp.getNextTLV();
			while (tlv != null) {
				// Unknown TLV types are ignored, so newer fields do not break parsing.
				switch (tlv.getType()) {
				case 0x104A: // version
					byte[] version = tlv.getValue();
					if (version != null && version.length > 0) {
						// Only the first value byte is read; a zero-length value is ignored.
						mVersion = version[0];
					}
					break;
				case 0x2504: // IPv4 address
					byte[] ipAddr = tlv.getValue();
					if (ipAddr != null) {
						// The address is stored without a length check; a wrong length shows up
						// later as a null from getIpv4Address or getIpv6Address.
						mIPv4Address = ipAddr;
					}
					break;
				case 0x2505: // IPv6 address
					ipAddr = tlv.getValue();
					if (ipAddr != null) {
						mIPv6Address = ipAddr;
					}
					break;
				case 0x2509: // hostname
					byte[] hostname = tlv.getValue();
					if (hostname != null) {
						mHostname = StringUtil.bytesToASCIIString(hostname);
					}
					break;
				case 0x2507: // functionality
					byte[] functionality = tlv.getValue();
					// A functionality TLV of any length other than 1 is ignored and leaves earlier
					// values as they were.
					if (functionality != null && functionality.length == 1) {
						mFunctionality = new ArrayList<NdefCommonConstants.HPFunctionality>();
						
						if ((functionality[0] & NdefCommonConstants.HPFunctionality.Print.mValue) == NdefCommonConstants.HPFunctionality.Print.mValue) {
							mFunctionality.add(NdefCommonConstants.HPFunctionality.Print);
						}

						if ((functionality[0] & NdefCommonConstants.HPFunctionality.Scan.mValue) == NdefCommonConstants.HPFunctionality.Scan.mValue) {
							mFunctionality.add(NdefCommonConstants.HPFunctionality.Scan);
						}
						if ((functionality[0] & NdefCommonConstants.HPFunctionality.PrinterControl.mValue) == NdefCommonConstants.HPFunctionality.PrinterControl.mValue) {
							mFunctionality.add(NdefCommonConstants.HPFunctionality.PrinterControl);
						}
					}
					break;
				}
				tlv = tlvp.getNextTLV();
			}

			// Marked parsed even if no TLV was recognised.
			mRecordParsed = true;
		}
		return mRecordParsed;
	}

	/**
	 * Gets the version of the Current Network AC Data from the record.
	 * 
	 * @return int the version of the Current Network AC Data
	 */
	public int getVersion() {
		return mVersion;
	}

	/**
	 * Gets an IPV4 representation of the IP Address.
	 * 
	 * @return InetAddress an InetAddress object that represents the IPv4 address or null if the address was not a valid IPv4 address
	 */
	public InetAddress getIpv4Address() {
		InetAddress ipv4Addr = null;
		if (mIPv4Address != null) {
			try {
				ipv4Addr = Inet4Address.getByAddress(mIPv4Address);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return ipv4Addr;
	}
	/**
	 * Gets an IPV6 representation of the IP Address.
	 * 
	 * @return InetAddress an InetAddress object that represents the IPv6 address, or null if the address was not a valid IPv6 address.
	 */
	public InetAddress getIpv6Address() {
		InetAddress ipv6Addr = null;
		if (mIPv6Address != null) {
			try {
				ipv6Addr = Inet6Address.getByAddress(mIPv6Address);
			} catch (UnknownHostException e) {
				Log.e(TAG, "IPv6 bytes are not a valid IPv6 address: "+e.getMessage());
				e.printStackTrace();
			}
		}
		return ipv6Addr;
	}

	/**
	 * Gets the hostname of the device.
	 * 
	 * @return String the hostname of the device
	 */
	public String getHostname() {
		return mHostname;
	}

	/**
	 * Gets the functionality of the device.
	 * 
	 * @return ArrayList<HPFunctionality> the AC Data functionality values
	 */
	public ArrayList<NdefCommonConstants.HPFunctionality> getFunctionality() {
		return mFunctionality;
	}

	/**
	 * Sets the IP v4 address
	 * 
	 * @param ipv4Address an InetAddress that represents the IPv4 address
	 *            or null to clear it
	 */
	public void setIpv4Address(InetAddress ipv4Address) {
		if (ipv4Address != null) {
			// getAddress gives 16 bytes for an IPv6 InetAddress, and it is stored here without a
			// type check.
			mIPv4Address = ipv4Address.getAddress();
		} else {
			mIPv4Address = null;
		}
	}

	/**
	 * Sets the IP v6 address
	 * 
	 * @param ipv6Address an InetAddress that represents the IPv6 address
	 *            or null to clear it
	 */
	public void setIpv6Address(InetAddress ipv6Address) {
		if (ipv6Address != null) {
			mIPv6Address = ipv6Address.getAddress();
		} else {
			mIPv6Address = null;
		}
	}

	/**
	 * Sets the hostname
	 * 
	 * @param hostname String that represents the hostname
	 *            or null to clear it
	 */
	public void setHostname(String hostname) {
		mHostname = hostname;
	}

	/**
	 * Sets the functionality
	 * 
	 * @param functionalities ArrayList<HPFunctionality> that represents the functionality
	 *            or null to clear it
	 */
	public void setFunctionality(ArrayList<NdefCommonConstants.HPFunctionality> functionalities) {
		mFunctionality = functionalities;
	}
}
