/*
 * Shows every EmailProvider value in a list and starts the add-account flow for the one chosen.
 * The Gmail API choice goes to GmailAuthHelper, which also receives the permission results and
 * every activity result that is not this screen's own add-account request. Other providers open
 * the account manager in add mode. A successful add is passed through unchanged as this screen's
 * result, and then the screen finishes.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityLauncher;

/**
 * Lists the email providers to add an account for. A Gmail API account signs in through
 * {@link GmailAuthHelper}, which ends this screen with the result; any other provider opens
 * {@link EmailAccountManagerActivity} in add mode with the provider's settings and hands its
 * result back to the caller.
 */
public class EmailProvidersActivity extends FragmentActivity {

    /**
     * Request code for the account manager; onActivityResult sends every other request code to the
     * Gmail helper, so the helper's request codes must differ from this one.
     */
    private static final int REQUEST_ADD_ACCOUNT = 12;

    private GmailAuthHelper gmailAuthHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_providers);

        gmailAuthHelper = new GmailAuthHelper(this);

        ListView providersList = (ListView) findViewById(R.id.email_providers_list);
        providersList.setAdapter(new ArrayAdapter<EmailProvider>(this, R.layout.email_provider_item,
                R.id.email_provider_name, EmailProvider.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                EmailProvider provider = getItem(position);
                TextView name = (TextView) view.findViewById(R.id.email_provider_name);
                // A provider with no label is the generic entry and shows the "other" string; its
                // mini icon is drawn to the left of the name.
                name.setText(provider.getLabel() != null ? provider.getLabel() : getString(R.string.email_provider_other));
                name.setCompoundDrawablesWithIntrinsicBounds(provider.getMiniIconRes(), 0, 0, 0);
                return view;
            }
        });
        providersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onProviderSelected((EmailProvider) parent.getItemAtPosition(position));
            }
        });
    }

    private void onProviderSelected(EmailProvider provider) {
        if (provider == EmailProvider.GMAIL_API) {
            gmailAuthHelper.refreshCredential(this);
        } else {
            // Copying the starting intent carries its extras on to the account manager, along with
            // the provider host and add mode.
            Intent intent = new Intent(getIntent());
            intent.setClass(this, EmailAccountManagerActivity.class);
            intent.putExtra("com.hpeprint.intent.extra.EMAIL_PROVIDER_ID", provider.getHost());
            intent.putExtra("com.hpeprint.intent.extra.EMAIL_MANAGER_ACCOUNT_MODE", EmailAccountManagerActivity.MODE_ADD);
            ActivityLauncher.launchForResult(this, intent, REQUEST_ADD_ACCOUNT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_ACCOUNT) {
            // A cancelled or failed add leaves this list open so another provider can be chosen.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            gmailAuthHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the Gmail helper as well as to the superclass.
        gmailAuthHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
