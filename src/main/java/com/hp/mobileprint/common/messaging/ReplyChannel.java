package com.hp.mobileprint.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Provides a channel for sending messages to a client.
 */
public interface ReplyChannel {
    /**
     * May return null; callers must check before use.
     */
    public Messenger getMessenger();
    public void send(Message message) throws RemoteException;
}
