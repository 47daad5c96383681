/*
 * Wrapper in the token XML that holds one EmailVerificationConfig under the element of that name.
 * Tokens in turn holds this wrapper under its Temp element.
 */
package com.hp.eprint.cloud.data.auth;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Temp {

    @Element(name = "EmailVerificationConfig")
    private EmailVerificationConfig mEmailVerificationConfig;

    public EmailVerificationConfig getEmailVerificationConfig() {
        return mEmailVerificationConfig;
    }

    public void setEmailVerificationConfig(EmailVerificationConfig emailVerificationConfig) {
        mEmailVerificationConfig = emailVerificationConfig;
    }
}
