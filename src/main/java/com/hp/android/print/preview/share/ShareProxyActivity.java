package com.hp.android.print.preview.share;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.hp.android.exception.ServiceException;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.PageChangeListener;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.preview.share.links.DropboxLinkHandler;
import com.hp.android.print.preview.share.links.GoogleDocsLinkHandler;
import com.hp.android.print.preview.share.links.GoogleDriveLinkHandler;
import com.hp.android.print.preview.share.links.OneDriveLinkHandler;
import com.hp.android.print.preview.share.links.PlainUrlHandler;
import com.hp.android.print.preview.share.links.ShareLinkHandler;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.webbrowser.WebBrowserActivity;
import com.hp.android.print.webbrowser.WebBrowserContainerFragment;
import com.hp.android.print.webbrowser.WebDownloader;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.CustomDimension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Receives share intents and redirects them.
 * <p/>
 * The activity will normalize the URIs in the intent, then re-launch the application with the same intent (with normalized uris).
 */
public class ShareProxyActivity extends Activity
{
    private static final String TAG = ShareProxyActivity.class.getName();
    /**
     * The list of tasks currently running.
     */
    private List<WeakReference<AsyncTask>> runningTasks = new ArrayList<>();
    /**
     * Permission helper for this activity.
     */
    private PermissionHelper permissionChecker;
    /**
     * The intent we should forward.
     */
    private Intent shareIntent;
    /**
     * The share handlers to use with this activity.
     */
    private List<ShareLinkHandler> shareHandlers;
    /**
     * The progress dialog that is shown while the intent is being prepared.
     */
    private ProgressDialog progressDialog;

    /**
     * Set once a link handler turned the shared URI into a download URL; it then stops onResume
     * from downloading the text extra as a plain URL again.
     */
    private boolean handlerFound = false;

    /**
     * This class provides a way to do intent normalization on a background thread.
     * As it is using an async task internally it will ensure that the results are delivered on the UI thread.
     */
    private static class IntentNormalizeTask extends AsyncTask<Void, Void, Intent>
    {
        private ContentResolver resolver;
        private Intent intent;
        private ResultCallback callback;
        private Exception error;

        /**
         * Result handler for the intent normalize task.
         **/
        interface ResultCallback
        {
            void onResult( Intent intent, Exception error );
        }

        /**
         * Creates a new normalize task using the specified callback when the task is done.
         *
         * @param resolver    the resolver to use
         * @param intent      the intent to normalize
         * @param callback    the callback to deliver the result to
         */
        IntentNormalizeTask( ContentResolver resolver, Intent intent, ResultCallback callback )
        {
            this.resolver = resolver;
            this.intent = intent;
            this.callback = callback;
        }

        @Override
        protected Intent doInBackground( Void... params )
        {
            return normalizeIntent( params );
        }

        /**
         * Normalize the intent.
         *
         * @param params not used
         * @return the normalized intent (null in case of problems)
         */
        protected Intent normalizeIntent( Void... params )
        {
            Intent intent = null;
            try
            {
                // Runs on the background thread; an IOException or ServiceException is kept in
                // error and null is returned, so the callback can choose the error dialog.
                intent = PrintUriUtils.normalizeIntent( this.intent, resolver );
            }
            catch ( IOException | ServiceException e )
            {
                this.error = e;
            }
            return intent;
        }

        @Override
        protected void onCancelled( Intent result )
        {
            discardResult( result );
        }

        @Override
        protected void onPostExecute( Intent result )
        {
            deliverResult( result );
        }

        /**
         * Deliver the result to the UI thread.
         *
         * @param intent the result intent
         */
        protected void deliverResult( Intent intent )
        {
            // Runs on the UI thread through onPostExecute; it is skipped when the task was
            // cancelled, and onCancelled runs then instead.
            callback.onResult( intent, error );
        }

        /**
         * Discard the temporary result intent and anything associated to it.
         *
         * @param intent the result intent to be discarded
         */
        protected void discardResult( Intent intent )
        {
            // Do nothing here for now
        }
    }

