/*
 * Holds the connection settings of one IMAP mail account and lazily builds a JavaMail Store for
 * it. getStore creates the Session and Store on first use under the instance lock and caches the
 * Store. resetStore and disconnect detach the cached Store under the same lock and close it:
 * resetStore on AsyncTask's serial executor, disconnect on the caller's thread. setProtocol calls
 * resetStore, so changing the protocol discards the cached Store.
 */
package com.hp.android.print.email.gmail;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Settings of an IMAP mail account together with its cached mail store.
 */
public class MailAccount {

    public static final String PROTOCOL_IMAP = "IMAP";
    private static final String INBOX_FOLDER = "Inbox";
    /**
     * This is the socket read timeout handed to JavaMail in milliseconds, so 8000 means eight
     * seconds.
     */
    private static final String TIMEOUT_MS = "8000";

    public final static String TAG = MailAccount.class.getName();

    private String username;
    private String password;
    private String displayName;
    private String host;
    private String port;
    private String protocol;

    private Boolean useSsl;
    private Store store;

    private long created;

    private long lastSyncTime;
    private long id;

    private ArrayList<EmailMessage> messages;

    public MailAccount() {
    }

    /**
     * Each string argument except protocol is trimmed by its setter, so a null username, password,
     * display name, host or port throws NullPointerException, while a null protocol leaves the
     * protocol null.
     */
    public MailAccount(String username, String password, String displayName, String host, String port,
                       String protocol, Boolean useSsl) {
        setUsername(username);
        setPassword(password);
        setDisplayName(displayName);
        setHost(host);
        setPort(port);
        setProtocol(protocol);
        setUseSsl(useSsl);
    }

    /**
     * With SSL the session uses the imaps protocol and an SSL socket factory on the given port,
     * with no fallback to plain sockets. Without SSL it uses plain imap with quitwait off. The
     * property keys carry the protocol name, mail.imaps.* or mail.imap.*, because JavaMail reads
     * the keys of the protocol the store is opened with.
     */
    private Session createSession( boolean useSsl ) {
        Properties props = new Properties();
        if (useSsl) {
            props.setProperty("mail.store.protocol", "imaps");
            props.setProperty("mail.imaps.host", host );
            props.setProperty("mail.imaps.timeout", TIMEOUT_MS );
            props.put( "mail.imaps.auth" , "true" );
            props.put( "mail.imaps.port" , port );
            props.put( "mail.imaps.socketFactory.port" , port );
            props.put( "mail.imaps.socketFactory.class" , "javax.net.ssl.SSLSocketFactory" );
            props.put( "mail.imaps.socketFactory.fallback" , "false" );
            props.put( "mail.smtp.starttls.enable", "true" );
        } else {
            props.setProperty( "mail.store.protocol" , "imap" );
            props.setProperty( "mail.imap.host" , host );
            props.setProperty( "mail.imap.timeout" , TIMEOUT_MS);
            props.setProperty( "mail.imap.quitwait" , "false" );
            props.put( "mail.imap.auth" , "true" );
            props.put( "mail.imap.port" , port );
            props.put( "mail.imap.socketFactory.port" , port );
            props.put( "mail.imap.socketFactory.fallback" , "false" );
        }

        // Session.getInstance returns a new session built from the properties above, so host,
        // port and SSL settings of each account take effect.
        return Session.getInstance( props, new Authenticator() {
        }) ;
    }

    /**
     * Close failures are logged, not thrown, because this runs on the serial executor where no
     * caller can catch them.
     */
    private void closeStore(@NonNull Store store) {
        try {
            store.close();
        } catch (Exception e) {
            Logger.warning(TAG, "Error closing EMail store for " + getUsername(), e);
        }
    }

