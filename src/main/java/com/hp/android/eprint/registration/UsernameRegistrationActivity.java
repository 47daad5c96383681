package com.hp.android.eprint.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.hp.android.eprint.api.CloudClient;
import com.hp.android.eprint.api.CloudUrls;
import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.print.R;
import com.hp.android.print.ui.ButtonEnabler;
import com.hp.eprint.device.DeviceWhitelist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Step 1 of the registration process: sends a verification email.
 * 
 */
public class UsernameRegistrationActivity extends AbstractRegistrationActivity
														implements
														TextView.OnEditorActionListener
{	 
	/** TAG. */
	private static final String TAG =
		UsernameRegistrationActivity.class.getSimpleName();
	
	/** The regular expression for email validation. */
	private static Pattern EMAIL_PATTERN = Pattern
					.compile(
						"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
										+ "@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9]"
										+ "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?");

	AutoCompleteTextView emailEdit;

	/** The send verification email asynchronous task. */
	EmailSendTask sendTask;

	/** The send button. */
	private Button sendButton;
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			hideKeyboard(emailEdit.getApplicationWindowToken());
		}
		// Returns false so the default action for the key still runs.
		return false;
	}

	void hideKeyboard(IBinder windowToken) {
		InputMethodManager inputMethodManager = (InputMethodManager)
		getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
	}

	private View.OnClickListener clickListener = new EmailClickListener(this);
	
	private static boolean sendVerificationEmail(AuthCredentials credentials) 
	{
		String lang = Locale.getDefault().getLanguage();
		try {
			// The server puts the code in place of #VerificationCode#, which gives the link that
			// opens step 2 with the verifier extra.
			String linkTemplate = "http://printapp.example/registration/?verifier=#VerificationCode#";

			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlSerializer xmlSerializer = factory.newSerializer();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The writer's encoding has to match the UTF-8 stated in the XML declaration.
			xmlSerializer.setOutput(new OutputStreamWriter(outputStream, "UTF-8"));

			xmlSerializer.startDocument("UTF-8", null);
			// The namespace is written as a plain attribute because the factory is not namespace
			// aware.
			xmlSerializer.startTag(null, "Tokens").attribute(null, "xmlns",
							"http://www.printcloud.example/schemas/imaging/con/cloud/onramp/2009/12/20");
			xmlSerializer.startTag(null, "Temp");
			xmlSerializer.startTag(null, "EmailVerificationConfig");
			xmlSerializer.startTag(null, "EmailAddress").text(credentials.getEmail()).endTag(null, "EmailAddress");
			xmlSerializer.startTag(null, "LinkTemplate").text(linkTemplate).endTag(null, "LinkTemplate");
			xmlSerializer.startTag(null, "VerificationCodeLocation").text("InLink").endTag(null,
							"VerificationCodeLocation");
			// Language code only, such as "en", so the email is sent in the device language.
			xmlSerializer.startTag(null, "Language").text(lang).endTag(null, "Language");
			xmlSerializer.endTag(null, "EmailVerificationConfig");
			xmlSerializer.endTag(null, "Temp");
			xmlSerializer.endTag(null, "Tokens");
			xmlSerializer.endDocument();

			String response = CloudClient.post(CloudUrls.REGISTRATION_URL, credentials,
							outputStream.toString());
			if (response != null) {
				// Tokens from this response become the request tokens that the PIN step exchanges
				// for access tokens.
				storeOAuthTokens(credentials, response);
			}
			// A null response counts as failure, as do exceptions.
			return response != null;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Bad news: ", e);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Bad news: ", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Bad news: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Bad news: ", e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Bad news: ", e);
		}
		return false;
	}
	
	/**
	 * Creates new credentials for the entered email address and sends the
	 * verification email.
	 */
	final boolean submitEmail()
	{
		boolean ret = false;
		
		String emailAddress = emailEdit.getText().toString();
		AuthCredentials creds;
		
		// Clean the local whitelist if credentials already exist.
		if (AuthCredentials.hasCredentials(this))
		{
			try
			{
				DeviceWhitelist deviceWhitelist =
					new DeviceWhitelist(UsernameRegistrationActivity.this);
				// Old whitelist entries belong to the previous account, so they are removed before
				// its credentials are cleared.
				deviceWhitelist.clear();
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "Could not clean the Whitelist in local database.", ioe);
			}
		}

		// Any earlier account state is dropped before new credentials are made for the entered
		// address.
		AuthCredentials.clear(this);
		
		creds =
			AuthCredentials.create(this, emailAddress);

		if (sendVerificationEmail(creds))  {
			
			ret = true;
			// Step 2 is only queued when sending succeeds; on failure the user stays on this
			// screen.
			finishWithNext(PINRegistrationActivity.class);
		}

		return ret;
	}
	
	/**
	 * Cancels the send task if it is running.
	 */
	@Override
	protected final void onDialogDismissed()
	{
		// Called when the wait dialog is dismissed, which also happens on user cancel.
		if (this.sendTask != null)
			this.sendTask.cancel(true);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registration_step1);
		
		// Set the legal/privacy policy.
		TextView legal =
			(TextView) findViewById(R.id.registrationTextLinkPrivacy);
		legal.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Set the click listener for the send button.
		this.sendButton =
			(Button) findViewById(R.id.registrationStep1SendButton);
		this.sendButton.setOnClickListener(this.clickListener);

		// Set up the auto complete view for the email address.
		this.emailEdit =
			(AutoCompleteTextView) findViewById(R.id.registrationStep1EmailEdit);
		
		// Set the text watcher for the email edit view. 
		this.emailEdit.addTextChangedListener(new ButtonEnabler(this.sendButton));
		
		// Set the choices for the possible email addresses. This scans the registered
		// Android accounts using a regular expression to retrieve the email
		// address. It will then set those as prompts for the auto complete.
		final AutoCompleteTextView emailAutoComplete=this.emailEdit;

		// Get the choices for usernames that match the Android Email pattern,
		// i.e., get the Android email addresses.
		AccountManager manager =
			AccountManager.get(this);
		Account[] accounts =
			manager.getAccounts();
		
		// Create a linked list of Android emails so it can be sorted.
		List<String> usernameSet = new LinkedList<String>();
		
		// Iterate over the user's accounts and save the email addresses.
		for (Account account : accounts)
		{
			Matcher matcher = EMAIL_PATTERN.matcher(account.name);

			// Accounts of this app's own type are left out, so only other accounts offer
			// addresses.
			if ((!account.type.equals("com.hp.eprint"))
							&& matcher.find())
			{
				usernameSet.add(account.name);
			}
		}

		// Sort the list of email addresses.
		Collections.sort(usernameSet);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, usernameSet);
		emailAutoComplete.setAdapter(arrayAdapter);
		
		// Preselect the first choice.
		if (!this.emailEdit.getAdapter().isEmpty())
		{
			// Setting the text also runs ButtonEnabler, which enables the send button.
			this.emailEdit.setText((String) this.emailEdit.getAdapter().getItem(0));
		}
		
		// Set the editor action listener for the text email edit view.
		this.emailEdit.setOnEditorActionListener(this);
	}
	
}
