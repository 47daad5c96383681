/*
 * Second registration step: the PIN field is prefilled from a "verifier" intent extra when
 * present, and submitPin starts a PinVerifyTask with the entered text. verifyPin exchanges the PIN
 * for access tokens, stores them with a verified flag in the shared credentials, sets the account
 * result and then fetches device whitelists. Resend sets the result to an intent for step 1
 * instead. While registration is pending, leaving the screen posts a notification that leads back
 * here, and returning removes it.
 */
package com.hp.android.eprint.registration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hp.android.eprint.api.CloudClient;
import com.hp.android.eprint.api.CloudUrls;
import com.hp.android.eprint.api.HttpResult;
import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.print.R;
import com.hp.eprint.device.DeviceWhitelist;

import java.io.IOException;

/**
 * Step 2 of the registration process.
 * 
 */
public class PINRegistrationActivity extends AbstractRegistrationActivity
{
	/**
	 * TAG
	 */
	private static final String TAG = PINRegistrationActivity.class.getSimpleName();
	
	EditText pinEdit;
	
	PinVerifyTask verifyTask;
	
	private Button  okButton;
	private Button  resendButton;
	private View.OnClickListener clickListener = new PinClickListener(this);
	
	/**
	 * Returns true only when the access-token request succeeds; an error result or a caught
	 * IllegalArgument, IllegalState or IO exception is logged and yields false.
	 */
	boolean verifyPin(String pin)
	{
		AuthCredentials credentials =
				AuthCredentials.get(this);

		boolean ret = false;
		try
		{

			// The verifier is set before the request and stays set even if the request fails.
			credentials.setVerifier(pin);

			HttpResult result = CloudClient.getInstance().request(credentials, CloudUrls.ACCESS_TOKEN_URL, null);
			if (!result.isError())
			{
				// Splits the response on '&' and copies the oauth_token and oauth_token_secret
				// values into the credentials.
				storeOAuthTokens(credentials, result.getResponseText());
				credentials.setVerified(true);
				// Only sets the authenticator result; the activity itself is not finished here.
				finishWithAccount(credentials.getEmail(), "com.hp.eprint");
				
				// fetch the whitelists right after registering
				try
				{
					DeviceWhitelist deviceWhitelist = new DeviceWhitelist(PINRegistrationActivity.this);
					deviceWhitelist.update();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Registered, but failed to fetch while lists", e);
				}
				
				// A failed whitelist fetch is only logged above, so registration still reports
				// success.
				ret = true;
			}
			else {
				Log.e(TAG, "Bad news: " + result.getResponseText());
			}
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG, "Bad news: ", e);
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "Bad news: ", e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Bad news: ", e);
		}
	    return ret;
	}
	
	/**
	 * Starts verifying the entered PIN in the background.
	 */
	void submitPin()
	{
		String pin = pinEdit.getText().toString();
		// Keeping the task in verifyTask lets onDialogDismissed cancel it later.
		verifyTask = new PinVerifyTask(this, pinEdit.getApplicationWindowToken());
		verifyTask.execute(new String[] { pin });
	}
	
	/**
	 * Goes back to step 1 so the verification email can be sent again.
	 */
	void resendEmail()
	{
		// The result carries an intent for UsernameRegistrationActivity, so the caller gets that
		// intent rather than an account.
		finishWithNext(UsernameRegistrationActivity.class);
		finish();
	}
	
	@Override
	protected final void onDialogDismissed()
	{
		if (verifyTask != null) {

			// Dismissing the wait dialog stops the verification; verifyTask stays null until a PIN
			// has been submitted.
			verifyTask.cancel(true);
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registration_step2);
		
		pinEdit = (EditText)findViewById(R.id.registrationStep2PinEdit);
		okButton = (Button)findViewById(R.id.registrationStep2OkButton);
		resendButton = (Button) findViewById(R.id.registrationStep2ResendButton);
		
		okButton.setOnClickListener(clickListener);
		resendButton.setOnClickListener(clickListener);
		
		/* 
		 * If the verifier code was passed in, just use it.
		 */
		Intent intent = getIntent();
		// A null extra leaves the field empty for manual entry.
		String pinCode = intent.getStringExtra("verifier");
		if (pinCode != null)
		{
			pinEdit.setText(pinCode);
		}

	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		/* 
		 * Add a notification that leads back to this screen
		 */
		if (AuthCredentials.isRegistrationPending(this))
		{
			String noteTicker = getString(R.string.registrationNotificationTicker);
			String noteText = getString(R.string.registrationNotificationTitle);
			String noteExtendedText = getString(R.string.registrationNotificationText);

			Notification note = new Notification(R.drawable.ic_nb_print, noteTicker, System.currentTimeMillis());
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent, so the
			// notification reopens this screen with its current intent, including any verifier.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
			note.setLatestEventInfo(this, noteText, noteExtendedText, contentIntent);
			
			NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// onResume cancels with this same id, so the two must match.
			noteManager.notify(926295, note);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		/* 
		 * Cancel the notification again
		 */
		if (AuthCredentials.isRegistrationPending(this))
		{
			NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the notification posted in onPause under the same id.
			noteManager.cancel(926295);
		}
	}
}
