/*
 * Fans an intent out to background services by its action. A static table, filled once, maps each
 * action to service classes. routeIntent starts a copy of the intent aimed at each class, between
 * a LocalPrintService.startNotificationService call and a LocalPrintService.unbind call.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.content.Intent;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.CloudPrintService;
import com.hp.android.print.job.LocalPrintService;
import com.hp.android.print.job.PplPrintService;
import com.hp.android.print.printer.discovery.CloudDiscoveryService;
import com.hp.android.print.printer.discovery.PplDiscoveryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServiceIntentRouter
{
    private static HashMap<String, ArrayList<Class<?>>> actionServices = new HashMap<String, ArrayList<Class<?>>>();

    static {
        ArrayList<Class<?>> services = new ArrayList<Class<?>>();
        services.add( CloudDiscoveryService.class );
        services.add( PplDiscoveryService.class );
        actionServices.put( "com.hpeprint.intent.action.RESET_PRINTER_DATA", services );

        services = new ArrayList<Class<?>>();
        services.add( LocalPrintService.class );
        services.add( CloudPrintService.class );
        services.add( PplPrintService.class );
        actionServices.put( "com.hpeprint.intent.action.RESET_JOB_DATA", services );

        // Shares the same list object as RESET_JOB_DATA, so both actions reach the same three
        // services.
        actionServices.put( "com.hpeprint.intent.action.DELETE_OLD_JOBS", services );
    }

    public static void routeIntent( Context context, Intent intent )
    {
        // A null context falls back to the application context.
        if( context == null )
        {
            context = EprintApplication.getAppContext();
        }
        LocalPrintService.startNotificationService();

        // Forward the intent to every service registered for its action
        String action = intent.getAction();
        // An action with no entry starts no service, but the two LocalPrintService calls still
        // run.
        for( Map.Entry<String, ArrayList<Class<?>>> entry : actionServices.entrySet() )
        {
            if( entry.getKey().equals( action ) )
            {
                ArrayList<Class<?>> serviceClasses = entry.getValue();
                for( Class<?> serviceClass : serviceClasses )
                {
                    // Each service gets its own copy, so setting the target class leaves the
                    // caller's intent and the other copies unchanged.
                    Intent serviceIntent = new Intent( intent );
                    serviceIntent.setClass( context, serviceClass );
                    context.startService( serviceIntent );
                }
                break;
            }
        }

        LocalPrintService.unbind();

    }

}
