package com.hp.android.print.email.gmail;

import java.io.Serializable;
import java.util.Locale;

public class Credentials implements Serializable {

    private static final long serialVersionUID = 3548218545389877995L;

    protected String username;
    protected String password;
    private int type;

    public Credentials(String username) {
        this.setUsername(username);
        this.setType(0);
        // With this constructor the password is set to the username, and the type is 0.
        this.setPassword(username);
    }

    public Credentials(String username, String token, Integer type) {
        this.username = username;
        this.password = token;
        // A null type becomes 0.
        this.type = type != null ? type.intValue() : 0;
    }

    public String getUsername() {
        return this.username;
    }

    public void setType(int type) {
        this.type = type;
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

    public int getType() {
        return this.type;
    }


    @Override
    public boolean equals(Object other) {
        // Two Credentials are equal exactly when their hash codes match. Username and type are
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
