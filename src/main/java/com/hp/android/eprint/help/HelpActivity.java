package com.hp.android.eprint.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;

/**
 * HelpActivity displays online help.
 * 
 */
public class HelpActivity
				extends Activity
{
	/** The web view that hosts the HTML. */
	private WebView webView = null;
	
	/** Set this value to
	 * true once it has been tracked. */
	private boolean tracked = false;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.eprint_help);
		
		// skip tracking if we're rotating
		if (savedInstanceState != null)
			this.tracked =
				savedInstanceState.getBoolean("tracked", false);
		
		// perform the tracking if necessary
		if (!this.tracked) {
			
			// Runs once per visit; the saved flag stops a second count after a rotation or other
			// recreation.
			UsageTracker.track(getClass());
			this.tracked = true;
		}
		
		// load the help contents
		this.webView = (WebView)findViewById(R.id.webview);
		// The help pages need JavaScript, and HelpWebViewClient handles their navigation.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new HelpWebViewClient(this));
		this.webView.loadUrl(getString(R.string.helpToc));
		
		// show the long-press message
		Toast.makeText(this, R.string.helpLongPress, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		
		// A long press on back closes help at once, skipping the web history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// return true if we handled the long press
			retval = true;
			
			// end the activity
			finish();
		}
		else {
			
			retval = super.onKeyLongPress(keyCode, event);
		}
		
		return retval;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		
		// navigate back through the web view
		if (keyCode == KeyEvent.KEYCODE_BACK
		    &&
		    this.webView.canGoBack()) {
			
			// return true if we handled the back navigation
			retval = true;
			
			// carry out the navigation
			this.webView.goBack();
		}
		else {
			
			retval = super.onKeyUp(keyCode, event);
		}
		
		return retval;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// save the 'tracked' state
		outState.putBoolean("tracked", this.tracked);
		
		// The flag goes into the bundle before the super call; onCreate reads it back under the
		// same "tracked" key.
		super.onSaveInstanceState(outState);
	}
}
