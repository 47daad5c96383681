package com.hp.ttstarlib.handoverselect;

/**
 * Type codes and enum values shared by the handover record classes; numeric values are written to
 * and compared with record payloads, so changing one changes the wire format.
 */
public class NdefCommonConstants
{
    /** HandoverRequest Type: Well-known NDEF Type. */
    public static final int WKT = 1;

    /** HandoverRequest Type: Mime NDEF Type. */
    public static final int MIME = 2;

    /** HandoverSelect Record Type: Version A record. */
    public static final String WKT_RECORD_TYPE_V = "V";

    /** HandoverSelect Record Type: Alternative Carrier record. */
    public static final String WKT_RECORD_TYPE_AC = "ac";

    /** HandoverSelect Record Type: Carrier Configuration record. */
    public static final String WKT_RECORD_TYPE_CC = "Cc";

    /**
     * Well-known record type "Di", used alongside the other two-letter handover record types.
     */
    public static final String WKT_RECORD_TYPE_DI = "Di";

    /** HandoverSelect Record Type: Handover Select record. */
    public static final String WKT_RECORD_TYPE_HS = "Hs";

    /** HandoverSelect Record Type: Network Information record. */
    public static final String WKT_RECORD_TYPE_NI = "Ni";

    /** HandoverSelect MIME Record Type: HP configuration parameters. */
    public static final String MIME_RECORD_TYPE_APP_VND_HP_NETSVC = "application/vnd.hp.netsvc";

    /** HandoverSelect MIME Record Type: Microsoft Windows Device Pairing specific information. */
    public static final String MIME_RECORD_TYPE_APP_VND_MS_DEVICEPAIRING =
            "application/vnd.ms-windows.devicepairing";

    /** HandoverSelect MIME Record Type: Microsoft WSD Printing. */
    public static final String MIME_RECORD_TYPE_APP_VND_MS_WSD_OOB = "application/vnd.ms-windows.wsd.oob";

    /** HandoverSelect MIME Record Type: Wi-Fi P2P, Ad-hoc and Soft-AP specific information. */
    public static final String MIME_RECORD_TYPE_APP_VND_WFA_P2P = "application/vnd.wfa.p2p";

    /** HandoverSelect MIME Record Type: Wi-Fi Simple Configuration (WSC) specific information. */
    public static final String MIME_RECORD_TYPE_APP_VND_WFA_WSC = "application/vnd.wfa.wsc";

    /** HandoverSelect MIME Record Type: HP Extension Attributes for Wi-Fi Printing. */
    public static final String MIME_RECORD_TYPE_APP_VND_HP_IO_WIFI = "application/vnd.hp.io.wifi";

    /** HandoverSelect MIME Record Type: HP Extension Attributes for Cloud Connectivity. */
    public static final String MIME_RECORD_TYPE_APP_VND_HP_IO_CLOUD = "application/vnd.hp.io.cloud";

    /** HandoverSelect MIME Record Type: HP Extension Attributes for Device Identity. */
    public static final String MIME_RECORD_TYPE_APP_VND_HP_IO_DEVICE = "application/vnd.hp.io.device";

    /**
     * Smart Poster record's id field that indicate printing command from Android to Printer in Wi-Fi Direct connection
     * scenario.
     */
    public static enum VerbId {
        /**
         * Byte value for the Smart Poster id field.
         */
        NfcToPrint((byte) 1);

        /** The enum value. */
        public byte mValue;

        /**
         * Constructor for a VerbId with the provided value.
         * 
         * @param value the byte value as per standard.
         */
        VerbId(byte value)
        {
            mValue = value;
        }
    };

    /** Smart Poster record's intercaction field that indicate do something with data in this Smart Poster record. */
    public static enum VerbType {
        /**
         * Byte value for the Smart Poster interaction field.
         */
        Available((byte) 0x03);

        /** The enum value. */
        public byte mValue;

        /**
         * Constructor for a VerbType with a provided value.
         * 
         * @param value the byte value as per standard.
         */
        VerbType(byte value)
        {
            mValue = value;
        }
    };

    /** Carrier Configuration record's data, Configuration Item. */
    public static final short NETWORK_INDEX_TYPE = 0x1026;

    /**
     * The short constants from here are 16-bit attribute type codes inside Carrier Configuration
     * data.
     */
    public static final short SSID_TYPE = 0x1045;

    public static final short AUTHENTICATION_TYPE = 0x1003;

    public static final short ENCRYPTION_TYPE = 0x100F;

    /** Credential. */
    public static final short CREDENTIAL_TYPE = 0x100E;

    public static final short NETWORK_KEY_TYPE = 0x1027;

    public static final short MAC_ADDRESS_TYPE = 0x1020;

    public static final short RF_BANDS_TYPE = 0x103C;

    /** OOB Device Password type. */
    public static final short OOB_DEVICE_PASSWORD_TYPE = 0x102C;

    /** Unique identifier having device's global WPS UUID value: Universally Unique Identifier. */
    public static final short UUID_TYPE = 0x1047;

