/*
 * Receives, through onStatus, the HandoverStatus that a connection attempt reports.
 */
package com.hp.wifi.connection;

import com.hp.wifi.handover.HandoverStatus;

/**
 * Told the outcome of a handover connection attempt.
 */
public interface ConnectionCallback {
    void onStatus(HandoverStatus status);
}
