/*
 * Plain holder for one recent web page row: a database id, the page URL, and a text field that the
 * store fills with the saved thumbnail's file path.
 */
package com.hp.android.print.webbrowser.history;

import com.hp.android.print.homescreen.recent.Entity;

/**
 * A single visit to a page in the web browser.
 *
 */
public class RecentWebPage implements Entity {

	public static final String TAG = RecentWebPage.class.getName();

	private long recordId;
	private String url;
	private String pageTitle;
	/**
	 * Starts true, and the store never sets it when reading rows, so entries loaded from the
	 * database are always enabled.
	 */
	private boolean enabled = true;

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
