/*
 * Activity base class that relays its create, start, stop and destroy callbacks to registered
 * listeners, each after the framework's own handling. Listeners are held by strong references
 * until they are removed.
 */
package com.hp.android.print.cropimage;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * An activity that tells its listeners when it is created, started, stopped and destroyed, so a
 * background job started from it (see {@link Util#startBackgroundJob}) can drop its progress
 * dialog when the screen goes away.
 */
public class MonitoredActivity extends Activity {

    public interface LifeCycleListener {
        void onActivityCreated(MonitoredActivity activity);

        void onActivityDestroyed(MonitoredActivity activity);

        void onActivityStarted(MonitoredActivity activity);

        void onActivityStopped(MonitoredActivity activity);
    }

    /**
     * Kept in insertion order; addLifeCycleListener skips a listener already present by equals.
     */
    private final ArrayList<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();

    public void addLifeCycleListener(LifeCycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLifeCycleListener(LifeCycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Because the list exists from construction, listeners added before onCreate are told of
        // creation.
        super.onCreate(savedInstanceState);
        // Iterates over a copy, so a listener may remove itself or add another during the callback
        // without a ConcurrentModificationException.
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are told after super.onDestroy and stay in the list afterwards unless they
        // remove themselves.
        super.onDestroy();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
            listener.onActivityStopped(this);
        }
    }
}
