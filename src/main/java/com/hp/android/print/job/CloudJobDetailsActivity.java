/*
 * Shows details of a cloud print job kept in the jobExtras bundle and, while the job is active,
 * polls a print service for its status. Polling starts from onCreate when the stored state is
 * active, and also from onDetailsUpdated. A handler tick every 15 s asks CloudPrintService for the
 * status; after the first tick, a request goes out only once a JOB_NOT_COMPLETED broadcast has set
 * shouldRefresh again. A JOB_COMPLETED broadcast for the same job id stops the ticks, copies the
 * new status and files into jobExtras and rebinds the views. onDestroy removes pending ticks and
 * unregisters both receivers.
 */
package com.hp.android.print.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.cloud.data.job.JobState;
import com.hp.eprint.cloud.data.job.PrintJob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CloudJobDetailsActivity extends LocalCloudJobDetailsActivity implements CancelJobController.JobUpdateListener
{
   /**
    * 15000 ms, so the handler ticks every 15 seconds.
    */
   private static final int REFRESH_INTERVAL_MS = 15000;

   /**
    * Starts true so the first tick sends a request. Each tick clears it, and
    * JobNotCompletedReceiver sets it again.
    */
   private boolean       shouldRefresh     = true;

   private StatusPollHandler pollHandler;
   private int               jobId;
   private String            statusUrl;

   private JobCompletedReceiver completedReceiver = new JobCompletedReceiver();
   private JobNotCompletedReceiver  notCompletedReceiver  = new JobNotCompletedReceiver();

   @Override
   protected String getCategory()
   {
      return "com.hpeprint.intent.category.CLOUD";
   }

   @Override
   public void onJobUpdated( Bundle extras )
   {
      // The whole bundle is replaced before rebinding, so the details shown come only from the new
      // extras.
      jobExtras = extras;
      bindViews();
   }

   private void bindViews()
   {
      // The container is cleared first so that populateDetails does not add a second set of rows
      // after the old ones.
      detailsContainer.removeAllViews();
      populateDetails();
   }

   private boolean isJobActive()
   {
      final String state = jobExtras.getString( "com.hpeprint.intent.extra.JOB_STATUS" );
      // The stored status must be the exact name of a JobState constant; valueOf throws on any
      // other text or on null.
      final JobState jobState = JobState.valueOf( state );
      return JobState.isActive( jobState );
   }

   @Override
   protected void bindMessage( final View v, final String state )
   {
      final  boolean isImage = jobExtras.getBoolean( "com.hpeprint.intent.extra.JOB_IS_IMAGE" );
      final  ArrayList< Bundle > files = jobExtras.getParcelableArrayList( "com.hpeprint.intent.extra.JOB_FILES" );

      TextView message = ( TextView ) v.findViewById( R.id.job_details_cloud_local_lbl_general_message );
      // For COMPLETED_WITH_ERROR, the main label shows the success text and the additional label
      // is made visible with the failed text. Every other state shows a single status text.
      if ( !JobState.valueOf( state ).equals( JobState.COMPLETED_WITH_ERROR ) )
      {
         message.setText( JobState.getStatusText( state, files, isImage ) );
      }
      else
      {
         message.setText( JobState.getSuccessText( files, isImage) );
         TextView additionalMessage = ( TextView ) v.findViewById( R.id.job_details_cloud_local_lbl_additional_message );
         additionalMessage.setVisibility( View.VISIBLE );
         additionalMessage.setText( JobState.getFailedText( files, isImage ) );
      }
   }

   @Override
   protected void bindStatus( final String stateString )
   {
      final JobState state = JobState.valueOf( stateString );
      // Active jobs show the cancel button and finished ones the remove button; this method only
      // makes a button visible, it hides neither.
      if ( JobState.isActive( state )  )
      {
         cancelJobButton.setVisibility( View.VISIBLE );
      }
      else
      {
         removeButton.setVisibility( View.VISIBLE );
      }
   }

   @Override
   protected void onDetailsUpdated()
   {
      startStatusPolling();
   }

   /**
    * The job id and status URL are copied into fields that the handler reads on every tick. Both
    * receivers are then registered, and message 0 is sent with no delay, so the first status
    * request goes out at once.
    */
   private void startStatusPolling()
   {
      jobId = jobExtras.getInt( "com.hpeprint.intent.extra.JOB_ID" );
      statusUrl = jobExtras.getString( PrintJob.EXTRA_STATUS_URL );

      registerReceiver( completedReceiver, new IntentFilter( "com.hpeprint.intent.action.JOB_COMPLETED" ) );
      registerReceiver( notCompletedReceiver, new IntentFilter( "com.hpeprint.intent.action.JOB_NOT_COMPLETED" ) );

      pollHandler = new StatusPollHandler( this );
      pollHandler.sendEmptyMessage( 0 );
   }

   @Override
   protected void onDetailsShown()
   {
      startService( AnalyticsIntents.pageIntent( AnalyticsIntents.PageUrl.URL_JOB_QUEUE_EPRINT_CANCEL ) );
   }

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      if (isJobActive()) {
         startStatusPolling();
      }
   }

   @Override
   protected void registerReceivers()
   {
      Intent payloadIntent = null;
      // Each bind sends the analytics page for the current state. The three failure states share
      // the error page, OPENED maps to processing, and other states send nothing.
      final String state = jobExtras.getString( "com.hpeprint.intent.extra.JOB_STATUS" );
      final JobState jobState = JobState.valueOf( state );

      switch ( jobState )
      {
         case ABORTED:
         case CANCELLED:
         case TIMED_OUT:
            payloadIntent = AnalyticsIntents.pageIntent( AnalyticsIntents.PageUrl.URL_JOB_QUEUE_EPRINT_ERROR );
            break;
         case OPENED:
            payloadIntent = AnalyticsIntents.pageIntent( AnalyticsIntents.PageUrl.URL_JOB_QUEUE_EPRINT_PROCESSING );
            break;
         default:
            break;
      }

      if ( payloadIntent != null )
      {
         startService( payloadIntent );
      }

   }
   @Override
   public void onDestroy()
   {
      // Null when polling never started, for example when the job was not active and details were
      // never updated.
      if ( pollHandler != null )
      {
         // Message 0 is the only message this handler uses, so removing it ends the polling loop.
         pollHandler.removeMessages( 0 );
      }

      unregister(completedReceiver);
      unregister(notCompletedReceiver);

      super.onDestroy();
   }

   /**
    * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
    * Catching it lets onDestroy run even when polling never started.
    */
   private void unregister(BroadcastReceiver receiver)
   {
      try
      {
         unregisterReceiver( receiver );
      }
      catch ( IllegalArgumentException e )
      {
         // receiver was not registered
      }
   }


   /**
    * Static, holding the activity only weakly, so queued delayed messages do not keep a destroyed
    * activity in memory. Once the reference is cleared, a tick does nothing and schedules no next
    * one, which ends the loop.
    */
   private static final class StatusPollHandler extends Handler
   {
      private WeakReference< CloudJobDetailsActivity > activityRef;

      public StatusPollHandler( CloudJobDetailsActivity activity )
      {
         this.activityRef = new WeakReference<CloudJobDetailsActivity>( activity );
      }

      @Override
      public void handleMessage( Message msg )
      {
         CloudJobDetailsActivity activity = activityRef.get();
         if ( activity != null )
         {
            // a new status request is only sent once the previous one has been answered
            if ( activity.shouldRefresh )
            {
               Intent service = new Intent( activity, CloudPrintService.class );
               service.setAction( CloudPrintService.GET_JOB_STATUS_ACTION );
               service.putExtra( "com.hpeprint.intent.extra.JOB_ID", activity.jobId );
               service.putExtra( PrintJob.EXTRA_STATUS_URL, activity.statusUrl );
               activity.startService( service );
            }

            // The next tick is scheduled whenever the activity exists, even when no request was
            // sent, so polling continues until message 0 is removed. Clearing the flag afterwards
            // makes the next request wait for JOB_NOT_COMPLETED.
            activity.pollHandler.sendEmptyMessageDelayed( 0, REFRESH_INTERVAL_MS );
            activity.shouldRefresh = false;
         }
      }
   }

   private final class JobCompletedReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         // A missing extra reads as 0, which matches only when this activity's jobId is also 0.
         final int jobId = intent.getIntExtra( "com.hpeprint.intent.extra.JOB_ID", 0 );

         if ( jobId == CloudJobDetailsActivity.this.jobId )
         {
            try
            {
               dismissDialog( 6 );
            }
            catch ( IllegalArgumentException e )
            {
               // dialog was not shown
            }

            // Stops further ticks, though the receivers stay registered until onDestroy.
            pollHandler.removeMessages( 0 );

            jobExtras.putString( "com.hpeprint.intent.extra.JOB_STATUS",
               intent.getStringExtra( "com.hpeprint.intent.extra.JOB_STATUS" ) );

            ArrayList< ? extends Parcelable > files = intent
                  .getParcelableArrayListExtra( "com.hpeprint.intent.extra.JOB_FILES" );

            // When the broadcast carries no file list, the files already in jobExtras are kept.
            if ( files != null )
            {
               jobExtras.putParcelableArrayList( "com.hpeprint.intent.extra.JOB_FILES", files );
            }

            bindViews();
         }
      }
   }

   private final class JobNotCompletedReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         // Only re-arms the flag; the request itself goes out on the handler's next scheduled
         // tick, up to 15 seconds later.
         shouldRefresh = true;
      }
   }
}
