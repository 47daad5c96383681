/*
 * Holds one mail account's settings and lazily builds a JavaMail Store for it. The string setters
 * trim their input. The host, port, SSL and protocol setters each drop the cached Store, so the
 * next getStore call builds a new one from the current values. getStore builds a Store only for
 * IMAP, picking imaps or imap by the SSL flag and configuring the session through
 * getEmailPropertiesIMAP. A POP3 session builder is kept but marked deprecated.
 */
package com.hp.android.print.email.connection;

import com.hp.android.print.utils.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class EmailAccount {

    public static final String TAG = EmailAccount.class.getName();
    public static final String IMAP_PROTOCOL = "IMAP";

    @Deprecated
    public static final String POP_PROTOCOL = "POP";
    /**
     * In milliseconds; used as the JavaMail socket read timeout for both the imaps and imap
     * sessions.
     */
    private static final String READ_TIMEOUT = "8000";

    private long id;
    private long createDate;

    private String emailAccount;
    private String emailPassword;
    private String emailTitle;
    private String emailHostname;
    private String emailPort;
    private Boolean useSSL;
    private String emailProtocol;
    private ArrayList<Email> accountEmails;
    /**
     * Cached Store: null until the first getStore call, and null again after any connection
     * setting changes.
     */
    private Store emailStore;

    public EmailAccount() {
    }

    /**
     * Every string argument except the protocol must be non-null, since the setters call trim on
     * it. A null protocol just leaves the protocol unset.
     */
    public EmailAccount(String emailAccount, String password, String title, String host, String port, String protocol, Boolean useSSL) {

        this.setAccount(emailAccount);
        this.setPassword(password);
        this.setTitle(title);
        this.setHostname(host);
        this.setPort(port);
        this.setProtocol(protocol);
        this.setUseSSL(useSSL);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getAccount() {
        return emailAccount;
    }

    public void setAccount(String emailAccount) {
        this.emailAccount = emailAccount.trim();
    }

    public String getPassword() {
        return emailPassword;
    }

    public void setPassword(String emailPassword) {
        this.emailPassword = emailPassword.trim();
    }

    public String getTitle() {
        return emailTitle;
    }

    public void setTitle(String emailTitle) {
        this.emailTitle = emailTitle.trim();
    }

    public String getHostname() {
        return emailHostname;
    }

    public void setHostname(String emailHostname) {
        // Clearing the Store here makes the next getStore connect with the new host.
        this.emailStore = null;
        this.emailHostname = emailHostname.trim();
    }

    public String getPort() {
        return emailPort;
    }

    public void setPort(String emailPort) {
        this.emailStore = null;
        this.emailPort = emailPort.trim();
    }

    public Boolean getUseSSL() {
        return useSSL;
    }

    public void setUseSSL(Boolean useSSL) {
        this.emailStore = null;
        this.useSSL = useSSL;
    }

    public ArrayList<Email> getEmails() {
        return accountEmails;
    }

    public void setEmails(ArrayList<Email> accountEmails) {
        this.accountEmails = accountEmails;
    }

    public String getProtocol() {
        return emailProtocol;
    }

    public void setProtocol(String emailProtocol) {
        this.emailStore = null;
        // A null protocol is ignored and keeps the previous value. A non-IMAP value is logged and
        // still stored, but getStore then builds no Store for it.
        if (emailProtocol != null) {
            if (!emailProtocol.toUpperCase(Locale.getDefault()).equals(IMAP_PROTOCOL)) {
                Log.d(EmailAccount.class.getName(), "Unsupported protocol");
            }
            this.emailProtocol = emailProtocol;
        }
    }

    public Store getStore() {

        if (emailStore == null) {
            try {
                // The comparison ignores case, like the check in setProtocol. A null protocol
                // throws here.
                if (this.getProtocol().equalsIgnoreCase(EmailAccount.IMAP_PROTOCOL)) {
                    // The SSL flag is unboxed here, so a null useSSL throws a
                    // NullPointerException. It also names the store protocol: true gives imaps and
                    // false gives imap.
                    emailStore = getEmailPropertiesIMAP(getUseSSL()).getStore((this.getUseSSL()) ? "imaps" : "imap");
                }
            } catch (NoSuchProviderException e) {
                // On failure the Store stays null and is tried again on the next call. A non-IMAP
                // protocol also returns null.
                Log.d(EmailAccount.class.getName(), "Unable to get email store");
            }
        }
        return emailStore;
    }

    private Session getEmailPropertiesIMAP(boolean useSSL) {

        Properties props = new Properties();
        // Both branches set matching options under the imaps or imap prefix, because JavaMail
        // reads the properties named after the store protocol in use.
        if (useSSL) {
            props.setProperty("mail.store.protocol", "imaps");
            props.setProperty("mail.imaps.host", emailHostname);
            props.setProperty("mail.imaps.timeout", EmailAccount.READ_TIMEOUT);

            props.put("mail.imaps.auth", "true");
            props.put("mail.imaps.port", emailPort);
            props.put("mail.imaps.socketFactory.port", emailPort);
            // Connections go through the platform SSL socket factory. Setting fallback to false
            // stops JavaMail from retrying with a plain socket when that factory fails.
            props.put("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.imaps.socketFactory.fallback", "false");

            props.put("mail.smtp.starttls.enable", "true");

        } else {

            props.setProperty("mail.store.protocol", "imap");
            props.setProperty("mail.imap.host", emailHostname);
            props.setProperty("mail.imap.timeout", EmailAccount.READ_TIMEOUT);
            props.setProperty("mail.imap.quitwait", "false");

            props.put("mail.imap.auth", "true");
            props.put("mail.imap.port", emailPort);
            // This branch sets no socket factory class, so plain sockets are used.
            props.put("mail.imap.socketFactory.port", emailPort);
            props.put("mail.imap.socketFactory.fallback", "false");
        }

        // getInstance builds a new session from the current properties on each call, so hosts or
        // ports set later take effect. A new Store is still asked from it here.
        return Session.getInstance(props, new Authenticator() {
        });
    }

    /**
     * @deprecated  Not supporting pop3 anymore
     */
    @Deprecated
    private javax.mail.Session getEmailPropertiesPOP3(boolean useSSL) {

        java.util.Properties props = new java.util.Properties();
        if (useSSL) {
            props.setProperty("mail.store.protocol", "pop3");
            props.setProperty("mail.pop3s.host", emailHostname);
            props.put("mail.pop3s.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.pop3s.port", emailPort);

        } else {
            props.setProperty("mail.store.protocol", "pop3");
            props.setProperty("mail.pop3.host", emailHostname);
            props.put("mail.pop3.port", emailPort);
        }

        // getDefaultInstance returns the process-wide default Session, which is built from the
        // properties of the first call only. Later calls with other hosts or ports get that same
        // session.
        return javax.mail.Session.getDefaultInstance(props, new javax.mail.Authenticator() {
        });

    }
}
