package com.hp.mobileprint.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**************************************************************************************************
 * A wrapper for service messenger.
 ***********************************************************************************************
 *
 */
public class ServiceMessenger implements IMessenger {
	
	/**********************************************************************************************
	 * Predefined messenger that will be used for delivering messages.
	 ***********************************************************************************************/
	private Messenger mMessenger;
	
	/**********************************************************************************************
	 * Constructor.
	 * @param messenger a messanger whose messages will be sent to
	 ***********************************************************************************************/
	public ServiceMessenger(Messenger messenger) {
		mMessenger = messenger;
	}
 
	/**********************************************************************************************
	 * sends given message
	 * @param message messege that will be sent
	 * @throws RemoteException as defined by {@link Messenger#send}
	 ***********************************************************************************************/
	@Override
	public void send(Message message) throws RemoteException {
		// With no messenger the message is dropped without an error, so a caller cannot tell a
		// missing receiver from a delivered message.
		if(mMessenger != null) {
			mMessenger.send(message);
		}
	}

	/**********************************************************************************************
	 * returns {@link Messenger} that sent messages will be delivered to
	 * @return predefined messanger
	 ***********************************************************************************************/
	@Override
	public Messenger getMessenger() {
		return mMessenger;
	}
	
	/**********************************************************************************************
	 * Compares this to given object
	 * @param obj an oject which is compared to this
	 * @return true if both objects are equal, false otherwise
	 ***********************************************************************************************/
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		
		if(obj instanceof ServiceMessenger) {
			ServiceMessenger other = (ServiceMessenger) obj;
			Messenger otherMesseger = other.getMessenger();

			// Two wrappers around null messengers count as equal; otherwise equality follows
			// Messenger.equals.
			equal = mMessenger == otherMesseger || ( mMessenger != null && mMessenger.equals(otherMesseger));
		}

		return equal;
	}
	
	/**********************************************************************************************
	 * returns hash code for this instance
	 * @return hash code for this instance
	 ***********************************************************************************************/
	@Override
	public int hashCode() {
		// Consistent with equals: wrappers of equal messengers get the same hash, and a null
		// messenger always hashes to 17.
		int hash = 17;

        hash += (mMessenger != null ? mMessenger.hashCode() : 0);
		
		return hash; 
	}
	
}
