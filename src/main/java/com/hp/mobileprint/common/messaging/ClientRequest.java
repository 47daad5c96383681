package com.hp.mobileprint.common.messaging;

import android.os.Message;

/**
 * Wraps a message received from a client.
 * This provides a channel for sending a reply (if necessary).
 */
public abstract class ClientRequest {
    protected Message message;
    public ReplyChannel replyChannel;

    /**
     * Returns a copy of the incoming message.
     * It is safe to modify this message and pass it around.
     */
    public Message copyMessage() {
        // Message.obtain(Message) copies the fields into a new pooled Message, so the original
        // stays unchanged.
        return Message.obtain(message);
    }

    /**
     * Returns the original incoming message.
     */
    public Message getMessage() {
        return message;
    }
}
