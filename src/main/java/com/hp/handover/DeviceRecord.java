package com.hp.handover;

import android.nfc.NdefRecord;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import com.hp.handover.util.ByteUtils;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The Handover Negotiation Device record is used to send information to an alternative carrier service.
 * This information includes identifiers such as configuration state, version, uuid, names, port and
 * other device identifiers intended for the other device.
 *
 */
public class DeviceRecord extends NfcRecord {
    /**
     * This service's version.
     */
    private int version;
    /**
     * This service's category identifier.
     */
    private short categoryId = -1;
    /**
     * This service's device identifier.
     */
    private int deviceId = -1;
    /**
     * This service's subtype identifier.
     */
    private short subtypeId = -1;
    /**
     * The current configuration state of this service.
     */
    private NfcConstants.ConfigState configurationState;
    /**
     * This service's uuid.
     */
    private UUID uuid;
    /**
     * This service's human friendly device name.
     */
    private String deviceName;
    /**
     * This service's model name.
     */
    private String modelName;
    /**
     * TCP Port number to connect to.
     */
    private short port = -1;
    /**
     * Indicates the Port Number was parsed.
     */
    private boolean portPresent = false;

    /**
     * Initializes this object.
     *
     * @param record the unparsed record bytes.
     *
     * See also NfcRecord
     */
    DeviceRecord(NdefRecord record) {
        // The record bytes are only kept here; parse() fills the fields later.
        super(record);
    }

    /**
     * Gets this record's kind (also referred to as 'Type Name Format', or TNF).
     *
     * @return 2, the TNF of a MIME media record.
     */
    @Override
    byte getKind() {
        return 2;
    }

    /**
     * Sets this service's device identifer.
     *
     * @param id the device identifier (deviceId).
     */
    public void setDeviceId(int id) {
        this.deviceId = id;
    }

    /**
     * Sets the configuration state of this service.
     *
     * @param state The {@link com.hp.handover.NfcConstants.ConfigState}
     */
    public void setConfigurationState(NfcConstants.ConfigState state) {
        this.configurationState = state;
    }

    /**
     * Sets name of this interface.
     *
     * @param name The name of the interface.
     */
    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    /**
     * Sets this service's uuid.
     *
     * @param uuid the new UUID value.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Sets this service's category identifier.
     *
     * @param id the category identifier (categoryId).
     */
    public void setCategoryId(short id) {
        this.categoryId = id;
    }

    /**
     * Sets name of this service's model.
     *
     * @param name the model name of this device.
     */
    public void setModelName(String name) {
        this.modelName = name;
    }

    /**
     * Sets this service's subtype identifier.
     *
     * @param id the subtype identifier (subtypeId)
     */
    public void setSubtypeId(short id) {
        this.subtypeId = id;
    }

