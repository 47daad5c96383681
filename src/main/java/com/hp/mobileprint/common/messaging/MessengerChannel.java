/*
 * Sends replies to a client through an Android Messenger that may be null, in which case send does
 * nothing. Two channels are equal when they wrap the same Messenger or equal ones, and hashCode
 * agrees with that, so list lookups such as contains and remove find the matching channel.
 */
package com.hp.mobileprint.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * A messenger implementation of the ReplyChannel.
 */
public class MessengerChannel implements ReplyChannel {
    private Messenger messenger;

    public MessengerChannel(final Messenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void send(final Message message) throws RemoteException {
        // Read once into a local so the null check and the send use the same reference.
        final Messenger messenger = this.messenger;
        if (messenger != null)
            messenger.send(message);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof MessengerChannel) {
            Messenger that = ((MessengerChannel) obj).getMessenger();
            // Two channels that both wrap null count as equal.
            if (this.messenger == that || (this.messenger != null && this.messenger.equals(that)))
                ret = true;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // A null messenger gives 17, matching equals, where two null-wrapping channels are equal.
        int result = 17;
        result += ((messenger != null) ? messenger.hashCode() : 0);
        return result;
    }
}
