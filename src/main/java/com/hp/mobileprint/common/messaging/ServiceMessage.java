package com.hp.mobileprint.common.messaging;

import android.os.Message;

/**************************************************************************************************
 * This class represents a message which is received by the service and which can be replied to.
 ***********************************************************************************************{@link Messenger}
 */
public class ServiceMessage extends AbstractMessage {
	
	/**********************************************************************************************
	 * Just a constructor.
	 * @param message Message.
	 ***********************************************************************************************/
	public ServiceMessage(Message message) {
		// The message must not be null; its replyTo is read straight away.
		mMessage = message;
		// A null replyTo still gives a wrapper, whose send then does nothing, so replies to such a
		// message are silently dropped.
		replyTo = new ServiceMessenger(mMessage.replyTo);
	}
	
}
