/*
 * Serializes NsdManager.resolveService calls: requests wait in a FIFO queue and the one in flight
 * is held in pending. Each callback clears pending and starts the next request, and a failed
 * request is put back at the tail for another try. One static instance is built by init and read
 * by getInstance, and all queue and pending access goes through lock.
 */
package com.hp.discovery.nsd;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Pair;

import java.util.LinkedList;

/**
 * Shared queue that resolves NSD services one at a time.
 */
public final class NsdResolveQueue {

    /**
     * Stays null until init is called; reset makes the next init build a new instance with its own
     * manager.
     */
    private static NsdResolveQueue instance = null;
    private final NsdManager manager;
    private final LinkedList<Pair<NsdServiceInfo, ServiceInfoListener>> queue = new LinkedList<Pair<NsdServiceInfo, ServiceInfoListener>>();
    private final Object lock = new Object();
    /**
     * The request whose resolve is in flight, or null; dequeue and clear null it so that its
     * callback delivers nothing.
     */
    private Pair<NsdServiceInfo, ServiceInfoListener> pending = null;

    public NsdResolveQueue(NsdManager manager) {
        this.manager = manager;
    }

    public static NsdResolveQueue getInstance() {
        return instance;
    }

    public static void init(NsdManager manager) {
        if (instance == null) {
            instance = new NsdResolveQueue(manager);
        }
    }

    public static void reset() {
        instance = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void resolveNext() {
        synchronized (lock) {
            // Returns early while a resolve is in flight or nothing waits, which keeps the
            // resolves one after another.
            if (pending != null || queue.isEmpty()) {
                return;
            }
            pending = queue.removeFirst();
            manager.resolveService(pending.first, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    synchronized (lock) {
                        // pending is null when the request was dequeued or cleared meanwhile, and
                        // then it is dropped rather than retried; retried requests go to the tail,
                        // so other waiting services are tried first.
                        if (pending != null) {
                            // retry
                            queue.add(pending);
                        }
                        pending = null;
                        resolveNext();
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    // The listener is taken under the lock but called outside it, so onResolved
                    // can take its own lock without this one held.
                    ServiceInfoListener listener = null;
                    synchronized (lock) {
                        if (pending != null) {
                            listener = pending.second;
                            pending = null;
                        }
                    }
                    if (listener != null) {
                        listener.onResolved(serviceInfo);
                    }
                    // Starts the next request whether or not a listener was notified.
                    resolveNext();
                }
            });
        }
    }

    public void enqueue(NsdServiceInfo serviceInfo, ServiceInfoListener listener) {
        synchronized (lock) {
            Pair<NsdServiceInfo, ServiceInfoListener> pair = Pair.create(serviceInfo, listener);
            // Skips a pair already waiting, as judged by Pair.equals on the service info and
            // listener; the in-flight pair is not checked, so it can be queued again.
            if (!queue.contains(pair)) {
                queue.add(pair);
                resolveNext();
            }
        }
    }

    public void dequeue(NsdServiceInfo serviceInfo, ServiceInfoListener listener) {
        synchronized (lock) {
            Pair<NsdServiceInfo, ServiceInfoListener> pair = Pair.create(serviceInfo, listener);
            queue.remove(pair);
            // Clearing pending does not start another resolve; the next one begins when the
            // in-flight callback arrives.
            if (pending != null && pair.equals(pending)) {
                pending = null;
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            queue.clear();
            pending = null;
        }
    }

    public interface ServiceInfoListener {
        public void onResolved(NsdServiceInfo serviceInfo);
    }

}
