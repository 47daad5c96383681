/*
 * Three fixed resource addresses, each built by appending a path to SolStackClient's service URL.
 */
package com.hp.android.eprint.api;

import com.hp.eprint.cloud.SolStackClient;

/**
 * Addresses of the cloud print service resources the older screens use, under the configured
 * service URL.
 */
public final class CloudUrls {

    /**
     * Computed once when the class loads, so these constants do not see a service URL changed
     * afterwards.
     */
    public static final String REGISTRATION_URL = SolStackClient.getSolStackUrl() + "/tokens/temp";
    public static final String ACCESS_TOKEN_URL = SolStackClient.getSolStackUrl() + "/tokens/access";
    public static final String JOB_HISTORY_URL = SolStackClient.getSolStackUrl() + "/jobs/printjobs";

    private CloudUrls() {
    }
}
