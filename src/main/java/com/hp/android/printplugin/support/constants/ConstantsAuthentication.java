/*
 * String constants for authentication, job credentials, certificate storage outcomes and
 * connection trust states.
 */
package com.hp.android.printplugin.support.constants;

public interface ConstantsAuthentication {
    public static final String CERTIFICATES_REMOVED_KEY = "certificate-removed";
    public static final String CERTIFICATE_HANDLING_KEY = "certificate-handling";
    public static final String CERTIFICATE_HANDLING_NETWORK_DEVICE_NOT_FOUND = "certificate-failure-network-device-not-found";
    public static final String CERTIFICATE_HANDLING_STORAGE_CONNECTION_FAILURE = "certificate-storage-connection-failure";
    public static final String CERTIFICATE_HANDLING_STORAGE_FAILURE = "certificate-storage-failure";
    public static final String CERTIFICATE_HANDLING_STORED = "certificate-storage-success";
    public static final String FILE_CONNECTION_STATE = "file-connection-state";
    public static final String INSTALL_CERTIFICATE_CANCELLED = "install-certificate-cancelled";
    public static final String IPPS_TRUSTED_CONNECTION_STATE = "ipps-trusted-connection-state";
    public static final String IPPS_UNTRUSTED_CONNECTION_STATE = "ipps-untrusted-connection-state";
    public static final String IPP_CONNECTION_STATE = "ipp-connection-state";
    /**
     * Same string as the key CapabilitiesResult.isUserAuthRequired reads.
     */
    public static final String IS_USER_AUTH_REQUIRED = "is-user-auth-required";
    /**
     * These values differ from ExtensionConstants.PASSWORD_KEY and USERNAME_KEY, so the two sets
     * of keys cannot be swapped for one another.
     */
    public static final String JOB_PASSWORD = "job-password";
    public static final String JOB_USERNAME = "job-username";
    public static final String LEGACY_CONNECTION_STATE = "legacy-connection-state";
    public static final String PRINT_AUTHENTICATION_ERROR_KEY = "authentication-error";
    public static final String PRINT_ERROR_INVALID_CREDENTIALS_VALUE = "invalid-credentials";
    public static final String REMEMBER_ME_KEY_FILE = "remember-me-key-file";
    public static final String TRUST_CONNECTION_STATE_KEY = "trust-connection-state";
    public static final String UNKNOWN_CONNECTION_STATE = "unknown-connection-state";
}
