/*
 * Builds and reads the Wi-Fi credential carried in an NDEF MIME record, encoded as nested
 * type-length-value blocks. getRecordPayload writes a Version TLV followed by one Credential TLV
 * whose value is the index, SSID, authentication, encryption, key and MAC TLVs. parseRecord walks
 * the same layout with TLVProcessor and fills the fields, which the getters and setters then
 * share. A record built from a received NdefRecord should be parsed before its getters are read,
 * while one meant for sending is filled through the setters before getRecordPayload is called.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;

/**
 * Unset optional fields (SSID, authentication, encryption, key, MAC) leave their TLV out of the
 * payload, while the network index and version are always written.
 */
public class WiFiProtectedSetupConfigurationTokenRecord extends CarrierRecord {

	/**
	 * Filled only by parseRecord, and no setter changes it, so the payload does not use it.
	 */
	private int mVersion;	// Version
	private String mSsid;	// Network SSID
	private NdefCommonConstants.WifiAuthenticationType mAuthenticationType;	// Authentication type
	private NdefCommonConstants.WifiEncryptionType mEncryptionType;	// Encryption type
	private String mNetworkKey;	// Network Key
	private String mMacAddress;	// MAC Address
	private byte mNetworkIndex;	// Network Index

	/**
	 * Keeps the raw record in the superclass, and every field keeps its default until parseRecord
	 * or a setter runs.
	 */
	WiFiProtectedSetupConfigurationTokenRecord(NdefRecord r) {
		super(r);
	}
	
	/**
	 * The value 2 is the NDEF TNF for a MIME media type, which matches the MIME string returned by
	 * getRecordType.
	 */
	byte getRecordTnf() {
		// MIME media type record
		return 2;	
	}
	
	byte[] getRecordType() {
		byte[] type = "application/vnd.wfa.wsc".getBytes(Charset.forName("UTF-8"));
		return type;
	}
	
