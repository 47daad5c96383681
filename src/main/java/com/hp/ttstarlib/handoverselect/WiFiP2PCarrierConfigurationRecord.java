package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.P2PConfigMethod;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.PrimaryDeviceTypeCategoryID;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.PrimaryDeviceTypePrintScanFaxCopySubCategoryID;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.RFBandsAttribute;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The WiFiP2PCarrierConfigurationRecord parses a record payload from Tag in the format specified in WiFi Extensions P2P. <br>
 * <br>
 */
public class WiFiP2PCarrierConfigurationRecord extends CarrierRecord
{
	//WSC attributes
	private String mManufacturer;
	private String mModelName;
	private String mModelNumber;
	private byte[] mPublicKeyHash;	//20-byte public key hash
	private short mDevicePasswordID;
	private String mDevicePassword;
	private NdefCommonConstants.RFBandsAttribute mRFBand;
	private String mSerialNumber;
	private UUID mUuid_E;
	private int mVendorExtensionIDCode;
	private byte[] mVendorExtensionSubValue;

	//P2P attributes
	private byte mDeviceCapabilityBitmap;
	private byte mGroupCapabilityBitmap;
	private String mP2PDeviceAddress;	//string of bytes expressly formatted as MAC address
	//the following items are read from the P2P attribute named 'Device Info'
	private ArrayList<NdefCommonConstants.P2PConfigMethod> mConfigMethods;
	//the 8-byte Primary Device Type is split into the following 3 fields
	private NdefCommonConstants.PrimaryDeviceTypeCategoryID mCategoryID;
	/**
	 * Set only when the category matches PrintScanFaxCopy.
	 */
	private int mOUI;
	private NdefCommonConstants.PrimaryDeviceTypePrintScanFaxCopySubCategoryID mSubCategoryID; //only set for the PrintScanFaxCopy category
	private short mNumSecondaryDeviceTypes;
	private String mDeviceName;
	
	//Channel P2P attributes
	private String mCountryString;
	private byte mOperatingClass;
	private byte mChannelNumber;
	
	//Group ID and role P2P attributes
	private String mSSID;
	/**
	 * Taken from the last byte of the OOB Group Owner Negotiation Channel attribute.
	 */
	private byte mRoleIndication;
	
	/**
	 * Creates the WiFiP2PCarrierConfigurationRecord using the provided NdefRecord object.
	 * <br><br>
	 * 
	 * @param record		The NdefRecord object to be parsed.
	 */
	WiFiP2PCarrierConfigurationRecord(NdefRecord record)
	{
		super(record);
	}
	
	@Override
	byte getRecordTnf()
	{
		return NdefRecord.TNF_MIME_MEDIA;
	}
	
	@Override
	byte[] getRecordType()
	{
		// This MIME type is what identifies a record as a P2P carrier configuration record.
		return "application/vnd.wfa.p2p".getBytes(Charset.forName("UTF-8"));
	}
	
	/**
	 * Callers must not expect a payload from this class, since it only reads records.
	 */
	@Override
	byte[] getRecordPayload()
	{
		//we're not forming an NDEF record, so no need to implement this
		return null;
	}
	
