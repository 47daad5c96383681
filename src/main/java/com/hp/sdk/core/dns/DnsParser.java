/*
 * parse reads the 12-byte header, skips the question section, and reads the three record sections
 * into a DnsMessage, all through the cursor pos over data. readRecord decodes one resource record
 * by type, and readName follows compression pointers. Every read checks bounds and throws
 * IOException on a message that is cut short. The cursor lives in fields, so one instance reads
 * one message at a time.
 */
package com.hp.sdk.core.dns;

import com.hp.sdk.core.dns.record.ARecord;
import com.hp.sdk.core.dns.record.DnsName;
import com.hp.sdk.core.dns.record.DnsRecord;
import com.hp.sdk.core.dns.record.OptRecord;
import com.hp.sdk.core.dns.record.PtrRecord;
import com.hp.sdk.core.dns.record.RecordType;
import com.hp.sdk.core.dns.record.SrvRecord;
import com.hp.sdk.core.dns.record.TxtRecord;

import java.io.IOException;
import java.util.List;

/**
 * Reads a DNS message (RFC 1035, 4) with its compressed names. A, PTR, SRV, TXT and OPT records
 * are decoded; others are kept as plain records.
 */
public class DnsParser {
    private byte[] data;
    private int pos;

    public DnsMessage parse(byte[] message) throws IOException {
        data = message;
        pos = 0;
        // Java evaluates arguments left to right, so the first short is the id and the second the
        // flags.
        DnsMessage result = new DnsMessage(readShort(), readShort());
        int questions = readShort();
        int answers = readShort();
        int authorities = readShort();
        int additional = readShort();
        for (int i = 0; i < questions; i++) {
            readName();
            // Questions are not kept; only their name and the fixed 4 bytes after it are skipped.
            pos += 4; // type, class
        }
        readRecords(answers, result.answers);
        readRecords(authorities, result.authorities);
        readRecords(additional, result.additionalRecords);
        return result;
    }

    private void readRecords(int count, List<DnsRecord> into) throws IOException {
        for (int i = 0; i < count; i++) {
            into.add(readRecord());
        }
    }

    private DnsRecord readRecord() throws IOException {
        DnsName name = readName();
        RecordType type = RecordType.fromCode(readShort());
        int recordClass = readShort();
        // Two unsigned shorts form the 32-bit TTL inside a long, so a TTL of 2^31 or more stays
        // positive.
        long ttl = ((long) readShort() << 16) | readShort();
        int length = readShort();
        // end is fixed from RDLENGTH before decoding, and pos is set to it afterwards, so a type
        // that reads less data, or none, still leaves the cursor on the next record.
        int end = pos + length;
        if (end > data.length) {
            throw new IOException("DNS record runs past the message");
        }
        DnsRecord record;
        switch (type) {
            case A:
                record = new ARecord(name, ttl, copy(pos, length));
                break;
            case PTR:
                // PTR and SRV targets are names that may point back into earlier bytes, so they go
                // through readName.
                record = new PtrRecord(name, ttl, readName());
                break;
            case SRV:
                int priority = readShort();
                int weight = readShort();
                int port = readShort();
                record = new SrvRecord(name, ttl, priority, weight, port, readName());
                break;
            case TXT:
                record = new TxtRecord(name, ttl, copy(pos, length));
                break;
            case OPT:
                // the class field carries the sender's UDP payload size
                record = new OptRecord(name, recordClass);
                break;
            default:
                record = new DnsRecord(name, type, ttl);
        }
        pos = end;
        return record;
    }

    /**
     * at walks labels and pointers, while pos moves only past the name's own bytes: after the
     * first pointer pos is set to the two bytes past it, otherwise to the byte after the closing
     * zero. For example, 3 'w' 'w' 'w' at offset 20 followed by C0 0C reads label www, follows the
     * pointer to offset 12, and sets pos to 26.
     */
    private DnsName readName() throws IOException {
        DnsName.Builder name = new DnsName.Builder();
        int at = pos;
        boolean jumped = false;
        int jumps = 0;
        while (true) {
            if (at >= data.length) {
                throw new IOException("DNS name runs past the message");
            }
            int length = data[at] & 0xFF;
            // A length byte with its top two bits set is a pointer whose other 14 bits, with the
            // next byte, give the target offset.
            if ((length & 0xC0) == 0xC0) {
                // Capping jumps at 64 keeps a pointer loop from running forever.
                if (at + 1 >= data.length || ++jumps > 64) {
                    throw new IOException("Bad DNS name pointer");
                }
                int target = ((length & 0x3F) << 8) | (data[at + 1] & 0xFF);
                if (!jumped) {
                    pos = at + 2;
                    jumped = true;
                }
                at = target;
            } else if (length == 0) {
                if (!jumped) {
                    pos = at + 1;
                }
                return name.build();
            } else {
                if (at + 1 + length > data.length) {
                    throw new IOException("DNS label runs past the message");
                }
                name.add(copy(at + 1, length));
                at += 1 + length;
            }
        }
    }

    private int readShort() throws IOException {
        if (pos + 2 > data.length) {
            throw new IOException("DNS message truncated");
        }
        // The short is big-endian and unsigned: bytes 0x01 0xBB give 443.
        int value = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        pos += 2;
        return value;
    }

    private byte[] copy(int from, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, from, result, 0, length);
        return result;
    }
}
