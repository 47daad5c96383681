package com.hp.android.eprint.registration;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.print.OptionsMenuHelper;
import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.android.print.ui.DialogFactory;

/**
 * The abstract Activity that provides common behavior for both 'registration'
 * and 'authorization' pages.
 * 
 */
public abstract class AbstractRegistrationActivity
				extends AccountAuthenticatorActivity
				implements DialogInterface.OnDismissListener
{
	 
	/** TAG. */
	@SuppressWarnings("unused")
	private static final String TAG =
		AbstractRegistrationActivity.class.getSimpleName();
	
	/** The account manager. */
	private AccountManager accountManager;
	
	/** The account authenticator response. */
	private AccountAuthenticatorResponse accountAuthenticatorResponse;
	
	/** Set this value to true once it has been tracked. */
	private boolean tracked = false;
	
	/**
	 * Called when the wait dialog is dismissed.
	 */
	protected abstract void onDialogDismissed();
	
	/**
	 * Sets the authenticator result to an intent that launches the next activity.
	 * 
	 * @param activityClass - The class of the next activity
	 */
	protected final void finishWithNext(Class activityClass)
	{
		// put the next intent into a bundle
		Bundle bundle = new Bundle();
		
		Intent intent =
			new Intent(this, activityClass);
		
		// The bundle holds a reference to the intent, so the extra added next still ends up in the
		// result.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);

		// Passes the response on so the next activity can finish the same account request.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);

		// The account manager gets this bundle when the activity finishes, and it starts the next
		// activity.
		super.setAccountAuthenticatorResult(bundle);
	}
	
	/**
	 * @param acctName - The account name that is returned
	 * @param accountType - The account type
	 */
	protected final void finishWithAccount(String acctName, String accountType)
	{
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, acctName);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

		super.setAccountAuthenticatorResult(bundle);
	}

	@Override
	protected void onCreate(final Bundle savedState)
	{
		// Must run first; the activity intent read below is used to answer the account manager
		// caller.
		super.onCreate(savedState);

		// get the account manager
		accountManager =
			AccountManager.get(this);
		
		// retrieve the account authenticator response
		accountAuthenticatorResponse =
			(AccountAuthenticatorResponse) this.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		
		// retrieve the tracked flag
		if (savedState != null)
			this.tracked =
				savedState.getBoolean("tracked", this.tracked);
		
		// perform the tracking if necessary
		if (!this.tracked) {
			
			// Counts the page only once across configuration changes, because the flag is restored
			// from the saved state.
			UsageTracker.track(getClass());
			this.tracked = true;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Dialog ids are plain numbers and must match the ids that callers pass to showDialog.
			case 9029:
				
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
				errorBuilder.setTitle(R.string.errorDialogTitle);
				errorBuilder.setMessage(R.string.errorDialogMessage);
				errorBuilder.setNeutralButton(R.string.errorDialogButtonText, new ErrorDismissListener(this));
				// show() makes the dialog visible before it is returned to the framework.
				dialog = errorBuilder.show();

				break;

			case 4660:
				
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setTitle(R.string.waitDialogTitle);
				progress.setMessage(getString(R.string.waitDialogMessage));
				// A cancel dismisses the dialog, which through onDismiss stops the running
				// background task.
				progress.setCancelable(true);
				progress.setOnDismissListener(this);

				break;

			case 12237514:
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.errorDialogTitle);
				builder.setMessage(R.string.registrationNotSucceed);
				builder.setNeutralButton(R.string.errorDialogButtonText,
					new RegistrationErrorListener(this));
				dialog = builder.show();

				break;
				
			// This id is a resource id value, so it must not equal any of the number ids above.
			case R.integer.DIALOG_NO_CONNECTION_ERROR:
				dialog = DialogFactory.createErrorDialog(this,
					id,
					R.string.networkErrorTitle,
					getString(R.string.networkErrorConnectionRequired));
				
				break;

			default:
				
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return OptionsMenuHelper.createMenu(this, menu);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		onDialogDismissed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return OptionsMenuHelper.onItemSelected(this, item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// save the 'tracked' state
		outState.putBoolean("tracked", this.tracked);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Store OAuth tokens.
	 * 
	 * @param credentials - The credentials that stores tokens
	 * @param str - Something like this: oauth_token=<token>&oauth_token_secret=<secret>
	 */
	protected static void storeOAuthTokens(AuthCredentials credentials, String str)
	{
		String[] fields = null;
		
		if (str != null
		    &&
		    str.length() > 0) {
			
			// split the string into its individual fields
			fields = str.split("&");
		}
		
		// nothing to store without any fields
		if (fields == null)
			return;
		
		// add each known field into the credentials object
		for (int i = 0; i < fields.length; ++i) {
			
			// The secret is checked first because "oauth_token_secret" also starts with
			// "oauth_token".
			if (fields[i].startsWith("oauth_token_secret")) {
			
				// Keeps everything after the first '='. A field with no '=' gives indexOf -1, so
				// the whole field is stored.
				credentials.setTokenSecret(fields[i].substring(fields[i].indexOf('=') + 1));
			}
			else if (fields[i].startsWith("oauth_token")) {
				
				credentials.setToken(fields[i].substring(fields[i].indexOf('=') + 1));
			}
		}
	}
}