	/**
	 * Every TLV has a two-byte type from shortToBytes, then a two-byte length, then the value.
	 * credentialLength counts only the nested TLVs, so the Credential header must be built after
	 * all of them.
	 */
	byte[] getRecordPayload() {
		byte[] authenticationTypeBytes;
		byte[] encryptionTypeBytes;		
		
		byte[] ssidValueBytes = StringUtil.stringToByteArray(mSsid, null, 0);
		authenticationTypeBytes = (mAuthenticationType != null) ?
				StringUtil.shortToBytes(mAuthenticationType.mValue) : null;
		encryptionTypeBytes = (mEncryptionType != null) ? 
				StringUtil.shortToBytes(mEncryptionType.mValue) : null; 
		byte[] networkKeyValueBytes = StringUtil.stringToByteArray(mNetworkKey, null, 0);		
		// The ":" and 16 arguments pair with the colon-separated hex text that parseRecord
		// produces with bytesToHexString, so a parsed MAC can be written back.
		byte[] macAddressValueBytes = StringUtil.stringToByteArray(mMacAddress, ":", 16);
		
		// 4170 (0x104A) is the Version type that parseRecord reads. Its value is the fixed byte 16
		// whatever mVersion holds, and 0,1 is its hand-written two-byte length.
		byte[] versionBytes = StringUtil.shortToBytes((short) 4170);
		byte[] versionValueBytes = new byte[1];
		versionValueBytes[0] = 16;
		byte[] versionTlvValueBytes = StringUtil.concatBytes(versionBytes, new byte[]{0, 1, versionValueBytes[0]});
		
		// The index TLV is always present and always 5 bytes: type 4134 (0x1026), length 0,1, then
		// mNetworkIndex. That is why credentialLength starts from it.
		byte[] indexBytes = StringUtil.shortToBytes((short) 4134);
		byte[] indexValueBytes = new byte[1];
		indexValueBytes[0] = mNetworkIndex;
		byte[] indexTlvValueBytes = StringUtil.concatBytes(indexBytes, new byte[]{0, 1, indexValueBytes[0]});
		
		short credentialLength = 0;
		credentialLength += (short)indexTlvValueBytes.length;
		
		byte[] ssidTlvValueBytes = null;
		// Example: with only the index and a 4-byte SSID, this TLV is 2+2+4 = 8 bytes, so
		// credentialLength becomes 5+8 = 13.
		if (ssidValueBytes != null) {
			byte[] ssidBytes = StringUtil.shortToBytes((short) 4165);	
			byte[] sslidLengthBytes = StringUtil.shortToBytes((short)ssidValueBytes.length);
			ssidTlvValueBytes = StringUtil.concatBytes(ssidBytes, sslidLengthBytes);
			ssidTlvValueBytes = StringUtil.concatBytes(ssidTlvValueBytes, ssidValueBytes);		
			credentialLength += (short)ssidTlvValueBytes.length;
		}
		
		byte[] authenticationTypeTlvValueBytes = null;
		// A null enum leaves this TLV null, so it adds nothing to credentialLength. A set one adds
		// 2+2+2 = 6 bytes.
		if (authenticationTypeBytes != null) {
			byte[] authenticationBytes = StringUtil.shortToBytes((short) 4099);	
			byte[] authenticationLengthBytes = StringUtil.shortToBytes((short)authenticationTypeBytes.length);
			authenticationTypeTlvValueBytes = StringUtil.concatBytes(authenticationBytes, authenticationLengthBytes);
			authenticationTypeTlvValueBytes = StringUtil.concatBytes(authenticationTypeTlvValueBytes, authenticationTypeBytes);		
			credentialLength += (short)authenticationTypeTlvValueBytes.length;			
		}

		byte[] encryptionTypeTlvValueBytes = null;
		if (encryptionTypeBytes != null) {
			byte[] encryptionBytes = StringUtil.shortToBytes((short) 4111);	
			byte[] encryptionLengthBytes = StringUtil.shortToBytes((short)encryptionTypeBytes.length);
			encryptionTypeTlvValueBytes = StringUtil.concatBytes(encryptionBytes, encryptionLengthBytes);
			encryptionTypeTlvValueBytes = StringUtil.concatBytes(encryptionTypeTlvValueBytes, encryptionTypeBytes);		
			credentialLength += (short)encryptionTypeTlvValueBytes.length;			
		}
		
		byte[] networkKeyTlvValueBytes = null;
		if (networkKeyValueBytes != null) {
			byte[] networkKeyBytes = StringUtil.shortToBytes((short) 4135);	
			byte[] networkKeyLengthBytes = StringUtil.shortToBytes((short)networkKeyValueBytes.length);
			networkKeyTlvValueBytes = StringUtil.concatBytes(networkKeyBytes, networkKeyLengthBytes);
			networkKeyTlvValueBytes = StringUtil.concatBytes(networkKeyTlvValueBytes, networkKeyValueBytes);		
			credentialLength += (short)networkKeyTlvValueBytes.length;				
		}
		
		byte[] macAddressTlvValueBytes = null;
		if (macAddressValueBytes != null) {
			byte[] macAddressBytes = StringUtil.shortToBytes((short) 4128);	
			byte[] macAddressLengthBytes = StringUtil.shortToBytes((short)macAddressValueBytes.length);
			macAddressTlvValueBytes = StringUtil.concatBytes(macAddressBytes, macAddressLengthBytes);
			macAddressTlvValueBytes = StringUtil.concatBytes(macAddressTlvValueBytes, macAddressValueBytes);		
			credentialLength += (short)macAddressTlvValueBytes.length;				
		}
		
		// 4110 (0x100E) is the Credential type parseRecord looks for. Its length must equal the
		// sum of the nested TLVs that are appended below, so adding a field means adding its bytes
		// to credentialLength as well.
		byte[] credentialBytes = StringUtil.shortToBytes((short) 4110);
		byte[] credentialLengthBytes = StringUtil.shortToBytes(credentialLength);
		byte[] credentialTlvValueBytes = StringUtil.concatBytes(credentialBytes, credentialLengthBytes);
		// The nested TLVs are appended in the order index, SSID, authentication, encryption, key,
		// MAC. parseRecord matches them by type, so it does not depend on this order.
		credentialTlvValueBytes = StringUtil.concatBytes(credentialTlvValueBytes, indexTlvValueBytes);
		credentialTlvValueBytes = StringUtil.concatBytes(credentialTlvValueBytes, ssidTlvValueBytes);
		credentialTlvValueBytes = StringUtil.concatBytes(credentialTlvValueBytes, authenticationTypeTlvValueBytes);
		credentialTlvValueBytes = StringUtil.concatBytes(credentialTlvValueBytes, encryptionTypeTlvValueBytes);
		credentialTlvValueBytes = StringUtil.concatBytes(credentialTlvValueBytes, networkKeyTlvValueBytes);
		credentialTlvValueBytes = StringUtil.concatBytes(credentialTlvValueBytes, macAddressTlvValueBytes);
		
		byte[] carrierRecordPayload = StringUtil.concatBytes(versionTlvValueBytes, credentialTlvValueBytes);
		return carrierRecordPayload;
	}
	
