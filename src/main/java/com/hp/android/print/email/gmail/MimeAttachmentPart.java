/*
 * Inline part backed by a JavaMail MIME body part. create accepts a part only when it has both a
 * Content-ID and a content type. It returns null otherwise, or when reading those headers throws.
 * openStream makes sure the message's folder is open before reading the part's content. It wraps
 * the stream so read errors reach the error listener.
 */
package com.hp.android.print.email.gmail;

import android.support.annotation.NonNull;

import com.hp.android.print.email.ReportingInputStream;
import com.hp.eprint.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

class MimeAttachmentPart extends EmailContent.BodyPart2 {
    private final Message message;
    private final MimeBodyPart part;

    private MimeAttachmentPart(
            @NonNull String contentId, @NonNull String contentType, String encoding,
            Message message, MimeBodyPart part) {
        super(contentId, contentType, encoding);
        this.message = message;
        this.part = part;
    }

    @Nullable
    static MimeAttachmentPart create(@NonNull Message message, @NonNull MimeBodyPart part) {
        MimeAttachmentPart result = null;
        try {
            String id = part.getContentID();
            String contentType = part.getContentType();
            if (!StringUtils.isNullOrEmpty(id)
                    && !StringUtils.isNullOrEmpty(contentType)) {
                String encoding = part.getEncoding();
                result = new MimeAttachmentPart(id, contentType, encoding, message, part);
            }

        } catch (MessagingException e) {
            // Just return null
        }

        return result;
    }

    @Override
    public InputStream openStream(@Nullable EmailContent.ErrorListener errorListener) throws IOException, MessagingException {
        // The folder may be closed by the time a stream is opened, so it is reopened read-only
        // before the part's content is read.
        if (!message.getFolder().isOpen()) {
            message.getFolder().open(Folder.READ_ONLY);
        }

        return new ReportingInputStream(part.getInputStream(), errorListener);
    }
}
