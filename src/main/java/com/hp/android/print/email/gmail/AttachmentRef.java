/*
 * Attachment listing entry that also carries the Gmail attachment id needed to request its data
 * later.
 */
package com.hp.android.print.email.gmail;

public class AttachmentRef extends AttachmentInfo {
    private String attachmentId;

    public AttachmentRef(String attachmentId, String fileName, int size) {
        super(fileName, size);
        this.attachmentId = attachmentId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }
}
