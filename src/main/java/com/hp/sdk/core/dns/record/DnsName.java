/*
 * Keeps a name's labels as raw byte arrays in read order, with no trailing root label; DnsParser
 * builds it label by label through Builder. getBytes writes each label after a one-byte length and
 * ends with 0, and toString joins the labels, decoded as UTF-8, with dots.
 */
package com.hp.sdk.core.dns.record;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A domain name as its labels; toString() gives the dotted text, getBytes() the wire form
 * (length-prefixed labels and a closing 0).
 */
public final class DnsName {
    private final List<byte[]> labels;

    DnsName(List<byte[]> labels) {
        this.labels = labels;
    }

    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] label : labels) {
            // Labels "www" and "local" give 3 w w w 5 l o c a l 0.
            out.write(label.length);
            out.write(label, 0, label.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (byte[] label : labels) {
            // A dot goes only between labels, so a name with no labels prints as an empty string.
            if (text.length() > 0) {
                text.append('.');
            }
            text.append(new String(label, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** Collects the labels of a name as they are read. */
    public static final class Builder {
        private final List<byte[]> labels = new ArrayList<>();

        public void add(byte[] label) {
            labels.add(label);
        }

        public DnsName build() {
            return new DnsName(labels);
        }
    }
}
