/*
 * Builds and reads a Wi-Fi credential payload of TLV elements with two-byte tags and two-byte
 * lengths: a version element, and a credential element whose value nests the network index, SSID,
 * authentication type, encryption type, MAC address and network key. Setters fill the fields
 * before getPayloadBytes encodes them. parse walks the top level, descends only into tag 4110 and
 * fills the same fields, so the tag values used in both methods must stay in step.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

import com.hp.handover.NfcConstants.AuthenticationType;
import com.hp.handover.NfcConstants.EncryptionType;
import com.hp.handover.util.ByteUtils;

import java.nio.charset.Charset;

public class WifiCredentialRecord extends CarrierRecord {
	private int 							version;
	private String 							ssid;
	private byte 							networkIndex;
	private String 							macAddress;
	private String 							networkKey;
	private AuthenticationType 				authType;
	private EncryptionType 					encryptionType;

	WifiCredentialRecord(NdefRecord record) {
		super(record);
	}

	@Override
	byte getKind() {
		return 2;
	}

	public void setAuthType(AuthenticationType authType) {
		this.authType = authType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setNetworkIndex(byte networkIndex) {
		this.networkIndex = networkIndex;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	byte[] getTypeBytes() {
		return "application/vnd.wfa.wsc".getBytes(Charset.forName("UTF-8"));
	}

	public void setNetworkKey(String networkKey) {
		this.networkKey = networkKey;
	}

	@Override
	byte[] getPayloadBytes() {
		
		// Build all the TLVs to be included in one big credential TLV
		byte[] rawSSID = ByteUtils.stringToBytes(this.ssid, null, 0);
		
		// Enum fields are written as their two-byte value; a null field writes no element.
		byte[] dataAuthType = null;
		if (this.authType != null) {
			dataAuthType = ByteUtils.shortToBytes(this.authType.value);
		}
		
		byte[] dataEncType = null;
		if (this.encryptionType != null) {
			dataEncType = ByteUtils.shortToBytes(this.encryptionType.value);
		}

		// The MAC is the only field converted with a ":" delimiter and 0x10, which mirrors the
		// bytesToDelimitedString call in parse.
		byte[] dataMAC = ByteUtils.stringToBytes(this.macAddress, ":", 0x10);
		byte[] dataKey = ByteUtils.stringToBytes(this.networkKey, null, 0);
		
		// The version element uses the same two-byte length layout as the network index element
		// below, holding a single value byte that parse reads back into version.
		byte[] headerVersion = ByteUtils.shortToBytes((short) 4170);
		byte[] tlvVersion = ByteUtils.concat(headerVersion, new byte[] {0, 1, 16});
		
		byte[] headerNetworkId = ByteUtils.shortToBytes((short) 4134);
		byte[] lengthNetworkId = {0, 1};
		// The network index is written straight from the field, so it is always present in the
		// credential and carries 0 if never set.
		byte[] tlvNetworkId = ByteUtils.concat(ByteUtils.concat(headerNetworkId, lengthNetworkId), new byte[] {this.networkIndex});
		
		// Sum of the nested element sizes, each being header plus length plus value. The 5-byte
		// network index element and a 4-byte SSID (8 bytes) give 13. Only the elements that are
		// built are added.
		short lengthCredentials = 0;
		lengthCredentials += tlvNetworkId.length;
		
		// A field left null builds no element here and adds nothing to the total.
		byte[] tlvSsid = null;
		if (rawSSID != null) {
			byte[] headerSSID = ByteUtils.shortToBytes((short) 4165);
			byte[] lengthSSID = ByteUtils.shortToBytes((short) rawSSID.length);
			
			tlvSsid = ByteUtils.concat(ByteUtils.concat(headerSSID, lengthSSID), rawSSID);
			lengthCredentials += tlvSsid.length;
		}

		byte[] tlvAuthType = null;
		if (dataAuthType != null) {
			byte[] headerAuthType = ByteUtils.shortToBytes((short) 4099);
			byte[] lengthAuthType = ByteUtils.shortToBytes((short) dataAuthType.length);
			
			tlvAuthType = ByteUtils.concat(ByteUtils.concat(headerAuthType, lengthAuthType), dataAuthType);
			lengthCredentials += tlvAuthType.length;
		}

		byte[] tlvEncType = null;
		if (dataEncType != null) {
			byte[] headerEncType = ByteUtils.shortToBytes((short) 4111);
			byte[] lengthEncType = ByteUtils.shortToBytes((short) dataEncType.length);
			
			tlvEncType = ByteUtils.concat(ByteUtils.concat(headerEncType, lengthEncType), dataEncType);
			lengthCredentials += tlvEncType.length;
		}

		byte[] tlvMAC = null;
		if (dataMAC != null) {
			byte[] headerMAC = ByteUtils.shortToBytes((short) 4128);
			byte[] lengthMAC = ByteUtils.shortToBytes((short) dataMAC.length);
			
			tlvMAC = ByteUtils.concat(ByteUtils.concat(headerMAC, lengthMAC), dataMAC);
			lengthCredentials += tlvMAC.length;
		}

		byte[] tlvKey = null;
		if (dataKey != null) {
			byte[] headerKey = ByteUtils.shortToBytes((short) 4135);
			byte[] lengthKey = ByteUtils.shortToBytes((short) dataKey.length);
			
			tlvKey = ByteUtils.concat(ByteUtils.concat(headerKey, lengthKey), dataKey);
			lengthCredentials += tlvKey.length;
		}

		// The credential element wraps the nested elements, and its length is the total counted
		// above.
		byte[] headerCredentials = ByteUtils.shortToBytes((short) 4110);
		byte[] lengthCredentials2 = ByteUtils.shortToBytes(lengthCredentials);
		
		// Order written: version element, credential header and length, then network index, SSID,
		// authentication, encryption, MAC and key.
		return ByteUtils.concat(tlvVersion,
				ByteUtils.concat(ByteUtils.concat(headerCredentials, lengthCredentials2),
				ByteUtils.concat(tlvNetworkId,
				ByteUtils.concat(tlvSsid, ByteUtils.concat(tlvAuthType, ByteUtils.concat(tlvEncType, ByteUtils.concat(tlvMAC, tlvKey)))))));
	}

	@Override
	boolean parse() {
		if (!super.parse() && this.payload != null) {

			// Unknown tags at either level are skipped, and a tag seen twice leaves the later
			// value in place.
			TlvReader reader = new TlvReader(this.payload, false);
			TlvEntry element = reader.next();
			
			// Walk the top level TLV elements
			while (element != null) {
				switch (element.getTag()) {
				case 4110:
					// Credential element holding nested TLVs
					byte[] data = element.getValue();

					if (data != null) {
						// The credential value is itself a TLV sequence, so a second reader walks
						// it. Its tags are matched only here, not at the top level.
						TlvReader credentialReader = new TlvReader(data, false);
						
						TlvEntry credentialElement = credentialReader.next();
						
						// Extract credential elements and store them in this record
						while (credentialElement != null) {
							switch (credentialElement.getTag()) {
							case 4134:
								data = credentialElement.getValue();

								// Only a one-byte value is taken; any other length leaves
								// networkIndex unchanged.
								if (data != null && data.length == 1) {
									this.networkIndex = data[0];
								}
								break;
							case 4165:
								data = credentialElement.getValue();

								if (data != null) {
									this.ssid = ByteUtils.bytesToString(data);

								}
								break;
							case 4099:
								data = credentialElement.getValue();

								// A two-byte value matching none of the listed constants leaves
								// authType as it was, as does any other length.
								if (data != null && data.length == 2) {
									short value = ByteUtils.bytesToShort(data);

									if (value == AuthenticationType.OPEN.value) {
										this.authType = AuthenticationType.OPEN;
									} else if (value == AuthenticationType.WPA_PERSONAL.value) {
										this.authType = AuthenticationType.WPA_PERSONAL;
									} else if (value == AuthenticationType.SHARED.value) {
										this.authType = AuthenticationType.SHARED;
									} else if (value == AuthenticationType.WPA_ENTERPRISE.value) {
										this.authType = AuthenticationType.WPA_ENTERPRISE;
									} else if (value == AuthenticationType.WPA2_ENTERPRISE.value) {
										this.authType = AuthenticationType.WPA2_ENTERPRISE;
									} else if (value == AuthenticationType.WPA2_PERSONAL.value) {
										this.authType = AuthenticationType.WPA2_PERSONAL;
									}
								}
								break;
							case 4111:
								data = credentialElement.getValue();

								// Same rule as the authentication type: an unknown value or a
								// wrong length leaves encryptionType unchanged.
								if (data != null && data.length == 2) {
									short value = ByteUtils.bytesToShort(data);

									if (value == EncryptionType.NONE.value) {
										this.encryptionType = EncryptionType.NONE;
									} else if (value == EncryptionType.WEP.value) {
										this.encryptionType = EncryptionType.WEP;
									} else if (value == EncryptionType.TKIP.value) {
										this.encryptionType = EncryptionType.TKIP;
									} else if (value == EncryptionType.AES.value) {
										this.encryptionType = EncryptionType.AES;
									} else if (value == EncryptionType.AES_TKIP.value) {
										this.encryptionType = EncryptionType.AES_TKIP;
									}
								}
								break;
							case 4135:
								data = credentialElement.getValue();

								if (data != null) {
									this.networkKey = ByteUtils.bytesToString(data);
								}
								break;
							case 4128:
								data = credentialElement.getValue();

								if (data != null) {
									this.macAddress = ByteUtils.bytesToDelimitedString(data, ":", false);
								}
								break;
							}
							
							// Skip to next element in credential element
							credentialElement = credentialReader.next();
						}
					}
					break;
				case 4170:
					data = element.getValue();

					if (data != null && data.length > 0) {
						// Only the first byte is read. An empty value is ignored, and the field
						// keeps its earlier value.
						this.version = data[0];
					}
					break;
				}

				// Skip to next element
				element = reader.next();
			}
			
			// Set even when no element was recognised, so a payload with no matching tags still
			// counts as parsed.
			this.parsed = true;
		}
		
		return this.parsed;
	}

	public int getVersion() {
		return version;
	}

	public String getSsid() {
		return this.ssid;
	}

	/**
	 * Needs both an authentication type other than OPEN and an encryption type other than NONE.
	 * WPA2_PERSONAL with NONE, or any null field, gives false.
	 */
	public boolean isEncrypted() {
		return (this.authType != null && this.authType != AuthenticationType.OPEN) && 
				(this.encryptionType != null && this.encryptionType != EncryptionType.NONE);
	}

	public byte getNetworkIndex() {
		return this.networkIndex;
	}

	public AuthenticationType getAuthType() {
		return this.authType;
	}

	public EncryptionType getEncryptionType() {
		return this.encryptionType;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public String getNetworkKey() {
		return this.networkKey;
	}

}
