/*
 * Copies three texts out of a job element once, at construction, through XmlUtils.getText.
 */
package com.hp.android.eprint.api;

import org.w3c.dom.Element;

/**
 * One job of the account's job history, read from a JobReference element.
 */
public class PrintJobRecord {

    private final String name;
    private final String state;
    private final String created;

    /**
     * A field is null when the element has no descendant of that name; if a name repeats, the
     * first match in document order wins.
     */
    public PrintJobRecord(Element jobReference) {
        name = XmlUtils.getText(jobReference, "JobName");
        state = XmlUtils.getText(jobReference, "JobState");
        created = XmlUtils.getText(jobReference, "DateTimeAtCreation");
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    /** When the job was made, as the service wrote it (ISO 8601). */
    public String getCreated() {
        return created;
    }
}
