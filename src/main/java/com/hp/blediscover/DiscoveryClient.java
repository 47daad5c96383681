package com.hp.blediscover;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import logging.core.Log;

/**
 * Client of {@link BleDiscoveryService}, which it binds to when created.
 * <p>
 * Binding happens asynchronously, so calls made before the service is bound are queued and run once it is.
 * <p>
 * To start data discovery, call {@link #startDiscovery(DiscoveryClient.Listener)} and provide a listener. To stop, call
 * {@link #stopDiscovery()}.
 * <p>
 * You must be sure to call {@link #close()} when you are done.
 * <p>
 * To set options for the service, call {@link #setOptions}
 */
@SuppressWarnings("unused")
public class DiscoveryClient implements Closeable {
    /**
     * listener interface used to handle service data updates
     */
    public interface Listener {
        void onDevicesFound(List<BleDevice> device);

        void onErrors(List<BleError> errors);
    }

    private ServiceConnector connection;
    private final Context context;

    private BleDiscoveryService.LocalBinder service;
    private DiscoveryClient.Listener listener;
    private final List<Runnable> pending = new ArrayList<>();

    public DiscoveryClient(Context context) {
        this.context = context;
        this.connection = new ServiceConnector();
        // Binding is asynchronous; calls before onServiceConnected are queued in pending.
        context.bindService(new Intent(context, BleDiscoveryService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * stops discovery
     */
    public void stopDiscovery() {
        Log.trace("stopDiscovery()");
        final Listener previous = listener;
        // Cleared at once so isDiscovering reports false before the service is told.
        listener = null;

        if (previous != null) {
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    service.stopDiscovery(previous);
                }
            });
        }
    }

    /**
     * start discovery with a given listener
     *
     * @param listener listener to provide results to
     */
    public void startDiscovery(Listener listener) {
        Log.trace("startDiscovery()");

        // After close() there is no service, so the listener gets UNKNOWN_ERROR directly.
        if (connection == null) {
            listener.onErrors(new ArrayList<BleError>() {{
                // close() was invoked on this instance
                add(BleError.UNKNOWN_ERROR);
            }});
        }
        else {
            final Listener previous = this.listener;
            this.listener = listener;

            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    // The new listener starts before the previous stops, so the service keeps a
                    // listener throughout and the scan is not restarted.
                    service.startDiscovery(listener);

                    if (previous != null)
                        service.stopDiscovery(previous);
                }
            });
        }
    }

    /**
     * sets the options of the discovery service
     */
    public void setOptions(final DiscoverySettings options) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                service.setOptions(options);
            }
        });
    }

    /**
     * releases all the resources needed for this service
     */
    @Override
    public void close() {
        if (connection != null) {
            // stopDiscovery must run before unbinding while the service is still reachable.
            stopDiscovery();
            context.unbindService(connection);
            connection = null;
            service = null;
        }

        pending.clear();
    }

    /**
     * Queues the runnable and, if the service is bound, runs all queued work.
     * Does nothing after {@link #close()}.
     *
     * @param runnable the runnable to run
     */
    public void runWhenConnected(Runnable runnable) {
        if (connection != null) {
            pending.add(runnable);

            if (service != null) {
                // Runs queued work in order; each runnable is removed before it runs, so a failing
                // one is not repeated.
                while (!pending.isEmpty())
                    pending.remove(0).run();
            }
        }
    }

    /**
     * checks if client is discovering
     *
     * @return true if client is discovering, false otherwise
     */
    public boolean isDiscovering() {
        return listener != null;
    }

    private class ServiceConnector implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            if (ibinder instanceof BleDiscoveryService.LocalBinder) {
                service = (BleDiscoveryService.LocalBinder) ibinder;

                // run the work queued before the service was bound
                while (!pending.isEmpty())
                    pending.remove(0).run();
            }
            else {
                // bound to an unexpected binder type
                Log.error("Bound with unexpected service type %s", ibinder.getClass());
                // An unexpected binder leaves no usable service, so the client closes and later
                // calls are ignored.
                close();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.warn("Service %s crashed", componentName);
            // After the service dies this client stays closed and must be recreated.
            close();
        }
    }
}
