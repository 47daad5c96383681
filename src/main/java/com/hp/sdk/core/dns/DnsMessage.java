/*
 * Holds what DnsParser reads from one DNS message; the parser fills the three record lists in
 * place through package access, and the getters return these same lists.
 */
package com.hp.sdk.core.dns;

import com.hp.sdk.core.dns.record.DnsRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed DNS message: its id and flags, and the records of its answer, authority and additional
 * sections.
 */
public class DnsMessage {
    final int id;
    final int flags;
    final List<DnsRecord> answers = new ArrayList<>();
    final List<DnsRecord> authorities = new ArrayList<>();
    final List<DnsRecord> additionalRecords = new ArrayList<>();

    DnsMessage(int id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    public List<DnsRecord> getAnswers() {
        return answers;
    }

    public List<DnsRecord> getAdditionalRecords() {
        return additionalRecords;
    }
}