    /**
     * @return the name of the default folder
     */
    public String getDefaultFolder(){
        return INBOX_FOLDER;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void attachContext(@NonNull Context ctx) {
    }

    public void setUseSsl(Boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setUsername(String username) {
        this.username = username.trim();
    }

    public void setMessages(ArrayList<EmailMessage> messages) {
        this.messages = messages;

    }

    public long getId() {
        return id;
    }

    public void setLastSyncTime(long lastSyncTimeMsec) {
        this.lastSyncTime = lastSyncTimeMsec;
    }

    public void setPassword(String password) {
        this.password = password.trim();
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName.trim();
    }

    public String getUsername() {
        return username;
    }

    public void setHost(String host) {
        this.host = host.trim();
    }

    public String getPassword() {
        return password;
    }

    public void setPort(String port) {
        this.port = port.trim();
    }

    @Override
    public boolean equals(Object o) {
        // Two accounts are equal when username and password both match, with null matching only
        // null. Display name, host, port and protocol are ignored, and hashCode uses the same two
        // fields, so equal accounts hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailAccount that = (MailAccount) o;

        if (username != null ? !username.equals(that.username) : that.username != null) return false;
        return password != null ? password.equals(that.password) : that.password == null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setProtocol(String protocol) {
        // The cached store is dropped before the protocol changes, even when the new protocol is
        // null and the old one is kept.
        resetStore();
        if (protocol != null) {
            String ptUp = protocol.toUpperCase(Locale.getDefault());
            // A protocol other than IMAP is only logged and is still stored. getStore then
            // returns null for it.
            if (!ptUp.equals(PROTOCOL_IMAP)) {
                Logger.info(MailAccount.class.getName(), "Unsupported protocol");
            }
            this.protocol = protocol;
        }
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    @Override
    public int hashCode() {
        // Example: username "a" (hash 97) with a null password gives 31 * 97 + 0 = 3007.
        int result = username != null ? username.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    public ArrayList<EmailMessage> getMessages() {
        return messages;
    }

    public boolean requiresAuth() {
        // Returns false for every account.
        return false;
    }

    /**
     * Returns the cached email Store of this account, creating it for IMAP accounts when missing.
     * @return store, or null if none could be created
     */
    @Nullable
    public Store getStore() {
        // The lock makes the null check and the creation one step, so concurrent callers share one
        // Store instead of each building their own.
        synchronized (this) {
            if (store == null) {

                try {
                    // Only IMAP accounts get a store, compared ignoring case. For any other or a
                    // null protocol the store stays null and nothing is cached, so the next call
                    // tries again. getUseSsl is unboxed here, so an IMAP account with a null
                    // useSsl throws NullPointerException.
                    if (PROTOCOL_IMAP.equalsIgnoreCase(getProtocol())) {
                        Session session = createSession(getUseSsl());
                        // Session.getStore only creates the Store object; it is not connected
                        // here.
                        store = session.getStore(getUseSsl() ? "imaps" : "imap");
                    }
                } catch (NoSuchProviderException e) {
                    Logger.info(MailAccount.class.getName(), "Unable to get email store");
                }
            }
            return store;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public Boolean getUseSsl() {
        return useSsl;
    }

    public EmailProvider getProvider() {
        return EmailProvider.fromHost(getHost());
    }

    public void disconnect() {
        Store s;
        synchronized (this) {
            // The store is detached under the lock and closed outside it, so a slow close does not
            // block getStore. Unlike resetStore, this close runs on the calling thread.
            s = store;
            store = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                Logger.warning(TAG, "Error closing EMail store for " + getUsername(), e);
            }
        }
    }

    /**
     * Called by setProtocol and callable directly. Closing on the serial executor keeps the caller
     * from blocking on the network, and queued closes run one at a time in the order they were
     * submitted.
     */
    public void resetStore() {
        final Store oldStore;
        synchronized (this) {
            oldStore = store;
            store = null;
        }
        if (oldStore != null) {
            // The old store is closed on the serial executor, off the calling thread
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    closeStore(oldStore);
                }
            });
        }
    }

}