	/**
	 * Parses only when the superclass has not already marked the record parsed and a payload
	 * exists. Otherwise it returns the current mRecordParsed unchanged.
	 */
	boolean parseRecord() {
		byte[] value;
		
		if (!super.parseRecord() && mRecordPayload != null) {
			
			TLVProcessor processor = new TLVProcessor(mRecordPayload, false);
			TLV tlv = processor.getNextTLV();
			
			// Top-level TLVs other than Version and Credential are skipped. If a type repeats, the
			// later value overwrites the earlier one.
			while (tlv != null) {
				switch (tlv.getType()) {
				case 4170:	// Version
					value = tlv.getValue();
					if (value != null && value.length > 0) {
						// Takes only the first value byte, sign-extended into the int.
						mVersion = value[0];
					} 
					break;
					
				case 4110:	// Credential
					value = tlv.getValue();
					
					if (value != null) {
						// The Credential value is itself a TLV list, so a second processor walks
						// it. Reusing `value` here is harmless because the outer loop reads a
						// fresh value for each TLV.
						TLVProcessor credentialTlvProcessor = new TLVProcessor(value, false);
						TLV credentialTLV = credentialTlvProcessor.getNextTLV();
						
						while (credentialTLV != null) {
							switch (credentialTLV.getType()) {
							case 4134:	// Network index
								value = credentialTLV.getValue();
								// A network index whose length is not exactly 1 is ignored, and
								// mNetworkIndex keeps its previous value.
								if (value != null && value.length == 1) {
									mNetworkIndex = value[0];									
								}
								break;
							
							case 4165:	// SSID
								value = credentialTLV.getValue();
								if (value != null) {
									mSsid = StringUtil.bytesToUTF8String(value);
								}
								break;
								
							case 4099:	// Authentication type
								value = credentialTLV.getValue();
								// Only a 2-byte value is decoded. A code that matches none of the
								// known enum values leaves mAuthenticationType as it was, which
								// can be null.
								if (value != null && value.length == 2) {
									short wifiAuthenticationType = StringUtil.bytesToShort(value);
									
									if (wifiAuthenticationType == NdefCommonConstants.WifiAuthenticationType.OPEN.mValue) {
										mAuthenticationType = NdefCommonConstants.WifiAuthenticationType.OPEN;
									} else if (wifiAuthenticationType == NdefCommonConstants.WifiAuthenticationType.WPA_PERSONAL.mValue) {
										mAuthenticationType = NdefCommonConstants.WifiAuthenticationType.WPA_PERSONAL;
									} else if (wifiAuthenticationType == NdefCommonConstants.WifiAuthenticationType.SHARED.mValue) {
										mAuthenticationType = NdefCommonConstants.WifiAuthenticationType.SHARED;
									} else if (wifiAuthenticationType == NdefCommonConstants.WifiAuthenticationType.WPA_ENTERPRISE.mValue) {
										mAuthenticationType = NdefCommonConstants.WifiAuthenticationType.WPA_ENTERPRISE;
									} else if (wifiAuthenticationType == NdefCommonConstants.WifiAuthenticationType.WPA2_ENTERPRISE.mValue) {
										mAuthenticationType = NdefCommonConstants.WifiAuthenticationType.WPA2_ENTERPRISE;
									} else if (wifiAuthenticationType == NdefCommonConstants.WifiAuthenticationType.WPA2_PERSONAL.mValue) {
										mAuthenticationType = NdefCommonConstants.WifiAuthenticationType.WPA2_PERSONAL;
									}								
								}								
								break;
								
							case 4111:	// Encryption type
								value = credentialTLV.getValue();
								// Follows the same rule as the authentication type: the value must
								// be 2 bytes and be a known code, or the field is left unchanged.
								if (value != null && value.length == 2) {
									short wifiEncryptionType = StringUtil.bytesToShort(value);
									
									if (wifiEncryptionType == NdefCommonConstants.WifiEncryptionType.NONE.mValue) {
										mEncryptionType = NdefCommonConstants.WifiEncryptionType.NONE;
									} else if (wifiEncryptionType == NdefCommonConstants.WifiEncryptionType.WEP.mValue) {
										mEncryptionType = NdefCommonConstants.WifiEncryptionType.WEP;
									} else if (wifiEncryptionType == NdefCommonConstants.WifiEncryptionType.TKIP.mValue) {
										mEncryptionType = NdefCommonConstants.WifiEncryptionType.TKIP;
									} else if (wifiEncryptionType == NdefCommonConstants.WifiEncryptionType.AES.mValue) {
										mEncryptionType = NdefCommonConstants.WifiEncryptionType.AES;
									} else if (wifiEncryptionType == NdefCommonConstants.WifiEncryptionType.AES_TKIP.mValue) {
										mEncryptionType = NdefCommonConstants.WifiEncryptionType.AES_TKIP;
									} 			
								}
								break;
								
							case 4135:	// Network key
								value = credentialTLV.getValue();
								if (value != null) {
									mNetworkKey = StringUtil.bytesToUTF8String(value);									
								}
								break;
								
							case 4128:	// MAC address
								value = credentialTLV.getValue();
								if (value != null) {
									// Stores the raw bytes as hex text joined by ":", which is the
									// same form that getRecordPayload turns back into bytes.
									mMacAddress = StringUtil.bytesToHexString(value, ":", false);
								}
								break;
								
							default:
								break;
							}
							credentialTLV = credentialTlvProcessor.getNextTLV();
						}
					}
					break;
					
				default:
					break;
				}
				tlv = processor.getNextTLV();
			}
			// Set even when no Credential TLV was found, so a payload with only a version still
			// counts as parsed.
			mRecordParsed = true;
		}
		return mRecordParsed;
	}
	
