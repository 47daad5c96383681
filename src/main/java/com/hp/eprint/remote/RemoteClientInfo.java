/*
 * Gives the operations the credentials they check and the device and app details they send.
 * setUserTag is its only setter, so the user tag is the one credential that can change through
 * this interface.
 */
package com.hp.eprint.remote;

import com.hp.eprint.client.AuthAccount;

/**
 * The account a remote operation is sent for: its credentials (OAuth token or user tag) and the
 * client details sent in the request headers. It is the account the cloud clients take too.
 */
public interface RemoteClientInfo extends AuthAccount {

    String getToken();

    String getTokenSecret();

    String getUserTag();

    void setUserTag(String userTag);

    String getEmailAddress();

    String getAppId();

    String getMakeAndModel();

    String getOsVersion();

    String getPin();

    String getVersion();

    String getScreenSize();

    String getLanguage();

    String getApiVersion();
}