    /** P2P Capability specific Interleaving record. */
    public static final byte P2P_CAPABILITY_TYPE = 2;

    /** P2P group ID. */
    public static final byte P2P_GROUP_ID_TYPE = 15;

    /** Standard P2P attribute: P2P Device Information Type. */
    public static final byte P2P_DEVICE_INFO_TYPE = 13;

    /** P2P_OOB_GONC (Out-Of-Band Group Owner Negotiation Channel). */
    public static final byte P2P_OOB_GONC_TYPE = 19;

    /** The WFA Vendor Extension contains the Wi-Fi Alliance's OUI and an Operating Channel Attribute. */
    public static final short WFA_VENDOR_EXTENSION_TYPE = 0x1049;

    /** WFA Vendor Extension subtype. */
    public static final byte WFA_VENDOR_EXTENSION_SUB_TYPE = 0;

    /** Version Specific Interleaving record (the field defined by vendor). */
    public static final short VERSION_TYPE = 0x104A;

    /** Configuration state. */
    public static final short CONFIGURATION_STATE_TYPE = 0x1044;

    /** Device name. */
    public static final short DEVICE_NAME_TYPE = 0x1011;

    /** Manufacturer name. */
    public static final short MANUFACTURER_TYPE = 0x1021;

    /** Model name. */
    public static final short MODEL_NAME_TYPE = 0x1023;

    /** Model number. */
    public static final short MODEL_NUMBER_TYPE = 0x1024;

    /** Serial number. */
    public static final short SERIAL_NUMBER_TYPE = 0x1042;

    /** Device type. */
    public static final short DEVICE_TYPE = 0x1054;

    /** The HandoverSelect record data of TLV format consists of Network Information. */
    public static final byte NI_WIFI_DIRECT_TYPE = 1;

    /**
     * The NI_ byte constants are 1-byte TLV type codes inside a Network Information record,
     * numbered 1 through 11.
     */
    public static final byte NI_IPv6_ADDRESS_TYPE = 2;

    public static final byte NI_IPv4_ADDRESS_TYPE = 3;

    public static final byte NI_SUBNET_MASK_TYPE = 4;

    public static final byte NI_MAC_ADDRESS_TYPE = 5;

    public static final byte NI_DNS_HOSTNAME_TYPE = 6;

    public static final byte NI_UUID_TYPE = 7;

    /** Instance Name in DNS-SD service instance format. */
    public static final byte NI_DNS_SD_INSTANCE_NAME_TYPE = 8;

    public static final byte NI_REQ_DHCPv4_ADDR_LEASE_TYPE = 9;

    public static final byte NI_REQ_IPv6_SLAAC_CONFIG_TYPE = 10;

    public static final byte NI_REQ_DHCPv6_TYPE = 11;

    /**
     * Category IDs are written as 16-bit values; Others uses 0x00FF, not the next number in
     * sequence.
     */
    public static enum PrimaryDeviceTypeCategoryID {
        Computer((short) 0x0001),
        InputDevice((short) 0x0002),
        PrintScanFaxCopy((short) 0x0003),
        Camera((short) 0x0004),
        Storage((short) 0x0005),
        NetworkInfrastructure((short) 0x0006),
        Displays((short) 0x0007),
        MultimediaDevices((short) 0x0008),
        GamingDevices((short) 0x0009),
        Telephone((short) 0x000A),
        AudioDevices((short) 0x000B),
        DockingDevices((short) 0x000C),
        Others((short) 0x00FF);

        public short mValue;

        /**
         * Constructor for a PrimaryDeviceTypeCategoryID with a provided value.
         * 
         * @param value the byte value as per standard.
         */
        private PrimaryDeviceTypeCategoryID(short value)
        {
            mValue = value;
        }
    };

    /**
     * Sub-category IDs are only meaningful under the PrintScanFaxCopy category.
     */
    public static enum PrimaryDeviceTypePrintScanFaxCopySubCategoryID {
        Printer_PrintServer((short) 0x0001),
        Scanner((short) 0x0002),
        Fax((short) 0x0003),
        Copier((short) 0x0004),
        AllInOne((short) 0x0005);

        public short mValue;

        /**
         * Constructor for a PrimaryDeviceTypePrintScanFaxCopySubCategoryID with a provided value.
         * 
         * @param value the byte value as per standard.
         */
        private PrimaryDeviceTypePrintScanFaxCopySubCategoryID(short value)
        {
            mValue = value;
        }
    };

    /**
     * These values are bit flags that can be ORed together. Some entries combine bits:
     * VirtualPushButton 0x0280 contains the PushButton bit 0x0080, and VirtualDisplayPIN 0x2008
     * contains the Display bit 0x0008.
     */
    public static enum P2PConfigMethod {
        USBA((short) 0x0001),
        Ethernet((short) 0x0002),
        Label((short) 0x0004),
        Display((short) 0x0008),
        ExternalNFCToken((short) 0x0010),
        IntegratedNFCToken((short) 0x0020),
        NFCInterface((short) 0x0040),
        PushButton((short) 0x0080),
        Keypad((short) 0x0100),
        VirtualPushButton((short) 0x0280),
        PhysicalPushButton((short) 0x0480),
        RESERVED((short) 0x0880),
        VirtualDisplayPIN((short) 0x2008),
        PhysicalDisplayPIN((short) 0x4008);

