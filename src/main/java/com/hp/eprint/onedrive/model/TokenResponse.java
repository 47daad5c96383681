package com.hp.eprint.onedrive.model;

import com.google.gson.annotations.SerializedName;

/**
 * Token payload that Gson parses from the token endpoint's reply.
 */
public class TokenResponse {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("expires_in")
    public Long expiresIn;

    /**
     * Not read from the JSON; TokenClient sets it to the receipt time in epoch seconds.
     */
    public Long expiresAt;

    @SerializedName("refresh_token")
    public String refreshToken;
    
    public boolean isValid() {
        // expiresAt is not checked, so a response counts as valid even before it is stamped.
        return accessToken != null && expiresIn != null && refreshToken != null;
    }
}
