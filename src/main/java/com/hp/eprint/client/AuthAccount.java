/*
 * Every member has a default, so an account type implements only what it has. isReady defaults to
 * true. Two getters derive from others: getEmailAddress reads getUsername and getHost reads
 * getIpAddress, so overriding the source getter also changes the derived one.
 */
package com.hp.eprint.client;

/**
 * What a {@link ServiceRequest} knows about the party it talks for: the cloud account (tokens,
 * user tag, client details) or a printer reached directly (host, identity). Each implementation
 * fills the part that applies to it; the rest reads as null or false and its setters keep nothing.
 */
public interface AuthAccount {

    /** Whether requests may be sent for this account. */
    default boolean isReady() { return true; }

    // cloud account

    default String getUsername() { return null; }

    /**
     * This value is derived, not stored. An implementation that overrides only getUsername also
     * answers here, but overriding this method alone leaves getUsername untouched.
     */
    default String getEmailAddress() { return getUsername(); }

    default String getPassword() { return null; }

    default boolean hasRegistration() { return false; }

    default String getToken() { return null; }

    /**
     * The setters do nothing, so a pair whose setter is not overridden loses what is set:
     * setToken('t') followed by getToken() gives null unless both are overridden.
     */
    default void setToken(String token) { }

    default String getTokenSecret() { return null; }

    default void setTokenSecret(String tokenSecret) { }

    default String getVerifier() { return null; }

    default void setVerifier(String verifier) { }

    default String getUserTag() { return null; }

    default void setUserTag(String userTag) { }

    default String getPin() { return null; }

    default void setPin(String pin) { }

    default String getClientId() { return null; }

    default String getPlatform() { return null; }

    default String getOsVersion() { return null; }

    default String getAppVersion() { return null; }

    default String getScreenResolution() { return null; }

    default String getLanguage() { return null; }

    default String getDeviceInfo() { return null; }

    // printer

    default String getHost() { return getIpAddress(); }

    default String getName() { return null; }

    default void setName(String name) { }

    default String getDescription() { return null; }

    default void setDescription(String description) { }

    /**
     * An account that does not override this always reads as offline.
     */
    default boolean isOnline() { return false; }

    default String getLocation() { return null; }

    default void setLocation(String location) { }

    default String getModel() { return null; }

    default void setModel(String model) { }

    default String getSerialNumber() { return null; }

    default String getIdentifier() { return null; }

    default void setIdentifier(String identifier) { }

    default String getFirmwareVersion() { return null; }

    /**
     * getHost returns this value unless getHost itself is overridden.
     */
    default String getIpAddress() { return null; }

    default String getMacAddress() { return null; }

    default String getPort() { return null; }

    default String getUuid() { return null; }

    default String getDeviceType() { return null; }

    default String getManufacturer() { return null; }

    default String getSsid() { return null; }
}
