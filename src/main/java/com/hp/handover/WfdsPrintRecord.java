/*
 * Builds and reads an NDEF record payload that carries a print request. The payload has a version
 * byte, a print mode byte, an availability byte and an entry-count byte, followed by TLVs with
 * four-byte tags and two-byte lengths. getPayloadBytes fills a missing print mode with NfcToPrint
 * and a missing availability with Available, and always includes a MIME type TLV, falling back to
 * DEFAULT_TAG. parse reads the same layout back through TlvReader, picks up the document name,
 * MIME type and source URL tags, and skips any other tag.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

import com.hp.handover.NfcConstants.Availability;
import com.hp.handover.NfcConstants.NfcFunction;
import com.hp.handover.util.ByteUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

public class WfdsPrintRecord extends NfcRecord {
    // field TLV Tags
    public static final String DEFAULT_TAG = "v1;wfds-print";
    /**
     * Four-byte tags, written with intToBytes and matched in parse by a TlvReader set up for
     * 4-byte tags.
     */
    private static final int TAG_DOCUMENT_NAME = 0x01005E01;
    private static final int TAG_MIME_TYPE = 0x08000901;
    private static final int TAG_SOURCE_URL = 0x08000902;

    private int version;

    /**
     * After parse, these stay null unless their bits are set in the payload header.
     */
    private NfcFunction printMode;
    private Availability availability;
    private String documentName;
    private String mimeType;
    private String sourceUrl;

    WfdsPrintRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    @Override
    byte getKind() {
        return 1;
    }

    public void setPrintMode(NfcFunction printMode) {
        this.printMode = printMode;
    }
    public void setAvailability(Availability availability) {
        this.availability = availability;
    }
    public void setDocumentName(String documentName) { this.documentName = documentName; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    @Override
    byte[] getTypeBytes() {
        return "V".getBytes(Charset.forName("UTF-8"));
    }

    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }

    @Override
    byte[] getPayloadBytes() {
        // the payload needs a leading 1 for the version
        // then one byte each for the print mode and availability
        byte[] version = { 0x01 };
        // A missing print mode or availability falls back to NfcToPrint or Available, so all three
        // header bytes are always present.
        byte[] printMode = { this.printMode != null ? this.printMode.value : NfcFunction.NfcToPrint.value };
        byte[] availability = { this.availability != null ? this.availability.value : Availability.Available.value };
        byte[] documentNameTlv = null;
        byte[] mimeTypeTlv = null;
        byte[] sourceUrlTlv = null;
        byte[] documentName = null;
        byte[] mimeType = null;
        byte[] sourceUrl = null;
        byte[] entryCount = null;

        // The entry-count byte: one for the MIME type TLV, which is always written, plus one each
        // for a document name and a source URL, so it ranges from 1 to 3.
        byte count = 0;

        documentName = ByteUtils.stringToBytes(this.documentName, null, 0);

        if (documentName != null) {
            count++;
            // The TLV header is the tag followed by the value's byte length as a short, and the
            // value comes right after it.
            byte[] tlvTag = ByteUtils.concat(ByteUtils.intToBytes(TAG_DOCUMENT_NAME), ByteUtils.shortToBytes((short) documentName.length));
            documentNameTlv = ByteUtils.concat(tlvTag, documentName);
        }

        mimeType = ByteUtils.stringToBytes(this.mimeType, null, 0);

        // set the default if there is none
        if (mimeType == null) {
            mimeType = DEFAULT_TAG.getBytes(Charset.forName("UTF-8"));
        }

        // With only the default MIME type, count is 1 and the payload is 4 header bytes plus a
        // 6-byte TLV header and the 13 bytes of DEFAULT_TAG, which is 23 bytes in all.
        count++;
        byte[] mimetypeTag = ByteUtils.concat(ByteUtils.intToBytes(TAG_MIME_TYPE), ByteUtils.shortToBytes((short) mimeType.length));
        mimeTypeTlv = ByteUtils.concat(mimetypeTag, mimeType);

        sourceUrl = ByteUtils.stringToBytes(this.sourceUrl, null, 0);

        if (sourceUrl != null) {
            count++;
            byte[] tlvTag = ByteUtils.concat(ByteUtils.intToBytes(TAG_SOURCE_URL), ByteUtils.shortToBytes((short) sourceUrl.length));
            sourceUrlTlv = ByteUtils.concat(tlvTag,  sourceUrl);
        }

        // set entries
        entryCount = new byte[] { count };

        // The nested concatenation yields version, print mode, availability and count, then the
        // document name, MIME type and source URL TLVs in that order; a TLV that was not built is
        // passed as null.
        byte[] first = ByteUtils.concat(mimeTypeTlv, sourceUrlTlv);
        byte[] inner = ByteUtils.concat(documentNameTlv, first);
        byte[] fourth = ByteUtils.concat(entryCount, inner);
        byte[] third = ByteUtils.concat(availability, fourth);
        return ByteUtils.concat(version, ByteUtils.concat(printMode, third));
    }

    @Override
    boolean parse() {
        // At least 4 bytes are needed for the header; a shorter payload is not decoded, and the
        // current parsed flag is returned.
        if (super.parse() == false && (payload != null) && (payload.length >= 4)) {
            // versions
            version = payload[0];

            // Print mode and availability are tested as bit masks, and when the bit is clear the
            // field keeps its previous value.
            if ((payload[1] & NfcFunction.NfcToPrint.value) == NfcFunction.NfcToPrint.value) {
                printMode = NfcFunction.NfcToPrint;
            }

            // what is advertised?
            if ((payload[2] & Availability.Available.value) == Availability.Available.value) {
                availability = Availability.Available;
            }

            // payload[3] holds the number of TLVs and is not needed here
            byte[] tlvBytes = Arrays.copyOfRange(payload, 4, payload.length);
            // The 4-byte tags and 2-byte lengths mirror getPayloadBytes; the entry-count byte at
            // index 3 is skipped, and reading ends at the first TLV that overruns the data.
            TlvReader tlv = new TlvReader(tlvBytes, 4, 2);

            for (TlvEntry entry = tlv.next(); entry != null; entry = tlv.next()) {
                switch (entry.getType()) {
                    case TAG_DOCUMENT_NAME:
                        byte[] rawDocumentName = entry.getValue();
                        if (rawDocumentName != null) {
                            documentName = ByteUtils.bytesToString(rawDocumentName);
                        }
                        break;
                    // No default is restored here, so a payload without a MIME type TLV leaves
                    // mimeType as it was.
                    case TAG_MIME_TYPE:
                        byte[] rawMimeType = entry.getValue();
                        if (rawMimeType != null) {
                            mimeType = ByteUtils.bytesToString(rawMimeType);
                        }
                        break;
                    case TAG_SOURCE_URL:
                        byte[] rawSourceUrl = entry.getValue();
                        if (rawSourceUrl != null) {
                            sourceUrl = ByteUtils.bytesToString(rawSourceUrl);
                        }
                        break;
                }
            }

            // Marked as parsed even when the TLV walk stopped early.
            parsed = true;
        }

        return parsed;
    }

    public int getVersion() {
        return version;
    }

    public NfcFunction getPrintMode() { return printMode; }

    public Availability getAvailability() { return availability; }
    public String getDocumentName() { return documentName; }
    public String getMimeType() { return mimeType; }
    public String getSourceUrl() { return sourceUrl; }
}