	/*
	 * Parses the WSC attribute block followed by the P2P attribute block of the payload.
	 * Each block is preceded by a 2-byte length.
	 */
	@Override
	boolean parseRecord()
	{
        // Parsing runs only when the base class reports the record as not yet parsed, so a second
        // call returns the stored result without re-reading the payload.
        if(!super.parseRecord())
        {
        	// At least two bytes are needed for the WSC length; a shorter or null payload leaves
        	// every field unset and returns the current flag.
        	if (mRecordPayload != null && mRecordPayload.length >= 2)
        	{
        		//bytes 0 and 1 hold the length of the WSC attributes, which start at byte 2
        		int wsc_size = StringUtil.bytesToShort(new byte[] 
        				{mRecordPayload[0],
        				mRecordPayload[1]});
        		//the WSC block and the 2-byte P2P length must lie within the payload
        		if (wsc_size < 0 || 2 + wsc_size + 2 > mRecordPayload.length)
        			return mRecordParsed;
        		// The copy's end index is exclusive, so exactly wsc_size bytes are taken, starting
        		// after the 2-byte length.
        		byte[] wsc_bytes = Arrays.copyOfRange(mRecordPayload,2,(2+wsc_size));
        		// The WSC block and the P2P block are built with different second arguments to
        		// TLVProcessor; each parser must keep the setting used for its own block.
        		TLVProcessor wscParser = new TLVProcessor(wsc_bytes, false);
        		TLV nextTLV = wscParser.getNextTLV();
        		//the processor returns null when no more TLVs are available
        		while (nextTLV != null)
        		{
        			switch(nextTLV.getType())
        			{
        				case 0x1021: //Manufacturer
        					byte[] manufacturer = nextTLV.getValue();
        					if (manufacturer != null)
        						mManufacturer = StringUtil.bytesToUTF8String(manufacturer);
        					break;
        					
        				case 0x1023: //Model Name
        					byte[] model_name = nextTLV.getValue();
        					if (model_name != null)
        						mModelName = StringUtil.bytesToUTF8String(model_name);
        					break;
        					
        				case 0x1024: //Model Number
        					byte[] model_number = nextTLV.getValue();
        					if (model_number != null)
        						mModelNumber = StringUtil.bytesToUTF8String(model_number);
        					break;
        				
        				case 0x102C: //OOB Device Password
        					byte[] oob_device_password = nextTLV.getValue();
        	        		if (oob_device_password != null)
        	        		{
        	        			int bais_size = oob_device_password.length;
        	        			ByteArrayInputStream bais = new ByteArrayInputStream(oob_device_password,0,bais_size);
        	        			// The OOB Device Password value is laid out as a 20-byte public
        	        			// key hash, then a 2-byte password ID, then the password in all
        	        			// remaining bytes; a 30-byte value gives an 8-character password.
        	        			byte[] public_key_hash = StringUtil.bytesFromStream(bais, 20);
        	        			mPublicKeyHash = public_key_hash;
        	        			mDevicePasswordID = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
        	        			mDevicePassword = StringUtil.bytesToUTF8String(StringUtil.bytesFromStream(bais,bais.available()));
        	        		}
        					break;
        				case 0x103C: //RF Bands, 1-byte bitfield
        					byte[] rf_bands = nextTLV.getValue();
        					if (rf_bands != null && rf_bands.length > 0)
        					{
	        					// Only one band is stored even when several bits are set; the
	        					// checks run 2.4 GHz, then 5 GHz, then 60 GHz, so the first match
	        					// in that order wins, and no matching bit leaves the band
	        					// unchanged.
	        					if ((rf_bands[0] & RFBandsAttribute.GHz2_4.mValue) == RFBandsAttribute.GHz2_4.mValue)
	        						mRFBand = RFBandsAttribute.GHz2_4;
	        					else if ((rf_bands[0] & RFBandsAttribute.GHz5_0.mValue) == RFBandsAttribute.GHz5_0.mValue)
	        						mRFBand = RFBandsAttribute.GHz5_0;
	        					else if ((rf_bands[0] & RFBandsAttribute.GHz60.mValue) == RFBandsAttribute.GHz60.mValue)
	        						mRFBand = RFBandsAttribute.GHz60;
        					}
        					break;
	        		
	        			case 0x1042: //Serial Number
	        				byte[] serial_number = nextTLV.getValue();
	        				if (serial_number != null)
	        					mSerialNumber = StringUtil.bytesToASCIIString(serial_number);
	        				break;
	        						        				
	        			case 0x1047: //UUID-E
	        				byte[] uuid_Bytes = nextTLV.getValue();
	        				if (uuid_Bytes != null)
	        				{
	        					byte[] uuid_msb_bytes = new byte[8];
	        					byte[] uuid_lsb_bytes = new byte[8];
	        					ByteArrayInputStream baisUUID = new ByteArrayInputStream(uuid_Bytes);
	        					// A UUID needs 16 bytes, the first 8 forming the most significant
	        					// half; if either read returns fewer than 8 bytes, the stored UUID
	        					// is left as it was.
	        					int msb_count = baisUUID.read(uuid_msb_bytes,0,8);
	        					int lsb_count = baisUUID.read(uuid_lsb_bytes,0,8);
	        					if (msb_count == 8 && lsb_count == 8)
	        					{
	        						long msb_long = StringUtil.bytesToLong(uuid_msb_bytes);
	        						long lsb_long = StringUtil.bytesToLong(uuid_lsb_bytes);
	        						mUuid_E = new UUID(msb_long,lsb_long);
	        					}
	        				}
	        				break;
	        		
	        			case 0x1049: //Vendor Extension
	        	        	byte[] vendor_ext = nextTLV.getValue();
	        	        	// The first 3 bytes are the vendor ID, so shorter values are ignored
	        	        	// entirely.
	        	        	if (vendor_ext != null && vendor_ext.length >= 3)
	        	        	{
	        	        		int bais_size = vendor_ext.length;
	        	        		ByteArrayInputStream vendor_ext_bais = new ByteArrayInputStream(vendor_ext, 0, bais_size);
	        	        		byte[] vendor_extension_id_bytes = StringUtil.bytesFromStream(vendor_ext_bais,3);

	        	        		//the 3-byte vendor ID is widened to 4 bytes for the int conversion
	        	        		byte[] vendor_extension_id_bytes_int_size = new byte[4];
	        	        		// A zero lead byte is placed in front of the three ID bytes so a
	        	        		// 4-byte int conversion can be used, which keeps the ID in the low
	        	        		// three bytes.
	        	        		vendor_extension_id_bytes_int_size[0] = 0;
	        	        		System.arraycopy(vendor_extension_id_bytes, 0, vendor_extension_id_bytes_int_size, 1, 3);
	        	        		mVendorExtensionIDCode = StringUtil.bytesToInt(vendor_extension_id_bytes_int_size);
	        	        		byte[] sub_value = StringUtil.bytesFromStream(vendor_ext_bais,vendor_ext_bais.available());
	        	        		//only the first sub-element is read, and kept if its type is 0
	        	        		TLVProcessor subProcessor = new TLVProcessor(sub_value,true,true);
	        	        		TLV vendorSub_tlv = subProcessor.getNextTLV();
	        	        		// Only the first sub-element is examined; any later sub-elements,
	        	        		// or a first one of another type, leave the sub value unset.
	        	        		if (vendorSub_tlv != null && vendorSub_tlv.getType() == 0)
	        	        			mVendorExtensionSubValue = vendorSub_tlv.getValue();
	        	        	}
	        	        	break;
        	        	}
        			nextTLV = wscParser.getNextTLV();
        		}
        		
        		//the 2-byte length of the P2P attributes follows the WSC attributes
        		int p2p_index_start = 2 + wsc_size;
        		// For a WSC length of 16, p2p_index_start is 18, so the P2P length is read from
        		// bytes 18 and 19 and the P2P attributes begin at byte 20; the earlier bound check
        		// guarantees both bytes exist.
        		int p2p_size = StringUtil.bytesToShort(new byte[] 
        				{mRecordPayload[p2p_index_start],
        				mRecordPayload[p2p_index_start + 1]});
        		//the P2P block must lie within the payload
        		if (p2p_size < 0 || p2p_index_start + 2 + p2p_size > mRecordPayload.length)
        			return mRecordParsed;
        		byte[] p2p_bytes = Arrays.copyOfRange(mRecordPayload,(p2p_index_start+2),p2p_index_start+2+p2p_size);
        		TLVProcessor p2pParser = new TLVProcessor(p2p_bytes, true);
        		nextTLV = p2pParser.getNextTLV();
        		//the processor returns null when no more TLVs are available
        		while (nextTLV != null)
        		{
        			switch(nextTLV.getType())
        			{
        				//----------------------------------
        				case 2: //P2P Capability
        					byte[] capability_bytes = nextTLV.getValue();
        					// The capability value must be exactly 2 bytes, device bitmap first,
        					// then group bitmap; any other length is skipped.
        					if (capability_bytes != null && capability_bytes.length == 2)
        					{
        						mDeviceCapabilityBitmap = capability_bytes[0];
        						mGroupCapabilityBitmap = capability_bytes[1];
        					}
        					break;
	        					
	        			//---------------------------------------------------------------------------------------------------
	        			case 13: //P2P Device Info
	        				byte[] p2p_device_info_bytes = nextTLV.getValue();
	        				if (p2p_device_info_bytes != null)
	        				{
	        					ByteArrayInputStream bais = new ByteArrayInputStream(p2p_device_info_bytes,0,p2p_device_info_bytes.length);	        				
	        					// Device Info layout: 6-byte device address, 2-byte config
	        					// methods, 2-byte category, 4-byte OUI, 2-byte subcategory, 2-byte
	        					// secondary type count, then a TLV holding the device name.
	        					byte[] mac_addr_bytes = StringUtil.bytesFromStream(bais, 6);
	        					mP2PDeviceAddress = StringUtil.bytesToHexString(mac_addr_bytes, ":", false);
	        					short config_methods_bytes = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
	        					// A fresh list is created for each Device Info attribute, and
	        					// every set bit adds one entry in the fixed order of the checks
	        					// below.
	        					mConfigMethods = new ArrayList<P2PConfigMethod>();
	        					if ((config_methods_bytes & P2PConfigMethod.USBA.mValue) == P2PConfigMethod.USBA.mValue)
	        						mConfigMethods.add(P2PConfigMethod.USBA);
	        					if ((config_methods_bytes & P2PConfigMethod.Ethernet.mValue) == P2PConfigMethod.Ethernet.mValue)
	        						mConfigMethods.add(P2PConfigMethod.Ethernet);
	        					if ((config_methods_bytes & P2PConfigMethod.Label.mValue) == P2PConfigMethod.Label.mValue)
	        						mConfigMethods.add(P2PConfigMethod.Label);
	        					if ((config_methods_bytes & P2PConfigMethod.Display.mValue) == P2PConfigMethod.Display.mValue)
	        						mConfigMethods.add(P2PConfigMethod.Display);
	        					if ((config_methods_bytes & P2PConfigMethod.ExternalNFCToken.mValue) == P2PConfigMethod.ExternalNFCToken.mValue)
	        						mConfigMethods.add(P2PConfigMethod.ExternalNFCToken);
	        					if ((config_methods_bytes & P2PConfigMethod.IntegratedNFCToken.mValue) == P2PConfigMethod.IntegratedNFCToken.mValue)
	        						mConfigMethods.add(P2PConfigMethod.IntegratedNFCToken);
	        					if ((config_methods_bytes & P2PConfigMethod.NFCInterface.mValue) == P2PConfigMethod.NFCInterface.mValue)
	        						mConfigMethods.add(P2PConfigMethod.NFCInterface);
	        					if ((config_methods_bytes & P2PConfigMethod.PushButton.mValue) == P2PConfigMethod.PushButton.mValue)
	        						mConfigMethods.add(P2PConfigMethod.PushButton);
	        					if ((config_methods_bytes & P2PConfigMethod.Keypad.mValue) == P2PConfigMethod.Keypad.mValue)
	        						mConfigMethods.add(P2PConfigMethod.Keypad);
	        					if ((config_methods_bytes & P2PConfigMethod.VirtualPushButton.mValue) == P2PConfigMethod.VirtualPushButton.mValue)
	        						mConfigMethods.add(P2PConfigMethod.VirtualPushButton);
	        					if ((config_methods_bytes & P2PConfigMethod.PhysicalPushButton.mValue) == P2PConfigMethod.PhysicalPushButton.mValue)
	        						mConfigMethods.add(P2PConfigMethod.PhysicalPushButton);
	        					if ((config_methods_bytes & P2PConfigMethod.VirtualDisplayPIN.mValue) == P2PConfigMethod.VirtualDisplayPIN.mValue)
	        						mConfigMethods.add(P2PConfigMethod.VirtualDisplayPIN);
	        					if ((config_methods_bytes & P2PConfigMethod.PhysicalDisplayPIN.mValue) == P2PConfigMethod.PhysicalDisplayPIN.mValue)
	        						mConfigMethods.add(P2PConfigMethod.PhysicalDisplayPIN);
	        					short category_id_bytes = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
	        					byte[] oui_bytes = StringUtil.bytesFromStream(bais, 4);
	        					short sub_category_id_bytes = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
	        					// The category is compared for equality; the OUI and subcategory
	        					// are always read, but stored only inside this branch.
	        					if (category_id_bytes == PrimaryDeviceTypeCategoryID.PrintScanFaxCopy.mValue)
	        					{
	        						mCategoryID = PrimaryDeviceTypeCategoryID.PrintScanFaxCopy;
		        					mOUI = StringUtil.bytesToInt(oui_bytes);
		        					// The subcategory is matched by exact value; a value matching
		        					// none of the five leaves mSubCategoryID unchanged.
		        					if (sub_category_id_bytes == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Printer_PrintServer.mValue)
		        						mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Printer_PrintServer;
		        					else if (sub_category_id_bytes == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Scanner.mValue)
		        						mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Scanner;
		        					else if (sub_category_id_bytes == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Fax.mValue)
		        						mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Fax;
		        					else if (sub_category_id_bytes == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Copier.mValue)
		        						mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Copier;
		        					else if (sub_category_id_bytes == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.AllInOne.mValue)
		        						mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.AllInOne;
	        					}
	        					mNumSecondaryDeviceTypes = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
	        					byte[] extra_bytes = StringUtil.bytesFromStream(bais, bais.available());
	        					// Only the first TLV after the fixed fields is read, and its value
	        					// is taken as the device name whatever its type.
	        					TLVProcessor localParser = new TLVProcessor(extra_bytes, false);
	        					TLV device_name_tlv = localParser.getNextTLV();
	        					if (device_name_tlv != null)
	        						mDeviceName = StringUtil.bytesToUTF8String(device_name_tlv.getValue());
	        				}
	        				break;
	        				
	        			case 15: //P2P Group ID
	        				byte[] group_id_bytes = nextTLV.getValue();
	        				if (group_id_bytes != null)
	        				{
	        					ByteArrayInputStream bais = new ByteArrayInputStream(group_id_bytes, 0, group_id_bytes.length);
	        					byte[] mac_addr_bytes = StringUtil.bytesFromStream(bais, 6);
	        					// Group ID also writes mP2PDeviceAddress, so when both Device Info
	        					// and Group ID are present, whichever comes later in the payload
	        					// decides the stored address.
	        					mP2PDeviceAddress = StringUtil.bytesToHexString(mac_addr_bytes, ":", false);
	        					// The SSID is all the bytes after the 6-byte address.
	        					mSSID = StringUtil.bytesToUTF8String(StringUtil.bytesFromStream(bais, bais.available()));
	        				}
	        				break;
	        				
	        			case 19: //OOB Group Owner Negotiation Channel
	                		byte[] oob_nfc = nextTLV.getValue();
	                		if (oob_nfc != null)
	                		{
	                			ByteArrayInputStream bais = new ByteArrayInputStream(oob_nfc,0,oob_nfc.length);
	                			// The channel value starts with a 3-byte country string, followed
	                			// by one byte each for operating class, channel number and role.
	                			byte[] country_region_string_bytes = StringUtil.bytesFromStream(bais, 3);
	                			mCountryString = StringUtil.bytesToASCIIString(country_region_string_bytes);
	                			// read() returns -1 at the end of the stream, which the byte cast
	                			// stores as -1, so a short value yields -1 for any missing
	                			// trailing field.
	                			mOperatingClass = (byte)bais.read();
	                			mChannelNumber = (byte)bais.read();
	                			mRoleIndication = (byte)bais.read();
	                		}
        					break;	
        			}
        			nextTLV = p2pParser.getNextTLV();
        		}
        		// The flag is set only after both blocks pass their bounds checks; TLV types not
        		// listed in either switch are skipped without error.
        		mRecordParsed = true;
		    }
        }
        return mRecordParsed;
	}
	
