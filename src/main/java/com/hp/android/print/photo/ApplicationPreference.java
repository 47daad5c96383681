/*
 * Settings screen built from R.xml.application_preferences. Three checkboxes are filled from two
 * stores: the analytics agreement from the "ePrintSharedPreferences" SharedPreferences, and the
 * mobile-network warning and the remote-processing flag from PrintPreferences. All three send
 * changes to one PreferenceChangeHandler. Clicks on the registration and printer-management
 * entries open sign-in, account or printer screens depending on credentials, and registration also
 * needs a connection. The options menu opens help or About.
 */
package com.hp.android.print.photo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.hp.android.eprint.help.HelpActivity;
import com.hp.android.print.ConnectivityChecker;
import com.hp.android.print.OptionsMenuHelper;
import com.hp.android.print.PrintPreferences;
import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.eprint.auth.SignInLauncher;
import com.hp.eprint.device.ManageEprintersActivity;

public class ApplicationPreference extends PreferenceActivity
    implements Preference.OnPreferenceClickListener
{
    SharedPreferences sharedPrefs;
    CheckBoxPreference analyticsCheckBox;
    CheckBoxPreference networkWarningCheckBox;
    CheckBoxPreference termsCheckBox;
    private boolean tracked = false;

    private static String logTag = ApplicationPreference.class.getSimpleName();

    /**
     * One handler instance is shared by all three checkboxes; it is built in a field initializer,
     * so it exists before onCreate runs.
     */
    private Preference.OnPreferenceChangeListener changeListener = new PreferenceChangeHandler( this );

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.application_preferences );

        // findPreference returns null for a key missing from the XML, and the setChecked calls
        // below would then throw.
        analyticsCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference( "analyticsAgreement" );
        networkWarningCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference( "mobile_networks_warning" );
        termsCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference( "terms_of_service" );
        sharedPrefs = getSharedPreferences( "ePrintSharedPreferences", MODE_PRIVATE );

        // Defaults to unchecked when the key has never been written.
        analyticsCheckBox.setChecked( sharedPrefs.getBoolean( "userAgreedToSendAnalitics", false ) );
        analyticsCheckBox.setOnPreferenceChangeListener( changeListener );

        Preference registrationPref = getPreferenceScreen().findPreference( "registration" );
        Preference managePrintersPref = getPreferenceScreen().findPreference( "managePrinters" );
        registrationPref.setOnPreferenceClickListener( this );
        managePrintersPref.setOnPreferenceClickListener( this );

        PrintPreferences printPreferences = new PrintPreferences( getApplicationContext() );
        networkWarningCheckBox.setChecked( printPreferences.getBoolean( "showMobileNetworkWarning", false ) );
        networkWarningCheckBox.setOnPreferenceChangeListener( changeListener );

        // This checkbox shows the stored "dontShowRemoteDocPreProcessingWarning" value.
        termsCheckBox.setChecked( printPreferences.getBoolean( "dontShowRemoteDocPreProcessingWarning", false ) );
        termsCheckBox.setOnPreferenceChangeListener( changeListener );

        if ( savedInstanceState != null )
        {
            tracked = savedInstanceState.getBoolean( "tracked", false );
        }
        if ( !tracked )
        {
            UsageTracker.trackActivity( getClass() );
            tracked = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        return OptionsMenuHelper.createMenu( this, menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Other items return false, so they are left to the default menu handling.
        switch ( item.getItemId() )
        {
            case R.id.mi_eprint_help:
            {
                Intent intent = new Intent( this, HelpActivity.class );
                startActivity( intent );
                return true;
            }

            case R.id.mi_eprint_about:
            {
                Intent intent = new Intent( this, About.class );
                startActivity( intent );
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceClick( Preference preference )
    {
        if ( "registration".equals( preference.getKey() ) )
        {
            // Registration needs a connection; without one a dialog explains that and nothing else
            // happens.
            if ( ConnectivityChecker.isConnected( this ) )
            {
                if ( !AuthCredentials.hasCredentials( this ) )
                {
                    AuthCredentials.requestCredentials( this );
                }
                else
                {
                    SignInLauncher.launchAccountInfo( this );
                }
            }

            else
            {
                new AlertDialog.Builder( this )
                    .setTitle( R.string.networkErrorTitle )
                    .setMessage( R.string.networkErrorConnectionRequired )
                    .setNeutralButton( R.string.close, new CloseDialogListener( this ) )
                    .show();
            }
        }

        else if ( "managePrinters".equals( preference.getKey() ) )
        {
            // Unlike registration, printer management does not check connectivity first.
            if ( !AuthCredentials.hasCredentials( this ) )
            {
                SignInLauncher.launchSignIn( this );
            }
            else
            {
                Intent intent = new Intent( this, ManageEprintersActivity.class );
                startActivity( intent );
            }
        }

        else
            Log.e( logTag, "Unexpected preference clicked." );

        // Always true, so every click, even an unexpected key, counts as handled.
        return true;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        outState.putBoolean( "tracked", tracked );
        super.onSaveInstanceState( outState );
    }
}
