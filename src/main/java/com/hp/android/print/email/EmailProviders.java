/*
 * Lists known email providers with the domain used to recognise each one, its default IMAP host,
 * port strings, icon and display name. OTHER covers every other server and has no description.
 */
package com.hp.android.print.email;

import com.hp.android.print.R;

public enum EmailProviders {
	
	GMAIL("gmail.com","imap.gmail.com", "993", "143", R.drawable.ic_emial_mini_gmail, "Gmail"), 
	YAHOO  ("yahoo.com","imap.mail.yahoo.com", "993", "143", R.drawable.ic_emial_mini_yahoo, "Yahoo"), 
	OUTLOOK ("outlook.com","imap-mail.outlook.com", "993", "143", R.drawable.ic_emial_mini_outlook, "Outlook"), 
	OTHER ("","","993", "143", R.drawable.ic_emial_mini_other,null);
	
	String domain;
	String host;
	String sslport;
	String port;
	int icon;
	String description;
	
	EmailProviders(String domain, String host, String sslport, String port, int icon, String description) {
		this.domain = domain;
		this.host = host;
		this.sslport = sslport;
		this.port = port;
		this.icon = icon;
		this.description=description;
	}
	
	public String domain() {
		return domain;
	}
	
	public String defaultHost() {
		return host;
	}
	
	public String defaultSSLPort() {
		return sslport;
	}
	
	public String defaultPort() {
		return port;
	}
	
	public int icon() {
		return icon;
	}
	
	/**
	 * Returns the first provider, in declaration order, whose domain occurs in the given host; for
	 * example, "imap.gmail.com" gives GMAIL. OTHER is returned when none of the named providers
	 * match.
	 */
	public static EmailProviders getProviderByHost(String host) {
		for(EmailProviders ep:EmailProviders.values()) {
			if(host.contains(ep.domain()))
				return ep;
		}
		return OTHER;
	}
	public String description() {
		return description;
	}
}
