/*
 * Static helpers that decode MIME-encoded filenames, decide which body parts count as printable
 * attachments or inline images, and build the key that refreshEmailList uses to match messages.
 */
package com.hp.android.print.email.connection;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;

import java.io.UnsupportedEncodingException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class EmailUtils {

    private static final String TAG = EmailUtils.class.getName();

    /**
     * Decodes only strings that start with the RFC 2047 =? marker and are longer than three
     * characters; null, empty and plain strings come back unchanged.
     */
    public static String decodeString(String str) throws ParseException, UnsupportedEncodingException {
        String decoded = str;
        if (str != null && !str.isEmpty() && str.length() > 3 && str.startsWith("=?")) {
            decoded = MimeUtility.decodeWord(str);
        }

        return decoded;

    }
    
    /**
     * A part qualifies only if its disposition is attachment, its filename is non-empty, and
     * MimeType.fromPath maps the decoded filename to a type. Rejected parts are logged.
     */
    public static boolean isValidAttachment(BodyPart bodyPart) throws MessagingException, UnsupportedEncodingException {
        boolean valid =  Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())
                && bodyPart.getFileName() != null
                && !bodyPart.getFileName().isEmpty()
                && MimeType.fromPath(EmailUtils.decodeString(bodyPart.getFileName())) != null;
        
        if(!valid){
            Log.d(TAG, "File is not supported " + bodyPart.getFileName());
        }
        
        return valid;
        
    }
    
    /**
     * Inline disposition plus a non-empty filename; the caller also requires a Content-ID.
     */
    public static boolean isValidInlineDocument(BodyPart bodyPart) throws MessagingException {
        return Part.INLINE.equalsIgnoreCase(bodyPart.getDisposition())
                && bodyPart.getFileName() != null
                && !bodyPart.getFileName().isEmpty();
        
        
    }
    

    /**
     * Joins the Message-ID header, the first From address and the received date into one key. The
     * message must be a MimeMessage with at least one From address and a received date, or this
     * throws.
     */
    public static String getMessageID(Message msg) throws MessagingException {
        MimeMessage mimeMsg = (MimeMessage) msg;
         return mimeMsg.getMessageID() + mimeMsg.getFrom()[0] + mimeMsg.getReceivedDate().toString();
    }
    
    
}
