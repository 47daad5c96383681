package com.hp.android.print.email.gmail;

import java.io.Serializable;
import java.util.Locale;

public class Credentials implements Serializable {

    private static final long serialVersionUID = 3548218545389877995L;

    protected String username;
    protected String password;
    private int messageCount;

    public Credentials(String username) {
        this.setUsername(username);
        this.setMessageCount(0);
        // With this constructor the password is set to the username, and the message count is 0.
        this.setPassword(username);
    }

    public Credentials(String username, String token, Integer messageCount) {
        this.username = username;
        this.password = token;
        // A null message count becomes 0.
        this.messageCount = messageCount != null ? messageCount.intValue() : 0;
    }

    public String getUsername() {
        return this.username;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccountName() {
        return this.username;
    }

    public int getMessageCount() {
        return this.messageCount;
    }


    @Override
    public boolean equals(Object other) {
        // Two Credentials are equal exactly when their hash codes match. Username and message count are
        // ignored. Passwords differing only in letter case, such as "abc" and "ABC", compare
        // equal.
        if ((other instanceof Credentials) &&
                (this.hashCode() == ((Credentials)other).hashCode()))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        // A null password hashes to 0.
        return password == null ? 0 : password.toUpperCase(Locale.ENGLISH).hashCode();
    }
}
