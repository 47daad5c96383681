/*
 * Builds the Intent that handles low printer supplies. It creates a handler class whose name is
 * held in a string resource, then asks that handler for an Intent for the request bundle. Nothing
 * is built unless the request has a reply target. The result is null when the resource is empty,
 * the class cannot be loaded or created, or the handler returns null.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.common.LowSuppliesHandlerBase;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.printlib.R;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class GetSuppliesHandlingIntentTask extends AbstractMessageTask
{
	private WeakReference<WPrintService> mServiceRef = null;

	public GetSuppliesHandlingIntentTask(AbstractMessage msg, WPrintService service)
	{
		super(msg, service.getJobHandler());

		mServiceRef = new WeakReference<WPrintService>(service);
	}

	@Override
	protected Intent doInBackground(Void... params)
	{
		Intent intent = null;

		WPrintService service = mServiceRef.get();
		if (mRequest.replyTo != null) {
			LowSuppliesHandlerBase losHandler = null;
			String handlerClassName = service.getString(R.string.wprint_los_class_handler);
			if (!TextUtils.isEmpty(handlerClassName)) {
				// instantiate the configured low-supplies handler by reflection
				try {
					Class<?> cl = Class.forName(handlerClassName);
					// The configured class must have a public constructor taking a Context, and
					// the service is passed as that Context.
					Constructor<?> con = (cl != null) ? cl.getConstructor(new Class[] { Context.class }) : null;
					Object o = (con != null) ? con.newInstance(new Object[]{service}) : null;
					// An object of any type other than the low-supplies handler base is dropped,
					// leaving losHandler null.
					losHandler = (o != null && o instanceof LowSuppliesHandlerBase) ?
							(LowSuppliesHandlerBase.class.cast(o)) : null;
				}
				catch (ClassCastException e) {
					e.printStackTrace();
				}
				catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (InstantiationException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}

			if (losHandler != null) {
				intent = losHandler.getHandlingIntent(mBundleData);
			}
		}

		return intent;
	}
}