	public int getVersion() {
		return mVersion;
	}
		
	public String getSsid() {
		return mSsid;
	}
	
	/**
	 * Returns true only when both types are set and neither is the open or none value. For
	 * example, WPA2_PERSONAL with encryption NONE gives false.
	 */
	public boolean isAuthenticationEnabled() {
		return (mAuthenticationType != null && mAuthenticationType != NdefCommonConstants.WifiAuthenticationType.OPEN) &&
				(mEncryptionType != null && mEncryptionType != NdefCommonConstants.WifiEncryptionType.NONE);
	}
	
	public byte getNetworkIndex() {
		return mNetworkIndex;
	}
	
	public NdefCommonConstants.WifiAuthenticationType getAuthenticationType() {
		return mAuthenticationType;
	}
	
	public NdefCommonConstants.WifiEncryptionType getEncryptionType() {
		return mEncryptionType;
	}
		
	public String getNetworkKey() {
		return mNetworkKey;
	}
	
	public String getMacAddress() {
		return mMacAddress;
	}				
	
	/**
	 * The setters only store values. Nothing is checked until getRecordPayload encodes them.
	 */
	public void setSsid(String ssid) {
		mSsid = ssid;
	}
	
	public void setNetworkIndex(byte index) {
		mNetworkIndex = index;
	}
	
	public void setAuthenticationType(NdefCommonConstants.WifiAuthenticationType authenticationType) {
		mAuthenticationType = authenticationType;
	}
		
	public void setEncryptionType(NdefCommonConstants.WifiEncryptionType encryptionType) {
		mEncryptionType = encryptionType;
	}
	
	public void setNetworkKey(String networkKey) {
		mNetworkKey =  networkKey;
	}	
	
	public void setMacAddress(String macAddress) { 
		mMacAddress = macAddress;
	}		
}
