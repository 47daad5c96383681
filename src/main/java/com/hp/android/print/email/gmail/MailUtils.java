/*
 * Static helpers for mail headers and parts: decoding MIME encoded words, building the key that
 * identifies a message in the cache, and deciding which body parts count as supported attachments
 * or inline attachments.
 */
package com.hp.android.print.email.gmail;

import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.io.UnsupportedEncodingException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class MailUtils {
    private static final String TAG = MailUtils.class.getName();

    /**
     * Only values longer than 3 characters that start with "=?" go through MimeUtility.decodeText.
     * Null, short and plain values are returned unchanged.
     */
    public static String decodeMimeText(String name) throws UnsupportedEncodingException {
        String decodedText = name;
        // only encoded words ("=?...") need decoding
        if (name != null && !name.isEmpty() && name.length() > 3) {
            if (name.startsWith("=?")) {
                decodedText = MimeUtility.decodeText(name);
            }
        }
        return decodedText;
    }

    /**
     * The key is the Message-ID, the first From address and the received date, joined with no
     * separator; the message must be a MimeMessage. A missing sender or date adds an empty string,
     * but a null Message-ID is added as the text "null" by string concatenation.
     */
    public static String getMessageKey(Message message) throws MessagingException {
        MimeMessage minMessage = (MimeMessage) message;
        String from = "";
        if (minMessage.getFrom() != null && minMessage.getFrom().length > 0) {
            from = minMessage.getFrom()[0].toString();
        }
        String received = minMessage.getReceivedDate() != null ? minMessage.getReceivedDate().toString() : "";
        return minMessage.getMessageID() + from + received;
    }

    /**
     * A part is supported when its disposition is "attachment", its file name is not empty, and
     * FileType recognises the type of the decoded name. Every rejected part is logged.
     */
    public static boolean isSupportedAttachment(BodyPart mp) throws MessagingException, UnsupportedEncodingException {
        boolean result = "attachment".equalsIgnoreCase(mp.getDisposition()) &&
            mp.getFileName() != null &&
            !mp.getFileName().isEmpty();
        if (result) {
            FileType type = FileType.fromFileName(MailUtils.decodeMimeText(mp.getFileName()));
            result = result && type != null;
        }
        if (!result) {
            Logger.info(TAG, "File is not supported " + mp.getFileName());
        }
        return result;
    }

    /**
     * Applies the same disposition and file name test using "inline", with no file type check.
     */
    public static boolean isInlineAttachment(BodyPart mp) throws MessagingException {
        boolean result = "inline".equalsIgnoreCase(mp.getDisposition()) &&
                mp.getFileName() != null &&
                !mp.getFileName().isEmpty();
        return result;
    }
}
