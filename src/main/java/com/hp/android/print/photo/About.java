/*
 * Shows the about screen with a button that opens the legal text in a dialog. The HTML is read
 * from assets once per process and held in static fields, while each instance builds its own
 * WebView dialog from it. A static flag records whether the dialog is open; onPause dismisses it
 * but keeps the flag, and onResume reopens it through ShowLegalDialogTask. A saved "tracked" flag
 * keeps UsageTracker from counting the same activity twice across recreation.
 */
package com.hp.android.print.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.android.print.ui.DialogFactory;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Displays the Legal Information.
 */
public class About extends Activity
    implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener
{
    private Button legalButton;
    /**
     * Null when no legal text could be loaded; onClick then shows a not-found message instead.
     */
    AlertDialog legalDialog = null;

    private boolean tracked = false;
    /**
     * Static so the asset is read only once per process; a failed read is not retried, because
     * legalText stays null.
     */
    private static boolean legalPending = true;
    private static boolean dialogShowing = false;

    private static String legalText = null;

    /**
     * Reads the asset in 2048-char chunks with the platform default charset. It returns null if
     * the file is empty or an IOException occurs.
     */
    private String loadLegalText()
    {
        String text = null;

        try
        {
            InputStreamReader reader = new InputStreamReader( getAssets().open( "legal_info.html" ) );
            StringBuilder builder = new StringBuilder( 2048 );
            char[] buffer = new char[2048];
            int size;

            // read returns -1 at end of stream, which ends the loop.
            while ( ( size = reader.read( buffer ) ) >= 0 )
            {
                builder.append( buffer, 0, size );
            }

            if ( builder.length() > 0 )
            {
                text = builder.toString();
            }

            reader.close();
        }
        catch ( IOException e )
        {
            Log.e( "About", "Error reading license file legal_info.html", e );
        }

        return text;
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        // Cancel and OK both clear the flag, so onResume does not reopen a dialog the user closed.
        dialogShowing = false;
        dialog.dismiss();
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialogShowing = false;
        dialog.dismiss();
    }

    @Override
    public void onClick( View v )
    {
        if ( v == legalButton )
        {
            if ( legalDialog == null )
            {
                DialogFactory.show( this, R.string.legal_info_not_found );
            }
            else
            {
                // Set before show so a pause while the dialog is open keeps it marked for
                // reopening.
                dialogShowing = true;
                legalDialog.show();
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.about );

        if ( legalPending )
        {
            legalText = loadLegalText();
            legalPending = false;
        }

        if ( legalText != null )
        {
            AlertDialog ret;

            if ( legalText == null )
            {
                ret = null;
            }
            else
            {
                WebView legalWebView = new WebView( this );
                // With a null base URL the HTML is shown as given, and relative links have no base
                // to resolve against.
                legalWebView.loadDataWithBaseURL( null, legalText, "text/html", "utf-8", null );

                AlertDialog.Builder builder = new AlertDialog.Builder( this )
                    .setOnCancelListener( this )
                    .setNeutralButton( android.R.string.ok, this )
                    .setIcon( android.R.drawable.ic_dialog_info )
                    .setTitle( R.string.legal_info )
                    .setView( legalWebView );
                ret = builder.create();
            }

            legalDialog = ret;
        }

        legalButton = (Button)findViewById( R.id.button_legal );
        legalButton.setOnClickListener( this );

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
    protected void onPause()
    {
        // Dismisses the dialog but leaves dialogShowing set, which is what onResume checks to show
        // it again.
        if ( dialogShowing )
        {
            legalDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if ( dialogShowing )
        {
            runOnUiThread( new ShowLegalDialogTask( this ) );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // Saved before super so the flag survives recreation and the activity is not tracked
        // again.
        outState.putBoolean( "tracked", tracked );
        super.onSaveInstanceState( outState );
    }

}
