/*
 * Starts background services by intent action: a static table maps each action string to a list of
 * service classes, and startServices finds the entry for the incoming intent's action and starts
 * each listed service with that same intent. LocalPrintService's notification service is started
 * before the lookup and unbound after it, whether or not the action matched.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.content.Intent;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.CloudPrintService;
import com.hp.android.print.job.LocalPrintService;
import com.hp.android.print.job.PplPrintService;
import com.hp.android.print.printer.CloudDiscoveryService;
import com.hp.android.print.printer.PplDiscoveryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipleServiceStarter {

    /**
     * Filled once in the static block and only read afterwards; each action maps to its services
     * in start order.
     */
    private static HashMap<String, ArrayList<Class<?>>> sActionServicesMapping =
            new HashMap<String, ArrayList<Class<?>>>();

    static {
        ArrayList<Class<?>> services = new ArrayList<Class<?>>();

        // ==========================================================================
        // RESET_PRINTER_DATA action
        // ---------------------------------
        services.add(CloudDiscoveryService.class);
        services.add(PplDiscoveryService.class);

        sActionServicesMapping.put("com.hpeprint.intent.action.RESET_PRINTER_DATA", services);

        // ==========================================================================
        // RESET_JOB_DATA action
        // ---------------------------------
        services = new ArrayList<Class<?>>();
        services.add(LocalPrintService.class);
        services.add(CloudPrintService.class);
        services.add(PplPrintService.class);

        // The same list object is also registered for DELETE_OLD_JOBS just below, so both actions
        // start these three services, and changing this list changes both.
        sActionServicesMapping.put("com.hpeprint.intent.action.RESET_JOB_DATA", services);

        // ==========================================================================
        // DELETE_OLD_JOBS action
        // ---------------------------------
        sActionServicesMapping.put("com.hpeprint.intent.action.DELETE_OLD_JOBS", services);
    }

    public static void startServices(Context context, Intent intent) {

        // Sanity check
        if (context == null) {
            // A null context falls back to the application context; a null intent is not handled.
            context = EprintApplication.getAppContext();
        }

        // Bind LocalPrintService
        LocalPrintService.startNotificationService();

        String action = intent.getAction();
        Iterator<Map.Entry<String, ArrayList<Class<?>>>> iter =
                sActionServicesMapping.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, ArrayList<Class<?>>> entry = iter.next();

            // Keys are unique, so at most one entry matches and the loop breaks after it; an
            // unknown or null action starts no services.
            if (entry.getKey().equals(action)) {

                Iterator<Class<?>> serviceIter = entry.getValue().iterator();
                while (serviceIter.hasNext()) {

                    Class<?> service = serviceIter.next();
                    // The caller's intent is changed in place, keeping its extras, so after
                    // RESET_JOB_DATA it ends up targeting PplPrintService, the last in the list.
                    intent.setClass(context, service);

                    context.startService(intent);
                }

                break;
            }
        }

        // Unbind LocalPrintService
        LocalPrintService.unbind();
    }
}
