/*
 * Abstracts sending an Android Message and exposing the underlying Messenger it targets.
 */
package com.hp.mobileprint.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public interface IMessenger {
	
	void send(Message message) throws RemoteException;
	
	Messenger getMessenger();
	
}
