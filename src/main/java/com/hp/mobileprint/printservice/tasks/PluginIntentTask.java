/*
 * Builds a reply intent by delegating to a handler class whose name is read from a string resource
 * and loaded by reflection. The handler must implement IntentFactory and have a constructor taking
 * a Context. buildIntent hands the request extras to that factory and returns whatever intent it
 * creates. It returns null when the request has no reply channel, the resource name is empty,
 * loading or construction fails, or the loaded object is not an IntentFactory.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.common.IntentFactory;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.printservice.WPrintService;
import com.hp.mobileprint.resources.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PluginIntentTask extends BasePrintTask {
    public PluginIntentTask(ClientRequest request, WPrintService serviceRef) {
        super(request, serviceRef);
    }

    protected Intent buildIntent(Void... params) {
        Intent intent = null;
        WPrintService service = serviceRef.get();

        IntentFactory factory = null;

        // Only requests that carry a reply channel get a plugin-built intent; others always yield
        // null.
        if (request.replyChannel != null) {
            String className = service.getString(R.string.wprint_los_class_handler);
            if (!TextUtils.isEmpty(className)) {
                // any failure to load the handler leaves the factory unset
                try {
                    Class<?> factoryClass = Class.forName(className);
                    Constructor<?> constructor = null;

                    if (factoryClass != null) {
                        // getConstructor finds only a public constructor, so the handler must
                        // declare one taking exactly a Context.
                        constructor = factoryClass.getConstructor(Context.class);
                    }

                    if (constructor != null) {
                        // The service itself is passed as the handler's Context.
                        Object o = constructor.newInstance(service);

                        // The instanceof test means the cast below cannot throw.
                        if ((o != null) && (o instanceof IntentFactory)) {
                            factory = IntentFactory.class.cast(o);
                        }
                    }
                } catch (ClassCastException e) {
                } catch (ClassNotFoundException e) {
                } catch (InstantiationException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                }
            }

            if (factory != null) {
                // The factory's intent becomes the task result unchanged, including null.
                intent = factory.createIntent(requestExtras);
            }
        }

        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The task result is the intent from buildIntent, possibly null.
        return buildIntent((Void[]) params);
    }
}
