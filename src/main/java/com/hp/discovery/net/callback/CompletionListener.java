/*
 * The callback carries no result and no cancel flag, so a listener cannot tell completion from
 * cancellation through it.
 */
package com.hp.discovery.net.callback;

/**
 * Told once when a network task has finished, whether it completed or was cancelled.
 */
public interface CompletionListener {
    void onComplete();
}
