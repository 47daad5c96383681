/*
 * Home screen with five buttons that share one click handler, each opening a different screen. The
 * photo, documents, jobs and settings screens start for a result with request code 0. Job history
 * needs a network connection and stored authorization; without them it shows the no-connection
 * dialog or starts sign-in. At creation it may also launch the what's-new screen, and when the
 * starting intent's Uri has a "verifier" query parameter, it stores that value in AuthCredentials.
 */
package com.hp.android.print;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.eprint.auth.SignInLauncher;
import com.hp.android.eprint.registration.PrintJobHistory;
import com.hp.android.print.photo.ApplicationPreference;
import com.hp.android.print.photo.SelectPicture;
import com.hp.android.print.photo.WhatsNewActivity;
import com.hp.android.print.service.PrintJobController;
import com.hp.ij.ereader.bookshelf.DocumentPickerActivity;

public class HomeActivity extends GeneralActivity implements View.OnClickListener
{
   private static final String logTag = HomeActivity.class.getSimpleName();

   @Override
   public void onClick(View view)
   {
      Intent intent;

      String message = "Button clicked: " + view;
      // Dispatch is by view id, so a view that uses this listener but has any other id only logs
      // an error.
      switch (view.getId())
      {
         case R.id.photo_button:
            intent = new Intent(this, SelectPicture.class);
            startActivityForResult(intent, 0);
            break;
         
         case R.id.documents_button:
            intent = new Intent(this, DocumentPickerActivity.class);
            startActivityForResult(intent, 0);
            break;
         
         case R.id.jobs_button:
            intent = new Intent(this, PrintJobController.class);
            startActivityForResult(intent, 0);
            break;
         
         case R.id.jobs_history_button:
            // With no connection, the dialog defined in GeneralActivity is shown; when connected
            // but not authorized, sign-in starts instead of the history screen.
            if (ConnectivityChecker.isConnected(this) == true)
            {
               if (AuthCredentials.isAuthorized(this) == true)
               {
                  intent = new Intent(this, PrintJobHistory.class);
                  startActivity(intent);
               }
               
               else
                  SignInLauncher.launchSignIn(this);
            }
            
            else
               showDialog(R.integer.DIALOG_NO_CONNECTION_ERROR);
            
            break;
         
         case R.id.settings_button:
            intent = new Intent(this, ApplicationPreference.class);
            startActivityForResult(intent, 0);
            break;
         
         default:
            Log.e(logTag, "Click fired by unexpected view: " + view.getId());
            break;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      Button button;
      Uri url;
      String verifier;

      // super.onCreate runs first, so the usage tracking in GeneralActivity happens before the
      // layout is set.
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.home_activity);

      button = (Button) this.findViewById(R.id.photo_button);
      button.setOnClickListener(this);
      button = (Button) this.findViewById(R.id.documents_button);
      button.setOnClickListener(this);
      button = (Button) this.findViewById(R.id.jobs_button);
      button.setOnClickListener(this);
      button = (Button) this.findViewById(R.id.jobs_history_button);
      button.setOnClickListener(this);
      button = (Button) this.findViewById(R.id.settings_button);
      button.setOnClickListener(this);
      WhatsNewActivity.startForResultIfNeeded(this, "ORIGIN_IPRINT_HOME", 0);

      // Null when the starting intent carries no data, and the verifier is only looked for when a
      // Uri is present.
      url = this.getIntent().getData();

      this.setTitle(R.string.app_name);
      if (url != null)
      {
         verifier = url.getQueryParameter("verifier");
         if (verifier != null)
            AuthCredentials.storeVerifier(this, verifier);
      }
   }
}
