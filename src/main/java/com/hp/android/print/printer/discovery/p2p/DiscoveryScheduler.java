/*
 * Wraps one Handler so that discovery, connection, device-changed and stop-discovery work can be
 * posted as runnables, now or after a delay, each tagged with one of four string tokens. Each
 * group can then be dropped as a batch with removeCallbacksAndMessages without touching the
 * others. It also exposes the owning channel's context and looper, so the connector and discovery
 * classes share one queue and one thread for their state.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * Schedules discovery and connection operations on a shared handler.
 */
class DiscoveryScheduler {
    /**
     * Handler matches a token by object identity, so the cancel methods must pass these exact
     * constants, not equal strings.
     */
    private static final String DISCOVERY_TOKEN = "DiscoveryMessages";
    private static final String DEVICE_CHANGED_TOKEN = "DeviceChangedMessage";
    private static final String CONNECTION_TOKEN = "ConnectionMessage";
    private static final String STOP_DISCOVERY_TOKEN = "StopDiscovery";

    @NonNull
    final WifiP2pChannel owner;

    @NonNull
    final Handler handler;

    DiscoveryScheduler(@NonNull WifiP2pChannel owner, @NonNull Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    Context getContext() {
        return owner.context;
    }

    void postDiscovery(@NonNull Runnable runnable) {
        // postAtTime with the current uptime runs the runnable as soon as the queue reaches it. It
        // is used instead of post because it accepts a token, so cancelDiscovery can still remove
        // the runnable.
        handler.postAtTime(runnable, DISCOVERY_TOKEN, SystemClock.uptimeMillis());
    }

    void postDiscoveryDelayed(@NonNull Runnable runnable, long delayMs) {
        // The due time is on the uptime clock. For example, uptime 10000 with delayMs 4000 makes
        // the runnable due at 14000.
        handler.postAtTime(runnable, DISCOVERY_TOKEN, SystemClock.uptimeMillis() + delayMs);
    }

    Looper getLooper() {
        return owner.looper;
    }

    void postConnection(@NonNull Runnable runnable) {
        handler.postAtTime(runnable, CONNECTION_TOKEN, SystemClock.uptimeMillis());
    }

    void postConnectionDelayed(@NonNull Runnable runnable, long delayMs) {
        handler.postAtTime(runnable, CONNECTION_TOKEN, SystemClock.uptimeMillis() + delayMs);
    }

    void cancelDiscovery() {
        handler.removeCallbacksAndMessages(DISCOVERY_TOKEN);
    }

    void postDeviceChanged(@NonNull Runnable runnable) {
        handler.postAtTime(runnable, DEVICE_CHANGED_TOKEN, SystemClock.uptimeMillis());
    }

    void postStopDiscoveryDelayed(@NonNull Runnable runnable, long delayMs) {
        handler.postAtTime(runnable, STOP_DISCOVERY_TOKEN, SystemClock.uptimeMillis() + delayMs);
    }

    void cancelConnection() {
        handler.removeCallbacksAndMessages(CONNECTION_TOKEN);
    }

    void cancelDiscoveryMessages() {
        handler.removeCallbacksAndMessages(DISCOVERY_TOKEN);
    }

    void cancelStopDiscovery() {
        handler.removeCallbacksAndMessages(STOP_DISCOVERY_TOKEN);
    }
}
