/*
 * Parses one resource record from a DNS message stream: the superclass reads the entry header,
 * then this class reads a 32-bit TTL, a 16-bit data length and the data itself. The record type
 * set by the superclass decides how the data is decoded. PTR records give a host name, SRV records
 * give a host and port, and any other type gives raw bytes. Callers read the result through getTTL
 * and getData, and check getType on the data to learn which object its getData returns.
 */
package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

public class DNSRecord extends DNSEntry
{

    /**
     * Fields are read in wire order: the superclass header comes first because parseRecordData
     * switches on the type it sets, then the TTL, then the length-prefixed data.
     */
    DNSRecord(DNSMessageInputStream aStream)
    {
        super(aStream);

        fTTL = aStream.readInt();

        fData = parseRecordData(aStream);
    }

    public final int getTTL()
    {
        return fTTL;
    }

    public final IRecordData getData()
    {
        return fData;
    }

    private IRecordData parseRecordData(DNSMessageInputStream aStream)
    {
        IRecordData data;

        // The length is an unsigned 16-bit count of the data bytes that follow.
        int theLength = aStream.readUnsignedShort();

        // A zero length, or one larger than the bytes left, gives raw-byte data whose getData
        // returns null, and no data bytes are read.
        if (theLength <= 0 || theLength > aStream.available())
            data = new DefaultRecordData();
        else
        {
            switch (getRecordType())
            {
                case TYPE_PTR:
                    data = new PTRRecordData(aStream, theLength);
                    break;
                case TYPE_SRV:
                    data = new SRVRecordData(aStream, theLength);
                    break;
                default:
                    data = new DefaultRecordData(aStream, theLength);
                    break;
            }
        }

        return data;
    }

    /**
     * A typed view of record data, where getType tells the caller what getData holds: a byte array
     * for TYPE_RAW_BYTES, a String for TYPE_NAME, or an IServerInfo for TYPE_SERVER_INFO.
     */
    public static interface IRecordData
    {
        public static enum RecordDataType
        {
            TYPE_RAW_BYTES, TYPE_NAME, TYPE_SERVER_INFO
        }

        public static interface IServerInfo
        {
            public String getHostName();

            public int getPort();
        }

        public RecordDataType getType();

        public Object getData();
    }

    private static class DefaultRecordData implements IRecordData
    {

        private final byte[] fData;

        DefaultRecordData(DNSMessageInputStream aStream, int aLength)
        {
            fData = aStream.readBytes(aLength);
        }

        DefaultRecordData()
        {
            fData = null;
        }

        @Override
        public RecordDataType getType()
        {
            return RecordDataType.TYPE_RAW_BYTES;
        }

        @Override
        public Object getData()
        {
            return fData;
        }
    }

    private static class PTRRecordData implements IRecordData
    {

        private final String fName;

        /**
         * The name is read by readName, so the number of bytes consumed depends on the encoded
         * name and not on aLength.
         */
        PTRRecordData(DNSMessageInputStream aStream, int aLength)
        {
            fName = aStream.readName();
        }

        @Override
        public RecordDataType getType()
        {
            return RecordDataType.TYPE_NAME;
        }

        @Override
        public Object getData()
        {
            return fName;
        }

    }

    private static class SRVRecordData implements IRecordData
    {

        private final ServerInfo fServerInfo;

        SRVRecordData(DNSMessageInputStream aStream, int aLength)
        {
            fServerInfo = new ServerInfo(aStream, aLength);
        }

        @Override
        public RecordDataType getType()
        {
            return RecordDataType.TYPE_SERVER_INFO;
        }

        @Override
        public Object getData()
        {
            return fServerInfo;
        }

        private static class ServerInfo implements IServerInfo
        {

            private final String fHostName;
            private final int fPort;

            /**
             * SRV data is laid out as priority, weight, port and target name, with each number 16
             * bits wide; only the port and the name are kept.
             */
            ServerInfo(DNSMessageInputStream aStream, int aLength)
            {
                // skip priority and weight
                aStream.readUnsignedShort();
                aStream.readUnsignedShort();

                fPort = aStream.readUnsignedShort();

                fHostName = aStream.readName();
            }

            @Override
            public String getHostName()
            {
                return fHostName;
            }

            @Override
            public int getPort()
            {
                return fPort;
            }
        }
    }

    private final int fTTL;

    private final IRecordData fData;
}