    /***
     * This method returns the manufacturer present in the WPS IE
     * @return String consisting of manufacturer
     */
    public String getManufacturer()
    {
    	return mManufacturer;
    }

    /***
     * This method returns the model name present in the WPS IE
     * @return String consisting of model name
     */
    public String getModelName()
    {
    	return mModelName;
    }
    
    /***
     * This method returns the model number present in the WPS IE
     * @return String consisting of model number
     */
    public String getModelNumber()
    {
    	return mModelNumber;
    }
    
    /***
     * This method returns the public key hash present in the WPS IE, sized to 160 bits
     * @return 160-bit byte array with public key hash
     */
    public byte[] getPublicKeyHash()
    {
    	// The stored array itself is returned, so changes made by the caller affect this record.
    	return mPublicKeyHash;
    }
    
    /***
     * This method returns the Device Password ID present in the WPS IE
     * @return short consisting of Device Password ID
     */
    public short getDevicePasswordId()
    {
    	return mDevicePasswordID;
    }

    /***
     * This method returns the Device Password present in the WPS IE
     * @return String consisting of Device Password
     */
    public String getDevicePassword()
    {
    	return mDevicePassword;
    }

    /***
     * This method returns the RF Band attribute
     * @return RFBandsAttribute representing accepted frequency bands
     */
    public NdefCommonConstants.RFBandsAttribute getRfBand()
    {
    	return mRFBand;
    }