        public short mValue;

        /**
         * Constructor for a P2PConfigMethod with a provided value.
         * 
         * @param value the byte value as per standard.
         */
        private P2PConfigMethod(short value)
        {
            mValue = value;
        }
    };

    public static enum WsdOobAssociationType {
        /**
         * This equals the 4-byte default {0, 0, 0, 3} written by the WSD record when no
         * association type is set, and it is the only value its parser recognises.
         */
        ProximityPairing(0x00000003);

        public int mValue;

        /**
         * Constructor for a WsdOobAssociationType with a provided value.
         * 
         * @param value the int value as per standard.
         */
        private WsdOobAssociationType(int value)
        {
            mValue = value;
        }
    };

    /**
     * These are bit flags; a device on both 2.4 and 5 GHz is 0x01 | 0x02 = 0x03.
     */
    public static enum RFBandsAttribute {
        GHz2_4((byte) 0x01),
        GHz5_0((byte) 0x02),
        GHz60((byte) 0x04);

        public byte mValue;

        private RFBandsAttribute(byte value)
        {
            mValue = value;
        }
    }

    /** The authentication type. */
    public static enum WifiAuthenticationType {
        /**
         * These are single-bit values that can be ORed into a 16-bit mask.
         */
        OPEN((short) 0x0001),
        WPA_PERSONAL((short) 0x0002),
        SHARED((short) 0x0004),
        WPA_ENTERPRISE((short) 0x0008),
        WPA2_ENTERPRISE((short) 0x0010),
        WPA2_PERSONAL((short) 0x0020);

        public short mValue;

        private WifiAuthenticationType(short value)
        {
            mValue = value;
        }
    };

    /** The encryption type. */
    public static enum WifiEncryptionType {
        NONE((short) 0x0001),
        WEP((short) 0x0002),
        TKIP((short) 0x0004),
        AES((short) 0x0008),
        /**
         * AES_TKIP is the OR of TKIP and AES: 0x0004 | 0x0008 = 0x000C.
         */
        AES_TKIP((short) 0x000C);

        public short mValue;

        private WifiEncryptionType(short value)
        {
            mValue = value;
        }
    };

    /** Indicate the AP is configured yet or not. */
    public static enum ConfigurationState {
        /**
         * A one-byte attribute value.
         */
        NotConfigured((byte) 0x01),
        Configured((byte) 0x02);

        public byte mValue;

        private ConfigurationState(byte value)
        {
            mValue = value;
        }
    };

    /**
     * HP Functionality Vendor specific attribute. Support Print, Scan, Printer Control.
     */
    public static enum HPFunctionality {
        /**
         * These are bit flags; Print and Scan together give 0x01 | 0x02 = 0x03.
         */
        Print((byte) 0x01),
        Scan((byte) 0x02),
        PrinterControl((byte) 0x04);

        public byte mValue;

        private HPFunctionality(byte value)
        {
            mValue = value;
        }
    };

    /**
     * Byte sub-attribute type codes for the vendor name and the model name.
     */
    public static final byte VENDOR_NAME = 1;

    public static final byte MODEL_NAME = 2;

    /**
     * OUI for WFA Extension Type, also named as WFA device ID.
     */
    public static final int OUI_WIFI_EXTID_TYPE = 0x1005E01;

    /**
     * HP Extension Type, also named as HP ID.
     */
    public static final int OUI_HP_EXTID_TYPE = 0x8000901;

    /**
     * HP Cloud specific Extension Type.
     */
    public static final int OUI_CLOUD_EXTID_TYPE = 0x8000902;

    /**
     * Extension Attribute Type: IPv4 address.
     */
    public static final short IPv4_ADDRESS_TYPE = 0x2504;

    /**
     * Extension Attribute Type: IPv6 address.
     */
    public static final short IPv6_ADDRESS_TYPE = 0x2505;

    /**
     * Unique identifier having device's Cloud UUID value: Universally Unique Identifier.
     */
    public static final short CLOUD_URI_TYPE = 0x2506;

    /**
     * HP Functionality specific Extension attributes: Support Print, Scan, Printer Control.
     */
    public static final short HP_FUNCTIONALITY_TYPE = 0x2507;

    /**
     * Extension Attribute Type: IPP resource path.
     */
    public static final short IPP_RESOURCE_PATH_TYPE = 0x2508;

    /**
     * Extension Attribute Type: host name.
     */
    public static final short HOSTNAME_TYPE = 0x2509;

    /**
     * Extension Attribute Type: device tweaks.
     */
    public static final short DEVICE_TWEAKS_TYPE = 0x250A;

}
