/*
 * A Credentials subtype whose username is taken from the password field whenever that field is
 * set, and from the plain username otherwise.
 */
package com.hp.android.print.email.gmail;

public class GmailLabel extends Credentials {

    public GmailLabel(String username, String password, Integer maxEmails) {
        super(username, password, maxEmails);
    }

    @Override
    public String getUsername() {
        // A non-null password takes the place of the username.
        return password != null ? password : username;
    }
}