    /***
     * This method returns the serial number present in the WPS IE
     * @return String consisting of serial number
     */
    public String getSerialNumber()
    {
    	return mSerialNumber;
    }
    
    /***
     * This method returns the UUID
     * @return UUID-E
     */
    public UUID getUUID_E()
    {
    	return mUuid_E;
    }
    
    /***
     * This method returns the Vendor Extension ID Code
     * @return int consisting of Vendor Extension ID Code
     */
    public int getVendorExtensionIdCode()
    {
    	return mVendorExtensionIDCode;
    }
    
    /***
     * This method returns the Vendor Extension Sub Value
     * @return byte array consisting of Vendor Extension Sub Value
     */
    public byte[] getVendorExtensionSubValue()
    {
    	return mVendorExtensionSubValue;
    }

    public byte getDeviceCapabilityBitmap()
    {
    	return mDeviceCapabilityBitmap;
    }

    public byte getGroupCapabilityBitmap()
    {
    	return mGroupCapabilityBitmap;
    }

    public String getMacAddress()
    {
    	// Holds the address from Device Info or Group ID, whichever was parsed last.
    	return mP2PDeviceAddress;
    }
    
    public ArrayList<NdefCommonConstants.P2PConfigMethod> getConfigMethods()
    {
    	// The stored list itself is returned; it stays null until a Device Info attribute has been
    	// parsed.
    	return mConfigMethods;
    }
    
