/*
 * Routes link clicks: bundled pages stay in the web view, and every other link goes to
 * ActivityLauncher.openUri.
 */
package com.hp.android.eprint.help;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.android.print.utils.ActivityLauncher;

/**
 * Keeps the help pages, which ship with the app, in the help web view; any other link opens in
 * the browser.
 */
public class HelpWebViewClient extends WebViewClient
{
	private static final String LOCAL_PAGES = "file:///android_";

	private final Activity activity;

	public HelpWebViewClient(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith(LOCAL_PAGES)) {
			// Returning false lets the web view load the page itself.
			return false;
		}
		ActivityLauncher.openUri(this.activity, Uri.parse(url));
		// Returning true tells the web view the click was handled, so it does not navigate.
		return true;
	}
}