    private void loadIntentInBackground()
    {
        IntentNormalizeTask.ResultCallback callback = new IntentNormalizeTask.ResultCallback()
        {
            @Override
            public void onResult( Intent intent, Exception error )
            {
                shareIntent = intent;
                // Failure is either a null intent or one with no extras; when the error matches
                // neither exception type, no dialog is shown and only the progress dialog closes.
                if ( intent == null || intent.getExtras() == null )
                {
                    if ( error instanceof IOException )
                    {
                        FileUtils.showPreviewSdcardError( intent, ShareProxyActivity.this );
                    }
                    else if ( error instanceof ServiceException )
                    {
                        FileUtils.showPreviewSdCardSpaceNotAvailable( intent, ShareProxyActivity.this );
                    }
                }
                else
                {
                    // The normalized intent carries its document URIs in the DATA_ARRAY extra,
                    // which FilePreviewFragment reads back in loadPreview.
                    ArrayList<Uri> documentUris = intent.getExtras().getParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY" );
                    openDocuments( documentUris );
                }
                dismissProgress();
            }
        };

        // Every call creates a new single-thread executor, so this normalization never waits
        // behind another task in the shared AsyncTask queue.
        final AsyncTask task = new IntentNormalizeTask( getContentResolver(), shareIntent, callback ).executeOnExecutor( Executors.newSingleThreadExecutor() );
        // remember the task
        runningTasks.add( new WeakReference<AsyncTask>( task ) );

        progressDialog = DialogUtils.showProgressDialog( this, R.string.cPreparingEllipsis, getString( R.string.cPleaseWait ), null );
        progressDialog.setCanceledOnTouchOutside( true );
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialogInterface )
            {
                // Cancel without interrupting; the callback is then never delivered and the
                // activity closes instead.
                task.cancel( false );
                dialogInterface.dismiss();
                finish();
            }
        } );
        progressDialog.show();
    }

    private void dismissProgress()
    {
        if ( progressDialog != null && progressDialog.isShowing() )
        {
            progressDialog.dismiss();
        }
    }


    /**
     * Call the traffic cop to take the user to the correct activity.
     *
     * @param documentUris - list of document uris
     */
    private void openDocuments( final ArrayList<Uri> documentUris )
    {
        if ( documentUris == null || documentUris.size() == 0 )
        {
            Logger.info( TAG, "documentUris is null ! Verify details using UriUtils logs." );
            startService( AnalyticsIntents.pageIntent( AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID ) );
            // With no URIs, unavailable external storage is reported as an sdcard error and the
            // activity stays open; otherwise the invalid-file dialog finishes it on dismiss.
            if ( !ExternalStorageStateOverseer.isAvailable() )
            {
                FileUtils.showPreviewSdcardError( getIntent(), ShareProxyActivity.this );
                return;
            }
            else
            {
                DialogUtils.showErrorDialog( this, R.string.cErrorFileInvalid, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss( DialogInterface dialog )
                    {
                        finish();
                    }
                } );
            }
        }
        else
        {
            // The documents are forwarded as a copy of the normalized intent with its component
            // cleared, so the launch resolves again through intent filters instead of returning
            // here. More than one document is logged first.
            if ( documentUris.size() > 1 )
            {
                Logger.info( TAG, "Action:" + shareIntent.getAction() );
            }
            Intent intent = new Intent( shareIntent );
            intent.setComponent( null );
            ActivityLauncher.launch( this, intent );
            finish();

        }
    }

    /**
     * Shows the diagnostics and usage page if needed.
     */
    private void openDiagnostics()
    {
        Logger.info( TAG, "opening diagnostics" );
        // The diagnostics page opens only until data usage is accepted; onActivityResult finishes
        // the activity if it is still refused.
        if ( !EprintApplication.getDiagnosticsManager().isDataUsageAccepted() )
        {
            Intent intent = new Intent();
            intent.setClass( this, DiagnosticsAndUsageActivity.class );
            ActivityLauncher.launch( this, intent, 583 );
        }
    }

    @Override
    protected void attachBaseContext( Context newBase )
    {
        // Wraps the base context so the Calligraphy font handling applies to this activity's
        // views.
        super.attachBaseContext( CalligraphyContextWrapper.wrap( newBase ) );
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        switch( requestCode )
        {
            case 583:
                if ( !EprintApplication.getDiagnosticsManager().isDataUsageAccepted() )
                {
                    Logger.error( TAG, "Data usage is not accepted, finishing" );
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Set before forwarding so that ShareFilesPreviewActivity adds the pending action and the
        // preview fragments keep the default return-button text.
        EprintApplication.setEnabledFlag( true );
        PendingActionsManager.getCurrent().addAction( new PendingAction( PendingAction.ActionType.SELECT_PRINT_SOURCE, JobCategory.INTENT.name() ) );
        final String className = ( getCallingActivity() != null ) ? getCallingActivity().getClassName() : "None";
        Logger.info( TAG, "Calling app: " + className );
        logCallingApp( className );
        setContentView( R.layout.share_proxy );

        shareIntent = getIntent();
        permissionChecker = new PermissionHelper( this );
        shareHandlers = createShareHandlers();
        openDiagnostics();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dismissProgress();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Only the first permission and result are passed on; any other entries in the arrays are
        // ignored.
        if ( permissions.length >= 1 && grantResults.length >= 1 )
        {
            permissionChecker.onRequestPermissionsResult( requestCode, permissions[0], grantResults[0], new PageChangeListener()
            {

                @Override
                public void onPermissionResult( int requestCode, boolean granted )
                {
                    if ( !granted )
                    {
                        finish();
                    }
                }
            } );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume also runs while the diagnostics page is pending; no work is started until data
        // usage is accepted.
        if ( !EprintApplication.getDiagnosticsManager().isDataUsageAccepted() )
        {
            // Not accepted data usage, ignoring event
            return;
        }
        // Plain-text shares are handled apart from other types: a text holding a URL is
        // downloaded, any other text is written to a temporary file and previewed.
        if ( shareIntent != null && shareIntent.getType() != null && shareIntent.getType().equals( FileType.TXT.getMimeType() ) && shareIntent.getStringExtra( Intent.EXTRA_TEXT ) != null )
        {
            final String stringExtra = shareIntent.getStringExtra( Intent.EXTRA_TEXT );
            final Uri txtShare = Uri.parse( String.valueOf( stringExtra ) );
            // Once a link handler has found a URL, the text is not downloaded again as a plain URL
            // and goes down the temporary-file path.
            if ( PrintUriUtils.containsUrl( txtShare ) && !handlerFound )
            {
                String url = PrintUriUtils.extractUrl( txtShare ).toString();
                handleUri( Uri.parse( url ) );
            }
            else
            {
                try
                {
                    File myTmpFile = File.createTempFile( "sharedText", ".txt", getCacheDir() );
                    FileOutputStream fOut = new FileOutputStream( myTmpFile );
                    // Writes the text with the platform default charset; the file is cached as
                    // sharedText*.txt and is deleted only when the VM exits.
                    fOut.write( txtShare.toString().getBytes() );
                    fOut.close();
                    myTmpFile.deleteOnExit();
                    shareIntent.setData( Uri.fromFile( myTmpFile ) );
                    loadIntentInBackground();
                }
                catch ( IOException e )
                {
                    Logger.warning( TAG, e.getMessage(), e );
                }
            }
        }
        else if ( !PermissionHelper.checkPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) )
        {
            // 8 is the request code handed to the permission helper; a refused permission finishes
            // the activity through onRequestPermissionsResult.
            permissionChecker.requestPermission( Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage, 8 );

        }
        else
        {
            loadIntentInBackground();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // cancel all the remaining tasks
        while ( !runningTasks.isEmpty() )
        {
            AsyncTask task = runningTasks.remove( 0 ).get();
            if ( task != null )
            {
                task.cancel( true );
            }
        }
    }

    /**
     * Start the file download.
     *
     * @param url the url to download
     */
    private void downloadFile( String url )
    {
        final WebDownloader downloadHelper = new WebDownloader( this );
        AsyncTask task = downloadHelper.startDownload( this, url, null, new WebDownloader.DownloadCallback()
        {

            @Override
            public void onFileDownloaded( Uri fileUri )
            {
                Logger.info( TAG, "Successfully downloaded file" );
                if ( shareIntent != null )
                {
                    // Add the data to the share
                    shareIntent.setData( fileUri );
                }

                ArrayList<Uri> documentUris = null;
                try
                {
                    // Normalizes on the calling thread, unlike loadIntentInBackground; if it
                    // throws, shareIntent keeps the downloaded data but is not normalized.
                    shareIntent = PrintUriUtils.normalizeIntent( shareIntent, getContentResolver() );
                }
                catch ( IOException | ServiceException e )
                {
                    Logger.warning( TAG, "onFinish: error normalizing intent", e );
                }

                if ( shareIntent != null )
                {
                    documentUris = shareIntent.getParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY" );
                }


                // A missing or empty URI list after the download shows the download error, and the
                // activity finishes once it is dismissed.
                if ( documentUris == null || documentUris.size() == 0 )
                {
                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss( DialogInterface dialog )
                        {
                            finish();
                        }
                    };
                    DialogUtils.showErrorDialog( ShareProxyActivity.this, R.string.cWeHadProblemDownloading, listener );
                }
                else
                {
                    openDocuments( documentUris );
                }
            }

            @Override
            public void onCancelled()
            {
                finish();
            }

        } );
        runningTasks.add( new WeakReference<AsyncTask>( task ) );
    }

    /**
     * Used to log calling application in Analytics.
     *
     * @param callingApp Name of the application calling eprint.
     */
    private void logCallingApp( String callingApp )
    {
        startService( AnalyticsIntents.eventIntent( AnalyticsIntents.AnalyticsDimension.APP.getLabel(), AnalyticsIntents.AnalyticsLabel.INTENTS.getLabel(), callingApp ) );
        startService( AnalyticsIntents.dimensionsIntent( CustomDimension.SOURCE, AnalyticsIntents.AnalyticsValue.INTENT.getValue() ) );
    }

    /**
     * Create the share handlers.
     *
     * @return returns a list of all the share handlers we will process
     */
    private List<ShareLinkHandler> createShareHandlers()
    {
        List<ShareLinkHandler> list = new ArrayList<>();
        list.add( new DropboxLinkHandler() );
        list.add( new GoogleDriveLinkHandler() );
        list.add( new GoogleDocsLinkHandler() );
        list.add( new OneDriveLinkHandler() );
        list.add( new PlainUrlHandler() );
        return list;
    }

    /**
     * Handles the opening of the uri.
     *
     * @param uri the uri to open
     */
    private void handleUri( Uri uri )
    {
        String downloadUrl = null;

        // The first handler that matches wins, so the order in createShareHandlers sets the
        // priority, with PlainUrlHandler as the final fallback.
        for ( ShareLinkHandler handler : shareHandlers )
        {
            if ( handler.matches( uri ) )
            {
                downloadUrl = handler.toDownloadUrl( uri );
                break;
            }
        }

        if ( downloadUrl != null )
        {
            handlerFound = true;
            downloadFile( downloadUrl );
        }
        else
        {
            // if we cannot handle the URL, then open it in the web browser
            openUri( uri );
        }

        // track any handled uris
        startService( AnalyticsIntents.eventIntent( AnalyticsIntents.AnalyticsDimension.APP.getLabel(), AnalyticsIntents.AnalyticsLabel.INTENTS_URL.getLabel(), uri.getHost() ) );
    }

    /**
     * Open the uri in the web browser.
     *
     * @param uri the uri to open
     */
    private void openUri( Uri uri )
    {
        // Copies the share intent so its extras go along, then points it at the tablet main
        // activity with the browser fragment, or at the phone web browser.
        Intent i = new Intent( shareIntent );
        if ( DialogUtils.isTablet() )
        {
            i.putExtra( "StartFragment", WebBrowserContainerFragment.TAG );
            i.setComponent( new ComponentName( this, EprintTabletMainActivity.class ) );
        }
        else
        {
            i.setComponent( new ComponentName( this, WebBrowserActivity.class ) );
        }
        i.putExtra( "WEB_URI_KEY", uri );
        ActivityLauncher.launch( this, i );
        finish();
    }
}