    public NdefCommonConstants.PrimaryDeviceTypeCategoryID getCategoryId()
    {
    	return mCategoryID;
    }

    public int getOUI()
    {
    	// Stays zero unless the category matched PrintScanFaxCopy.
    	return mOUI;
    }

    public NdefCommonConstants.PrimaryDeviceTypePrintScanFaxCopySubCategoryID getSubCategoryId()
    {
    	return mSubCategoryID;
    }

    public short getNumSecondaryDeviceTypes()
    {
    	return mNumSecondaryDeviceTypes;
    }

    public String getDeviceName()
    {
    	return mDeviceName;
    }

    public String getCountryString()
    {
    	return mCountryString;
    }

    public byte getOperatingClass()
    {
    	return mOperatingClass;
    }
    
    public byte getChannelNumber()
    {
    	return mChannelNumber;
    }

    public byte getRoleIndication()
    {
    	return mRoleIndication;
    }

    public String getSsid()
    {
    	return mSSID;
    }

    /***
     * This method sets the manufacturer
     * @param manufacturer has the manufacturer for the WPS IE
     */
    public void setManufacturer(String manufacturer)
    {
    	this.mManufacturer = manufacturer;
    }

    /***
     * This method sets the model name
     * @param model_name has the model name for the WPS IE
     */
    public void setModelName(String model_name)
    {
    	this.mModelName = model_name;
    }

