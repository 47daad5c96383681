/*
 * Base for background tasks that each answer one client request. The constructor copies the
 * request message and takes out its intent and extras. A subclass's doInBackground then builds a
 * result intent, and onPostExecute passes it to notifyResult. notifyResult sends the result
 * through the request's reply channel, if there is one, and then signals the service's job handler
 * with message 19. reportRejectedExecution builds a rejected-execution-task-error intent and sends
 * it back the same way.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.common.messaging.IncomingRequest;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public abstract class BasePrintTask extends AsyncTask {
	/** The request to handle in this task */
	protected final ClientRequest request;
	/** The request intent to handle in this task */
	protected final Intent requestIntent;
	/** The intent's extras */
	protected final Bundle requestExtras;
	/** The print job handler to push data through  */
	protected final Handler handler;
	protected final WeakReference<WPrintService> serviceRef;

	public BasePrintTask(ClientRequest request, WPrintService service) {
		this.request = new IncomingRequest(request.copyMessage());
		Intent intent = null;
		Bundle extras = null;
		// Intent and extras stay null when the message carries no Intent, so each reader below has
		// to check them for null.
		if (this.request.getMessage().obj instanceof Intent) {
			intent = (Intent) this.request.getMessage().obj;
			extras = intent.getExtras();
		}
		this.requestIntent = intent;
		this.requestExtras = extras;
		this.handler = service.getJobHandler();
		// The service is held weakly, so this task does not keep it reachable.
		this.serviceRef = new WeakReference<WPrintService>(service);
	}

	private void sendToCaller(Intent intent) {
		if (request.replyChannel != null) {
			try {
				// The reply message has what set to 0 and the intent as obj; a RemoteException is
				// dropped because the caller can no longer take the reply.
				request.replyChannel.send(Message.obtain(null, 0, intent));
			} catch (RemoteException e) {
				// the caller can no longer be reached
			}
		}
	}

	public void reportRejectedExecution() {
		Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
		intent.putExtra("print-error", "rejected-execution-task-error");
		if (requestExtras != null) {
			String printerAddress = requestExtras.getString("printer-address");
			if (!TextUtils.isEmpty(printerAddress))
				intent.putExtra("printer-address", printerAddress);
		}
		if (requestIntent != null) {
			intent.putExtra("request-action", requestIntent.getAction());	
		}
		sendToCaller(intent);
	}

	protected void notifyResult(Intent result) {
		if (result != null) {
			sendToCaller(result);
		}

		// The job handler is signalled even when there is no result intent to send.
		if (handler != null)
			handler.sendEmptyMessage(19);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyResult((Intent) result);
	}
}
