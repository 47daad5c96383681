package com.hp.mobileprint.common.messaging;

import android.os.Message;

/**
 * Wraps a Message received from an incoming client request.
 */
public class IncomingRequest extends ClientRequest {
    public IncomingRequest(Message incomingMessage) {
        this.message = incomingMessage;
        // replyTo may be null; MessengerChannel.send then drops replies without error.
        this.replyChannel = new MessengerChannel(message.replyTo);
    }
}
