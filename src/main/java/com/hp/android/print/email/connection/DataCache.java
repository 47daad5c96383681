/*
 * Keeps JavaMail messages in memory, matched by the message ID that EmailUtils.getMessageID
 * returns. Adding skips messages without an ID and messages already cached. A lookup scans the
 * list in insertion order, so each add or lookup takes time in proportion to the cache size.
 */
package com.hp.android.print.email.connection;

import com.hp.android.print.utils.Log;

import java.util.ArrayList;

import javax.mail.Message;
import javax.mail.MessagingException;

public class DataCache {

    private static final String TAG = DataCache.class.getName();
    private ArrayList<Message> messageCache = new ArrayList<Message>();

    public void resetCache() {
        this.messageCache.clear();
        this.messageCache = new ArrayList<Message>();
        Log.d(TAG, "Reset Data Cache");
    }

    public void addMessageToCache(Message[] msg) throws MessagingException {
        // Each message is added through the single-message method, so duplicates inside the array
        // itself are dropped too.
        for (int i = 0; i < msg.length; i++) {
            Message  message = msg[i];
            addMessageToCache(message);
        }
    }

    public void addMessageToCache(Message message) throws MessagingException {

        String id = EmailUtils.getMessageID(message);
        // Keeps every cached message's ID non-null and unique, which the equals call in
        // getMessageFromCache relies on.
        if (id != null && getMessageFromCache(id) == null) {
            this.messageCache.add(message);
            Log.d(TAG, "Adding message to Data Cache:" + id);
        }
    }

    public Message getMessageFromCache(String messageID) throws MessagingException {
        for (Message message : this.messageCache) {
            if (EmailUtils.getMessageID(message).equals(messageID)) {
                return message;
            }
        }
        Log.d(TAG, "Message Not found ID:" + messageID);
        return null;
    }
}
