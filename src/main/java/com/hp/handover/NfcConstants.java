/*
 * Holds the wire constants shared by the record classes: the record type names and MIME types that
 * NfcRecord.createFromRecord matches to pick a record class, two-byte attribute identifiers, role,
 * flag and version numbers, and enums. Each enum constant's value field carries the number written
 * to or read from a payload.
 */
package com.hp.handover;

/**
 * This class provides constants for the NFC connection exchange
 */
public class NfcConstants {

    /** TNF */
    public static final String TNF_HS_TYPE = "Hs";
    /**
     * Well-known type names are matched with case-sensitive equals against the record type bytes,
     * so "Cc" and "cc" differ; each name selects one record class in createFromRecord.
     */
    public static final String TNF_AC_TYPE = "ac";
    public static final String TNF_CC_TYPE = "Cc";
    public static final String TNF_NI_TYPE = "Ni";
    public static final String TNF_V_TYPE = "V";
    public static final String TNF_DI_TYPE = "Di";

    /** TNF for mime type records */
    public static final String MIME_NETSVC_TYPE = "application/vnd.hp.netsvc";
    /**
     * Each MIME string is compared exactly against the record type and selects a record class:
     * MIME_WSD_OOB_TYPE gives PairingRecord and MIME_DEVICE_PAIRING_TYPE gives DeviceNameRecord,
     * whose getTypeBytes write the same strings back as UTF-8.
     */
    public static final String MIME_IO_CLOUD_TYPE = "application/vnd.hp.io.cloud";
    public static final String MIME_WFA_P2P_TYPE = "application/vnd.wfa.p2p";
    public static final String MIME_WFA_WSC_TYPE = "application/vnd.wfa.wsc";
    public static final String MIME_IO_WIFI_TYPE = "application/vnd.hp.io.wifi";
    public static final String MIME_IO_DEVICE_TYPE = "application/vnd.hp.io.device";
    public static final String MIME_WSD_OOB_TYPE = "application/vnd.ms-windows.wsd.oob";
    public static final String MIME_DEVICE_PAIRING_TYPE = "application/vnd.ms-windows.devicepairing";

    /**
     * Opcodes are held as 16-bit shorts, and the hex digits in each name are its value.
     */
    public static final short OP_CODE_2504 = 0x2504;
    public static final short OP_CODE_2505 = 0x2505;
    public static final short OP_CODE_2506 = 0x2506;
    public static final short OP_CODE_2507 = 0x2507;
    public static final short OP_CODE_2508 = 0x2508;
    public static final short OP_CODE_2509 = 0x2509;
    public static final short OP_CODE_250A = 0x250A;

    /**
     * Two-byte attribute identifiers held as shorts; every value here lies between 0x1003 and
     * 0x1054, so each fits a signed short without wrapping.
     */
    public static final short ATTR_AUTH_TYPE = 0x1003;
    public static final short ATTR_ENCRYPTION_TYPE = 0x100E;
    public static final short ATTR_DEVICE_PASSWORD_ID = 0x100F;
    public static final short ATTR_1011 = 0x1011;
    public static final short ATTR_1020 = 0x1020;
    public static final short ATTR_MANUFACTURER = 0x1021;
    public static final short ATTR_MODEL_NAME = 0x1023;
    public static final short ATTR_MODEL_NUMBER = 0x1024;
    public static final short ATTR_1026 = 0x1026;
    public static final short ATTR_102C = 0x102C;
    public static final short ATTR_PRIMARY_DEVICE_TYPE = 0x1054;
    public static final short ATTR_RF_BANDS = 0x103C;
    public static final short ATTR_SERIAL_NUMBER = 0x1042;
    public static final short ATTR_SSID = 0x1045;
    public static final short ATTR_UUID_ENROLLEE = 0x1047;
    public static final short ATTR_VERSION = 0x104A;
    public static final short ATTR_WPS_STATE = 0x1044;
    public static final short ATTR_NETWORK_KEY = 0x1027;
    public static final short ATTR_VENDOR_EXTENSION = 0x1049;

    public static final byte ROLE_NONE = 0x0;
    public static final byte ROLE_ENROLLEE = 0x1;
    public static final byte ROLE_REGISTRAR = 0x2;

    public static final byte TYPE_WPS_SHORT = 0x2;

    /**
     * Each FLAG constant equals the number in its name, for example FLAG_NINETEEN is 0x13 (19) and
     * FLAG_THIRTEEN is 0x0D (13).
     */
    public static final byte FLAG_ONE = 0x01;
    public static final byte FLAG_TWO = 0x02;
    public static final byte FLAG_THREE = 0x03;

    public static final byte FLAG_FOUR = 0x04;
    public static final byte FLAG_FIVE = 0x05;
    public static final byte FLAG_SIX = 0x06;
    public static final byte FLAG_SEVEN = 0x07;
    public static final byte FLAG_EIGHT = 0x08;
    public static final byte FLAG_NINE = 0x09;
    public static final byte FLAG_TEN = 0x0A;
    public static final byte FLAG_ELEVEN = 0x0B;
    public static final byte FLAG_THIRTEEN = 0x0D;
    public static final byte FLAG_NINETEEN = 0x13;
    public static final byte FLAG_FIFTEEN = 0x0F;