    /**
     * Gets this record's type as a byte[].
     *
     * @return the type (application/vnd.hp.io.device).
     */
    @Override
    byte[] getTypeBytes() {
        return "application/vnd.hp.io.device".getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Sets the TCP port number where the service runs if specified.
     *
     * @param portNumber the TCP port number where the service runs.
     */
    public void setPort(short portNumber) {
        this.port = portNumber;
    }

    /**
     * Gets a the record's payload as a byte[].
     *
     * @return the byte[] for this record's payload.
     */
    @Override
    byte[] getPayloadBytes() {
        // The version sent is always 16; the version field is only filled by parse().
        byte[] version = new byte[]{16};
        byte[] state =
                configurationState != null ? new byte[]{configurationState.value} : null;
        byte[] id = null;
        if (uuid != null) {
            //  Most significant bits first, then least significant bits
            byte[] l = ByteBuffer.allocate(8).putLong(uuid.getLeastSignificantBits()).array();
            byte[] h = ByteBuffer.allocate(8).putLong(uuid.getMostSignificantBits()).array();
            id = ByteUtils.concat(h, l);
        }
        byte[] category = null;
        // A value of -1 means "not set" and selects the default; an explicit -1 therefore cannot
        // be sent.
        if (categoryId != -1) {
            category = ByteUtils.toBytes(categoryId);
        } else {
            //  Default category
            category = new byte[]{0, 3};
        }
        byte[] devId = null;
        if (deviceId != -1) {
            // The int becomes 4 bytes, so category, device and subtype together take 2 + 4 + 2 = 8
            // bytes, the only size parse() accepts.
            devId = ByteUtils.toBytes(deviceId);
        } else {
            //  Default device identifier
            devId = new byte[]{0, 80, -14, 4};
        }
        byte[] subtype = null;
        if (subtypeId != -1) {
            subtype = ByteUtils.toBytes(subtypeId);
        } else {
            //  Default subtype
            subtype = new byte[]{0, 5};
        }
        byte[] name = ByteUtils.encodeString(deviceName, null, 0);
        byte[] model = ByteUtils.encodeString(modelName, null, 0);
        // The port is always encoded, so the port tag is written even when it is -1 (unset).
        byte[] port = ByteUtils.toBytes(this.port);

        //  Version tag
        byte[] versionEntry =
                version != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 4170),
                                ByteUtils.toBytes((short) version.length)),
                        version) :
                null;

        //  Configuration state tag
        byte[] stateEntry =
                state != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 4164),
                                ByteUtils.toBytes((short)state.length)),
                        state) :
                null;

        //  UUID tag
        byte[] idEntry =
                id != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 4167),
                                ByteUtils.toBytes((short)id.length)),
                        id) :
                null;

        byte[] info = null;
        //  Device identifiers tag
        byte[] tmpDevId = ByteUtils.toBytes((short) 4180);

        ByteArrayBuffer devInfo = new ByteArrayBuffer(0);
        // The total is held in a byte; it is 8 here, well within range.
        byte length = 0;

        if (category != null) {
            length += category.length;
            devInfo.append(category, 0, category.length);
        }
        if (devId != null) {
            length += devId.length;
            devInfo.append(devId, 0, devId.length);
        }
        if (subtype != null) {
            length += subtype.length;
            devInfo.append(subtype, 0, subtype.length);
        }
        // Both branches above always give a non-null array, so in practice this entry is always
        // written.
        if (length > 0) {
            info = ByteUtils.concat(tmpDevId, ByteUtils.toBytes((short) length));
            info = ByteUtils.concat(info, devInfo.toByteArray());
        }

        //  Device name tag
        byte[] nameEntry =
                name != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 4113),
                                ByteUtils.toBytes((short) name.length)),
                        name) :
                null;

        //  Model name tag
        byte[] modelEntry =
                model != null ?
                ByteUtils.concat(
                        ByteUtils.concat(
                                ByteUtils.toBytes((short) 9480),
                                ByteUtils.toBytes((short) model.length)),
                        model) :
                null;

        //  Port number tag
        byte[] portEntry =
                port != null ?
                        ByteUtils.concat(
                                ByteUtils.concat(
                                        ByteUtils.toBytes((short) 9482),
                                        ByteUtils.toBytes((short)port.length)),
                                port) :
                        null;

        // The order is version, identifiers, state, UUID, name, model, then port; a null entry is
        // skipped by concat.
        return ByteUtils.concat(versionEntry,
                ByteUtils.concat(info,
                ByteUtils.concat(stateEntry,
                ByteUtils.concat(idEntry,
                ByteUtils.concat(nameEntry,
                ByteUtils.concat(modelEntry, portEntry))))));
    }

    /**
     * Parses the TLVs looking for known device parameters.
     *
     * @return <b>true</b> if the payload was successfully parsed.
     */
    @Override
    boolean parse() {
        if (!super.parse() && payload != null) {
            // This reader is built with a false flag, unlike the one in NetSvcRecord.
            final TlvReader reader = new TlvReader(payload, false);
            for (TlvEntry entry = reader.next(); entry != null; entry = reader.next()) {
                switch (entry.getTag()) {
                    case 4170: { // version
                        byte[] value = entry.getValue();
                        if (value != null && value.length > 0) {
                            this.version = value[0];
                        }
                        break;
                    }
                    case 4180: { // device identifiers
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // Any other length is ignored, and the earlier or default ids are
                            // kept.
                            if (value.length == 8) {
                                ByteArrayInputStream stream = new ByteArrayInputStream(value, 0, value.length);

                                byte[] data = ByteUtils.readBytes(stream, 2);
                                this.categoryId = ByteUtils.toShort(data);

                                data = ByteUtils.readBytes(stream, 4);
                                this.deviceId = ByteUtils.toInt(data);

                                data = ByteUtils.readBytes(stream, 2);
                                this.subtypeId = ByteUtils.toShort(data);
                            }
                        }
                        break;
                    }
                    case 4164: { // configuration state
                        byte[] value = entry.getValue();
                        if (value != null) {
                            if (value.length == 1) {
                                // Unknown state values leave configurationState unchanged.
                                if (value[0] == NfcConstants.ConfigState.Configured.value) {
                                    this.configurationState = NfcConstants.ConfigState.Configured;
                                } else if (value[0] == NfcConstants.ConfigState.NotConfigured.value) {
                                    this.configurationState = NfcConstants.ConfigState.NotConfigured;
                                }
                            }
                        }
                        break;
                    }
                    case 4167: { // uuid
                        byte[] value = entry.getValue();
                        if (value != null) {
                            final byte[] h = new byte[8];
                            final byte[] l = new byte[8];

                            ByteArrayInputStream stream = new ByteArrayInputStream(value);
                            // Both halves must read all 8 bytes; a shorter value leaves uuid
                            // unset.
                            int hr = stream.read(h, 0, 8);
                            int lr = stream.read(l, 0, 8);
                            if (hr == 8 && lr == 8) {
                                long high = ByteUtils.toLong(h);
                                long low =  ByteUtils.toLong(l);
                                this.uuid = new UUID(high, low);
                            }
                        }
                        break;
                    }
                    case 4113: { // device name
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // The name is decoded as UTF-8, whereas the model name goes through
                            // decodeString.
                            this.deviceName = ByteUtils.decodeUtf8(value);
                        }
                        break;
                    }
                    case 9480: { // model name
                        byte[] value = entry.getValue();
                        if (value != null) {
                            this.modelName = ByteUtils.decodeString(value);
                        }
                        break;
                    }
                    case 9482: { // port number
                        byte[] value = entry.getValue();
                        if (value != null) {
                            // portPresent tells a received port apart from the -1 default; ports
                            // above 32767 read back as negative shorts.
                            this.port = ByteUtils.toShort(value);
                            portPresent = true;
                        }
                        break;
                    }
                }
            }
            // This is marked parsed even if no known tag was present.
            parsed = true;
        }
        return parsed;
    }

    /**
     * Gets this record's version number.
     *
     * @return the version number.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Gets this record's category identifier.
     *
     * @return the category identifier.
     */
    public short getCategoryId() {
        return categoryId;
    }

    /**
     * Gets this record's device identifier.
     *
     * @return the device identifier.
     */
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Gets this record's subtype identifier.
     *
     * @return the subtype identifier.
     */
    public short getSubtypeId() {
        return subtypeId;
    }

    /**
     * Gets this record's configuration state.
     *
     * @return the {@link com.hp.handover.NfcConstants.ConfigState}.
     */
    public NfcConstants.ConfigState getConfigurationState() {
        return configurationState;
    }

    /**
     * Gets this record's unique UUID value.
     *
     * @return the UUID value.
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Gets this record's human friendly device name.
     *
     * @return the device name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Gets this record's human friendly model name.
     *
     * @return the model name.
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Gets the TCP port number where the service runs if specified.
     * If a port number was not set -- or found --
     * -1 is returned.
     *
     * @return the TCP port number where the service runs.
     */
    public short getPort() {
        // This returns -1 when no port was set or parsed; use hasPort() to tell it apart from a
        // received value.
        return port;
    }

    /**
     *  Returns if the port value present.
     *
     * @return true if the value for port was found.
     */
    public boolean hasPort() {
        return portPresent;
    }
}
