package com.hp.wifi.handover;

/**
 * Outcomes passed to ConnectionCallback.onStatus during a handover connection attempt.
 */
public enum HandoverStatus {
    OK,

    /**
     * No wifi information was available to attempt a connection.
     */
    OK_NO_WIRELESS_INFO,

    OK_ALREADY_CONNECTED_TO_A_NETWORK,

    OK_ATTEMPTING_CONNECTION,

    OK_WAIT_FOR_CONNECTION_SUCCESS,

    /**
     * A silent connection was not requested, so the user has to be prompted.
     */
    PROMPT_USER,

    FAILURE_INVALID_HANDOVER_SELECT,

    /**
     * The connection failed, because the app is missing the required Android manifest permissions.
     */
    FAILURE_MISSING_PERMISSIONS,

    /**
     * The connection failed, because the device information did not include an Hp-Wireless-Direct
     * record.
     */
    FAILURE_NO_HP_WIRELESS_DIRECT_RECORD,

    FAILURE_TIMEOUT,

    NO_NETWORK_CONNECTIVITY,

    /**
     * The connection failed, because Wifi is disabled.
     */
    FAILURE_WIFI_DISABLED,

    FAILURE_UNABLE_TO_DISABLE_NETWORK_CONFIG,

    FAILURE_UNKNOWN,

    /**
     * Connected to the target network.
     */
    SUCCESS,

    FAILURE_NO_ROUTE_TO_PRINTER,

    WIFI_SWITCH_CANCELLED
}
