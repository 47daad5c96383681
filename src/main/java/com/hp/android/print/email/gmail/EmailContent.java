/*
 * Holds a message's HTML body together with its inline parts, each of which can open a stream over
 * its own bytes. BodyPart2 normalises content ids and types so parts can be matched against
 * references in the HTML, and subclasses supply openStream. The class is Serializable, but
 * attachments is transient, so only html and the hasAttachments flag survive serialization.
 */
package com.hp.android.print.email.gmail;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.mail.MessagingException;

public class EmailContent implements Serializable {
    @NonNull
    public final String html;

    @Nullable
    public final transient Collection<? extends BodyPart2> attachments;
    public final boolean hasAttachments;

    public static class BodyLoadException extends IOException {
        public BodyLoadException(Throwable cause) {
            super(cause);
        }
    }

    public interface ErrorListener {
        void onError(@NonNull BodyLoadException e);
    }

    public static abstract class BodyPart2 {
        @NonNull
        public final String contentId;

        @NonNull
        public final String contentType;

        public final String encoding;

        BodyPart2(@NonNull String contentId, @NonNull String contentType, String encoding) {
            // Trims, then strips one leading '<' and one trailing '>', so "<img1>" becomes img1.
            // Any content-type parameters are also dropped, so "image/png; name=a.png" becomes
            // image/png.
            String id = contentId.trim();
            if (id.startsWith("<")) {
                id = id.substring(1);
            }
            if (id.endsWith(">")) {
                id = id.substring(0, id.length() - 1);
            }

            this.contentId = id;

            int sep = contentType.indexOf(';');
            String ct = sep >= 0 ? contentType.substring(0, sep) : contentType;
            this.contentType = ct.trim();
            this.encoding = encoding != null ? encoding.trim() : encoding;
        }

        public abstract InputStream openStream(@Nullable ErrorListener errorListener)
                throws IOException, MessagingException;
    }

    EmailContent(@NonNull String html, @Nullable Collection<? extends BodyPart2> attachments) {
        this.html = html;
        // An empty collection is stored as null, so hasAttachments is true only when at least one
        // part was given.
        this.attachments = CollectionUtils.isNotEmpty(attachments)
                ? Collections.unmodifiableCollection(attachments) : null;
        hasAttachments = (this.attachments != null);
    }

    /**
     * True only when the flag says parts existed but the collection is gone, as after
     * deserialization drops the transient field.
     */
    boolean hasAttachmentList() {
        return hasAttachments && !CollectionUtils.isNotEmpty(attachments);
    }
}
