package com.hp.android.print.email;

import com.hp.android.print.R;

public enum EmailProvider {
    /**
     * GMAIL_API has no IMAP ports because it is reached through an API rather than IMAP.
     */
    GMAIL_API("api.gmail.com", "", "", R.drawable.ic_email_mini_gmail, "Gmail API", R.drawable.ic_email_body_gmail, R.drawable.ic_email_gmail_thumb),
    GMAIL("imap.gmail.com", "993", "143", R.drawable.ic_email_mini_gmail, "Gmail", R.drawable.ic_email_body_gmail, R.drawable.ic_email_gmail_thumb),
    YAHOO("imap.mail.yahoo.com", "993", "143", R.drawable.ic_email_mini_yahoo, "Yahoo", R.drawable.ic_email_body_yahoo, R.drawable.ic_email_yahoo_thumb),
    OUTLOOK("imap-mail.outlook.com", "993", "143", R.drawable.ic_email_mini_outlook, "Outlook", R.drawable.ic_email_body_outlook, R.drawable.ic_email_outlook_thumb),
    /**
     * OTHER has an empty host and a null label; callers have to supply the host and handle the
     * missing name.
     */
    OTHER("", "993", "143", R.drawable.ic_email_mini_other, null, R.drawable.ic_email_body_other, R.drawable.ic_email_other_thumb);

    /**
     * Host name.
     */
    String host;
    /**
     * IMAP SSL port number for the provider.
     */
    String sslPort;

    /**
     * IMAP Plain text port number for the provider.
     */
    String plainPort;
    /**
     * Mini icon.
     */
    int miniIconRes;
    /**
     * Email provider name.
     */
    String label;
    /**
     * Body icon.
     */
    int bodyIconRes;

    /**
     * Icon for thumb.
     */
    final int thumbIconRes;

    /**
     * Initialize the values of the provider.
     *
     * @param host        IMAP host name
     * @param sslPort     IMAP SSL port number
     * @param plainPort   IMAP plain text port number.
     * @param miniIconRes res of the mini icon.
     * @param label       Provider name
     * @param bodyIconRes body icon resource.
     */
    EmailProvider(String host, String sslPort, String plainPort, int miniIconRes, String label, int bodyIconRes, int thumbIconRes) {
        this.host = host;
        this.sslPort = sslPort;
        this.plainPort = plainPort;
        this.miniIconRes = miniIconRes;
        this.label = label;
        this.bodyIconRes = bodyIconRes;
        this.thumbIconRes = thumbIconRes;
    }

    /**
     * Get the appropriate provider from the given host.
     *
     * @param host name of the IMAP host.
     * @return EmailProvider from host.
     */
    public static EmailProvider fromHost(String host) {
        // Matching is exact and case-sensitive on the host string; a null host matches nothing and
        // gives OTHER.
        for (EmailProvider provider : values()) {
            if (provider.getHost().equals(host)) {
                return provider;
            }
        }
        // Unknown hosts map to OTHER, which uses the standard IMAP ports, 993 for SSL and 143 for
        // plain.
        return EmailProvider.OTHER;
    }
    
    public String getHost() {
        return host;
    }

    public String getSslPort() {
        return sslPort;
    }

    public String getPlainPort() {
        return plainPort;
    }

    public int getMiniIconRes() {
        return miniIconRes;
    }

    public String getLabel() {
        return label;
    }

    public int getThumbIconRes() {
        return thumbIconRes;
    }

    public int getBodyIconRes() {
        return bodyIconRes;
    }

    /**
     * Returns true if the current provider supports attachments
     */
    public boolean supportsAttachments() {
        // Outlook is the only provider whose attachments appear disabled in AttachmentListAdapter.
        return OUTLOOK != this;
    }
}
