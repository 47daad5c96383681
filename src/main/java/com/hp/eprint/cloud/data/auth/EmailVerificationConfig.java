/*
 * Data holder that Simple XML fills from, or writes to, an element with four child string
 * elements: email address, language, link template and verification code location. Each element is
 * required by default. The getters and setters read and write the matching field without checks.
 */
package com.hp.eprint.cloud.data.auth;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class EmailVerificationConfig {

    @Element(name = "EmailAddress")
    private String mEmailAddress;
    @Element(name = "Language")
    private String mLanguage;
    @Element(name = "LinkTemplate")
    private String mLinkTemplate;
    @Element(name = "VerificationCodeLocation")
    private String mVerificationCodeLocation;

    public String getEmailAddress() { return mEmailAddress; }

    public String getLanguage() {
        return mLanguage;
    }

    public String getLinkTemplate() {
        return mLinkTemplate;
    }

    public String getVerificationCodeLocation() {
        return mVerificationCodeLocation;
    }

    public void setEmailAddress(String emailAddress) { mEmailAddress = emailAddress; }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setLinkTemplate(String linkTemplate) {
        mLinkTemplate = linkTemplate;
    }

    public void setVerificationCodeLocation(String verificationCodeLocation) {
        mVerificationCodeLocation = verificationCodeLocation;
    }
}
