package com.hp.mobileprint.common.messaging;

import android.os.Message;

/**************************************************************************************************
 * This class is the foundation of messaging between services and clients.
 ***********************************************************************************************{@link Messenger}
 */
public abstract class AbstractMessage {
	
	/**************************************************************************************************
	 *  This member is used to send data to receivers.
	 ***********************************************************************************************{@link Messenger}
	 */
	protected Message mMessage;
	
	/**************************************************************************************************
	 *  This reference is used to tell a sender whom to send the reply.
	 ***********************************************************************************************{@link Messenger}
	 */
	public IMessenger replyTo;
	
	/**
	 * Returns a fresh Message copied from the wrapped one, so the caller can send or recycle it
	 * without touching mMessage; fails if no message has been set.
	 */
	public Message obtain() {
		return Message.obtain(mMessage);
	}
	
	/**
	 * Returns the wrapped Message itself, not a copy, so changes made through it are seen by every
	 * holder.
	 */
	public Message getMessage() {
		return mMessage;
	}
	
}