    /***
     * This method sets the Model Number
     * @param model_number has the Model Number for the WPS IE
     */
    public void setModelNumber(String model_number)
    {
    	this.mModelNumber = model_number;
    }

    /***
     * This method sets the Public Key Hash
     * @param public_key_hash has the Public Key Hash for the WPS IE
     */
    public void setPublicKeyHash(byte[] public_key_hash)
    {
    	this.mPublicKeyHash = public_key_hash;
    }

    /***
     * This method sets the DevicePasswordId
     * @param device_password_id has the DevicePasswordId for the WPS IE
     */
    public void setDevicePasswordId(short device_password_id)
    {
    	this.mDevicePasswordID = device_password_id;
    }

    /***
     * This method sets the DevicePassword
     * @param device_password has the DevicePassword for the WPS IE
     */
    public void setDevicePassword(String device_password)
    {
    	this.mDevicePassword = device_password;
    }

    /***
     * This method sets the RF bands
     * @param rf_band has the RF bands for the WPS IE
     */
    public void setRfBand(RFBandsAttribute rf_band)
    {
    	this.mRFBand = rf_band;
    }

    /***
     * This method sets the serial number
     * @param serial_number has the serial number for the WPS IE
     */
    public void setSerialNumber(String serial_number)
    {
    	this.mSerialNumber = serial_number;
    }

