/*
 * Debug screen for choosing the service URL, the consumer key and secret, and whether SSL
 * certificate errors are ignored. Each choice is applied at once to SolStackClient, CpgAuth or
 * SslSettings, persisted to a private SharedPreferences file named after the class, and shown in
 * its row. applyStoredSettings reads the same keys back without any UI, so saved choices can be
 * restored in a later process. The two dialog listeners build their dialogs up front: a preset
 * list whose last item, "Custom...", opens a free-entry dialog.
 */
package com.hp.android.print.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.preview.menu.submenu.TextWatcherAdapter;
import com.hp.android.print.utils.ssl.SslSettings;
import com.hp.eprint.cloud.SolStackClient;
import com.hp.eprint.client.CpgAuth;
import com.squareup.okhttp.HttpUrl;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CloudServiceSettingsActivity extends Activity {

    /**
     * Preference keys shared by applyStoredSettings and the save methods; renaming one stops
     * earlier saved values from being read.
     */
    private static final String SERVICE_URL_KEY = "service_url";
    private static final String CONSUMER_KEY_KEY = "consumer_key";
    private static final String CONSUMER_SECRET_KEY = "consumer_secret";
    private static final String IGNORE_SSL_KEY = "ignore_ssl";

    /**
     * LinkedHashMap keeps insertion order, so the consumer-key list shows Production then Staging.
     * Each value is a two-element array of key then secret.
     */
    private static LinkedHashMap<String, String[]> environments = new LinkedHashMap<>();

    private static final String PREFS_NAME;

    static {
        environments.put("Production", new String[] {"PRODUCTION_CONSUMER_KEY", "PRODUCTION_CONSUMER_SECRET"});
        environments.put("Staging", new String[] {"STAGING_CONSUMER_KEY", "STAGING_CONSUMER_SECRET"});
        // Assigned in the static block after the environment map is filled.
        PREFS_NAME = CloudServiceSettingsActivity.class.getSimpleName();
    }

    public static void applyStoredSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String url = preferences.getString(SERVICE_URL_KEY, null);
        // The URL and the credentials are applied only when stored, and the credentials only as a
        // complete pair. The SSL flag is applied on every call, defaulting to false.
        if(url != null) {
            SolStackClient.setSolStackUrl(url);
        }
        String key = preferences.getString(CONSUMER_KEY_KEY, null);
        String secret = preferences.getString(CONSUMER_SECRET_KEY, null);
        if(key != null && secret != null) {
            CpgAuth.setCredentials(key, secret);
        }
        SslSettings.setIgnoreSsl(Boolean.valueOf(preferences.getBoolean(IGNORE_SSL_KEY, false)));
    }

    private class ServiceUrlDialogListener implements DialogInterface.OnClickListener, View.OnClickListener {

        private String[] presetNames;
        private String[] presetValues;
        private ArrayList<String> presetList;
        private final AlertDialog presetDialog;

        private final EditText customInput;
        private final AlertDialog customDialog;

        public ServiceUrlDialogListener(Context context){
            Resources resources = context.getResources();
            // Names and values are parallel arrays matched by index; the loop below needs the
            // values array to be at least as long as the names array.
            presetNames = resources.getStringArray(R.array.debug_environment_url_names);
            presetValues = resources.getStringArray(R.array.debug_environment_url_values);

            presetList = new ArrayList<>();
            for(int i = 0; i < presetNames.length; i++) {
                presetList.add(presetNames[i] + " (" + presetValues[i] + ")");
            }
            // Custom goes last, so its index is always presetList.size() - 1. With two presets,
            // items 0 and 1 save a URL and item 2 opens the custom dialog.
            presetList.add("Custom...");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Service URL");
            builder.setItems(presetList.toArray(new CharSequence[0]), this);
            presetDialog = builder.create();

            customInput = new EditText(context);
            customInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            builder = new AlertDialog.Builder(context);
            builder.setView(customInput);
            builder.setTitle("Custom Service URL");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = customInput.getText().toString();
                    // An empty entry is ignored, but the dialog is closed either way.
                    if(!url.isEmpty()) {
                        saveServiceUrl(url);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            customDialog = builder.create();
            customInput.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    customDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(HttpUrl.parse(s.toString()) != null);
                }
            });
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == presetList.size() - 1) {
                // The dialog is shown before setText because AlertDialog creates its buttons on
                // show. setText then fires the watcher, whose getButton call would otherwise get
                // no button, so OK starts out matching the current URL.
                customDialog.show();
                customInput.setText(SolStackClient.getServiceUrl());
                customInput.selectAll();
            } else {
                // Any index below the last is a preset, so presetValues[which] stays within the
                // names range.
                saveServiceUrl(presetValues[which]);
            }

            dialog.dismiss();
        }

        @Override
        public void onClick(View v) {
            presetDialog.show();
        }
    }

    private class ConsumerKeyDialogListener implements DialogInterface.OnClickListener, View.OnClickListener{

        private final View dialogView = getLayoutInflater().inflate(R.layout.debug_settings_consumer_key_input, null);
        private final EditText firstKeyInput = (EditText)dialogView.findViewById(R.id.settings_consumer_key_input_first);
        private final EditText secondKeyInput = (EditText)dialogView.findViewById(R.id.settings_consumer_key_input_second);
        private ArrayList<String> presetNames;
        private final AlertDialog presetDialog;

        private final AlertDialog customDialog;

        public ConsumerKeyDialogListener(Context context){
            presetNames = new ArrayList<>();
            // Environment names come first, in map order, and "Custom..." is appended last to
            // match the index check in onClick.
            presetNames.addAll(environments.keySet());
            presetNames.add("Custom...");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Consumer Key");
            builder.setItems(presetNames.toArray(new CharSequence[0]), this);
            presetDialog = builder.create();

            builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setTitle("Custom Consumer Key");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String key = firstKeyInput.getText().toString();
                    String secret = secondKeyInput.getText().toString();

                    // The pair is saved only when both fields are non-empty, so a half-filled
                    // entry changes nothing.
                    if(!key.isEmpty() && !secret.isEmpty()) {
                        saveConsumerKey(key, secret);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            customDialog = builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == presetNames.size() - 1) {
                customDialog.show();
            } else {
                // Only environment names reach here, because the custom index is handled above.
                applyEnvironment(presetNames.get(which));
            }
            dialog.dismiss();
        }

        @Override
        public void onClick(View v) {
            presetDialog.show();
        }
    }

    /**
     * Persists first, then applies the URL to the client and shows it in the row.
     */
    private void saveServiceUrl(String url) {
        prefs.edit().putString(SERVICE_URL_KEY, url).apply();
        SolStackClient.setSolStackUrl(url);
        serviceUrlValue.setText(url);
    }

    private void saveConsumerKey(String key, String secret) {
        CpgAuth.setCredentials(key, secret);
        // The row shows the key as CpgAuth reports it after the update, not the raw input.
        consumerKeyValue.setText(CpgAuth.getConsumerKey());
        prefs.edit().putString(CONSUMER_KEY_KEY, key).putString(CONSUMER_SECRET_KEY, secret).apply();
    }

    private void applyEnvironment(String environment) {
        String[] credentials = environments.get(environment);
        // An unknown name leaves the credentials unchanged.
        if(credentials != null) {
            saveConsumerKey(credentials[0], credentials[1]);
        }
    }

    /**
     * Must be built after trustCertificatesBox is assigned, because its constructor attaches
     * itself to the box.
     */
    private class IgnoreCertificatesListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        public IgnoreCertificatesListener() {
            trustCertificatesBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click on the row toggles the box, and that toggle runs onCheckedChanged, so row
            // clicks and direct checkbox taps share one save path.
            trustCertificatesBox.setChecked(!trustCertificatesBox.isChecked());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SslSettings.setIgnoreSsl(isChecked);
            prefs.edit().putBoolean(IGNORE_SSL_KEY, isChecked).apply();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so this screen's text uses the library's fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private TextView serviceUrlValue;
    private TextView consumerKeyValue;
    private CheckBox trustCertificatesBox;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the listeners are created, because every save path writes through this
        // field.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        setContentView(R.layout.debug_settings_view);
        findViewById(R.id.txt_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        serviceUrlValue = (TextView)findViewById(R.id.settings_eprint_auth_service_url_value);
        consumerKeyValue = (TextView)findViewById(R.id.settings_eprint_auth_consumer_key_value);
        trustCertificatesBox = (CheckBox)findViewById(R.id.settings_eprint_auth_certificates_trust_value);

        // Created after the value views are found, since IgnoreCertificatesListener needs the
        // checkbox in its constructor.
        findViewById(R.id.settings_eprint_auth_service_url).setOnClickListener(new ServiceUrlDialogListener(this));
        findViewById(R.id.settings_eprint_auth_consumer_key).setOnClickListener(new ConsumerKeyDialogListener(this));
        findViewById(R.id.settings_eprint_auth_ignore_certificates).setOnClickListener(new IgnoreCertificatesListener());

        serviceUrlValue.setText(SolStackClient.getServiceUrl());
        consumerKeyValue.setText(CpgAuth.getConsumerKey());
        // The checked-change listener is already attached, so restoring a true value here rewrites
        // the same flag to the settings and preferences.
        trustCertificatesBox.setChecked(SslSettings.isIgnoreSsl());
    }
}