    public static final int VERSION_ONE = 0x01;
    public static final int VERSION_TWO = 0x02;


    /**
     * These 32-bit masks are stored as ints, and the hex digits in each name are the value itself.
     */
    public static final int FLAG_MASK_01005E01 = 0x01005E01;
    public static final int FLAG_MASK_08000901 = 0x08000901;
    public static final int FLAG_MASK_08000902 = 0x08000902;

    /**
     * Function values are distinct single bits (1, 2, 4), so they can be OR-ed into one byte, for
     * example Print | Scan = 0x3.
     */
    public static enum FunctionType {
        Print((byte) 0x1),
        Scan((byte) 0x2),
        PrinterControl((byte) 0x4);

        private FunctionType(byte value) {
            this.value = value;
        }

        /**
         * The value field is the number a constant writes, and it is read directly rather than
         * through a getter.
         */
        public byte value;
    }

    public static enum ConfigState {
        NotConfigured((byte)0x1),
        Configured((byte)0x2);

        private ConfigState(byte value) {
            this.value = value;
        }

        public byte value;
    }

    /**
     * Values are powers of two from 0x1 to 0x20, so authentication types can be combined in one
     * mask without overlapping.
     */
    public enum AuthenticationType {
        OPEN((short) 0x1),
        WPA_PERSONAL((short) 0x2),
        SHARED((short) 0x4),
        WPA_ENTERPRISE((short) 0x8),
        WPA2_ENTERPRISE((short) 0x10),
        WPA2_PERSONAL((short) 0x20);

        private AuthenticationType(short value) {
            this.value = value;
        }

        public short value;
    }

    public enum EncryptionType {
        NONE((short) 0x1),
        WEP((short) 0x2),
        TKIP((short) 0x4),
        AES((short) 0x8),
        /**
         * AES_TKIP is the bitwise OR of AES and TKIP: 0x8 | 0x4 = 0xC.
         */
        AES_TKIP((short) 0xC);

        private EncryptionType(short value) {
            this.value = value;
        }

        public short value;
    }

    /**
     * Band values 0x01, 0x02 and 0x04 are separate bits, so a byte of 0x03 has both the GHz2_4 and
     * GHz5_0 bits set.
     */
    public static enum RadioBand {
        GHz2_4((byte) 0x01),
        GHz5_0((byte) 0x02),
        GHz60((byte) 0x04);

        private RadioBand(byte value) {
            this.value = value;
        }

        public byte value;
    }

    /**
     * Category codes run consecutively from 0x0001 to 0x000C, with Others set apart at 0x00FF.
     */
    public static enum DeviceCategory {
        Computer((short)0x0001),
        InputDevice((short)0x0002),
        PrintScanFaxCopy((short)0x0003),
        Camera((short)0x0004),
        Storage((short)0x0005),
        NetworkInfrastructure((short)0x0006),
        Displays((short)0x0007),
        MultimediaDevices((short)0x0008),
        GamingDevices((short)0x0009),
        Telephone((short)0x000A),
        AudioDevices((short)0x000B),
        DockingDevices((short)0x000C),
        Others((short)0x00FF);

        private DeviceCategory(short value) {
            this.value = value;
        }

        public short value;
    }

    public static enum FunctionalCategory {
        /**
         * 0x00001 is written with five hex digits but is just 1 as a short, in line with the other
         * categories, which run from 1 to 5.
         */
        Printer_PrintServer((short)0x00001),
        Scanner((short)0x00002),
        Fax((short)0x00003),
        Copier((short)0x00004),
        AllInOne((short)0x00005);

        private FunctionalCategory(short value) {
            this.value = value;
        }

        public short value;
    }

    /**
     * The base methods are single bits from 0x0001 to 0x0100; each later entry adds a higher bit
     * to PushButton or Display, so it still has that base bit set.
     */
    public static enum ConfigMethod {
        USBA((short)0x0001),
        Ethernet((short)0x0002),
        Label((short)0x0004),
        Display((short)0x0008),
        ExternalNFCToken((short)0x0010),
        IntegratedNFCToken((short)0x0020),
        NFCInterface((short)0x0040),
        PushButton((short)0x0080),
        Keypad((short)0x0100),
        VirtualPushButton((short)(0x0200 + PushButton.value)),      // 0x0280
        PhysicalPushButton((short)(0x0400 + PushButton.value)),     // 0x0480
        RESERVED((short)(0x0800 + PushButton.value)),               // 0x0880
        VirtualDisplayPIN((short)(0x2000 + Display.value)),         // 0x2008
        PhysicalDisplayPIN((short)(0x4000 + Display.value));        // 0x4008

        private ConfigMethod(short value) {
            this.value = value;
        }

        public short value;
    }

    public static enum Availability {
        Available((byte)0x3);

        private Availability(byte value) {
            this.value = value;
        }

        public byte value;
    }

    public static enum NfcFunction {
        NfcToPrint((byte)0x1);

        private NfcFunction(byte value) {
            this.value = value;
        }

        public byte value;
    }

    /**
     * ProximityPairing's int value 3 is what PairingRecord writes as its default four-byte method,
     * and it is the only method PairingRecord recognises when parsing.
     */
    public static enum PairingMethod {
        ProximityPairing(0x3);

        private PairingMethod(int value) {
            this.value = value;
        }

        public int value;
    }

}