    /***
     * This method sets the UUID
     * @param uuid_e has the UUID for the WPS IE
     */
    public void setUUID_E(UUID uuid_e)
    {
    	this.mUuid_E = uuid_e;
    }

    /***
     * This method sets the Vendor Extension ID Code
     * @param vendor_extension_id_code has the Vendor Extension ID Code for the WPS IE
     */
    public void setVendorExtensionIdCode(int vendor_extension_id_code)
    {
    	this.mVendorExtensionIDCode = vendor_extension_id_code;
    }

    /***
     * This method sets the Vendor Extension sub value
     * @param vendor_extension_sub_value has the Vendor Extension sub value for the WPS IE
     */
    public void setVendorExtensionSubValue(byte[] vendor_extension_sub_value)
    {
    	this.mVendorExtensionSubValue = vendor_extension_sub_value;
    }

    /***
     * This method sets the Device Capability Bitmap
     * @param device_capability_bitmap has the Device Capability Bitmap
     */
    public void setDeviceCapabilityBitmap(byte device_capability_bitmap)
    {
    	this.mDeviceCapabilityBitmap = device_capability_bitmap;
    }

    /***
     * This method sets the Group Capability Bitmap
     * @param group_capability_bitmap has the Group Capability Bitmap
     */
    public void setGroupCapabilityBitmap(byte group_capability_bitmap)
    {
    	this.mGroupCapabilityBitmap = group_capability_bitmap;
    }

    /***
     * This method sets the MAC Address
     * @param mac_address has the MAC Address
     */
    public void setMacAddress(String mac_address)
    {
    	this.mP2PDeviceAddress = mac_address;
    }

    /***
     * This method sets the Config Methods
     * @param config_methods has the Config Methods
     */
    public void setConfigMethods(ArrayList<NdefCommonConstants.P2PConfigMethod> config_methods)
    {
    	this.mConfigMethods = config_methods;
    }

    /***
     * This method sets the Category ID
     * @param primary_device_type has the Category ID
     */
    public void setCategoryId(NdefCommonConstants.PrimaryDeviceTypeCategoryID primary_device_type)
    {
    	this.mCategoryID = primary_device_type;
    }

    /***
     * This method sets the OUI
     * @param OUI has the OUI
     */
    public void setOUI(int OUI)
    {
    	this.mOUI = OUI;
    }

    /***
     * This method sets the Sub Category ID
     * @param sub_category_id has the Sub Category ID
     */
    public void setSubCategoryId(PrimaryDeviceTypePrintScanFaxCopySubCategoryID sub_category_id)
    {
    	this.mSubCategoryID = sub_category_id;
    }

    /***
     * This method sets the number of secondary device types
     * @param num_secondary_device_types has the number of secondary device types
     */
    public void setNumSecondaryDeviceTypes(short num_secondary_device_types)
    {
    	this.mNumSecondaryDeviceTypes = num_secondary_device_types;
    }

    /***
     * This method sets the device name
     * @param device_name has the device name
     */
    public void setDeviceName(String device_name)
    {
    	this.mDeviceName = device_name;
    }

    /***
     * This method sets the Country String
     * @param country_string has the Country String
     */
    public void setCountryString(String country_string)
    {
    	this.mCountryString = country_string;
    }

    /***
     * This method sets the OperatingClass
     * @param operating_class has the OperatingClass
     */
    public void setOperatingClass(byte operating_class)
    {
    	this.mOperatingClass = operating_class;
    }

    /***
     * This method sets the Channel Number
     * @param channel_number has the Channel Number
     */
    public void setChannelNumber(byte channel_number)
    {
    	this.mChannelNumber = channel_number;
    }
    
    /***
     * This method sets the Role Indication
     * @param role_indication has the Role Indication
     */
    public void setRoleIndication(byte role_indication)
    {
    	this.mRoleIndication = role_indication;
    }

    /***
     * This method sets the SSID
     * @param ssid has the SSID
     */
    public void setSsid(String ssid)
    {
    	this.mSSID = ssid;
    }

}
