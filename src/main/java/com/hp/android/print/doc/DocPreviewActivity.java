/*
 * Converts a shared document to PDF and previews the result before printing. onCreate finds the
 * input URI and its mime type, picks a PDF output URI and sets up jobTracker; on a fresh start it
 * shows RemoteProcessingNotice if the device is connected, or a no-connection dialog if it is not.
 * The accept and confirm callbacks lead to startRender, possibly after a credentials request or a
 * file-size warning, and the decline and dismiss callbacks finish the activity. The RenderTask
 * then reports back through onRenderComplete, onRenderFailed or onRenderCancelled. The URIs, the
 * mime type and both flags are saved and restored, so a recreated activity can show a finished
 * preview again without rendering.
 */
package com.hp.android.print.doc;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.eprint.registration.ConfirmationListener;
import com.hp.android.eprint.registration.FileSizeWarning;
import com.hp.android.eprint.registration.RemoteProcessingNotice;
import com.hp.android.eprint.registration.WarningListener;
import com.hp.android.print.ConnectivityChecker;
import com.hp.android.print.DebugLog;
import com.hp.android.print.FileDeletionHakim;
import com.hp.android.print.FileExtractionException;
import com.hp.android.print.MimeType;
import com.hp.android.print.MimeTypeResolver;
import com.hp.android.print.R;
import com.hp.android.print.UriHelper;
import com.hp.android.print.ui.AbstractDocPreviewActivity;
import com.hp.android.print.ui.PreviewError;
import com.hp.eprint.job.PrintJob;
import com.hp.eprint.job.RenderListener;
import com.hp.eprint.job.RenderTask;

import java.io.File;

/*
 * Preview activity for a document that is converted to PDF before printing.
 */
public class DocPreviewActivity
    extends AbstractDocPreviewActivity
    implements ConfirmationListener, WarningListener, RenderListener
{

    private static final String logTag = DocPreviewActivity.class.getSimpleName();
    private static final boolean loggable = DebugLog.isLoggable( logTag, Log.DEBUG );

    private Uri inputUri;
    private Uri outputUri;
    private MimeType mimeType;
    private boolean waitingForAccount;
    private boolean renderComplete;

    private RenderTask renderTask;
    private long renderStartMillis;

    /**
     * Reports the milliseconds since the last startRender with the given outcome; the difference
     * is cast to int, so it wraps after about 24.8 days.
     */
    private void logRenderTime( String outcome )
    {
        trackEvent( logTag, "renderTimeElapsed", outcome, (int)( System.currentTimeMillis() - renderStartMillis ) );
    }

    /**
     * Each call builds a new task and keeps it in renderTask so onDestroy can cancel it; the start
     * time is taken just before execute, so the logged time covers the whole run.
     */
    private void startRender()
    {
        renderTask = new RenderTask( this, jobTracker, inputUri, outputUri );
        renderStartMillis = System.currentTimeMillis();
        renderTask.execute();
    }

    @Override
    protected final boolean handlePrintJob( PrintJob job )
    {
        // A render starts only if the base class accepts the job and jobTracker does not already
        // match it; the result is always the base class's answer.
        if ( super.handlePrintJob( job ) )
        {
            if ( !jobTracker.matches( job ) )
            {
                startRender();
            }

            return true;
        }

        return false;
    }

    @Override
    protected final boolean onPrintClicked()
    {
        // Counted before the base check, so the click is tracked even if printing is refused.
        trackEvent( "buttonPress", "print", mimeType.getLabel(), 1 );
        if ( super.onPrintClicked() )
        {
            // Deletion of the PDF is scheduled only once the base class has accepted the print.
            FileDeletionHakim.scheduleDeletion( this, outputUri );
            return true;
        }

        return false;
    }

    @Override
    public final void onDeclined()
    {
        finish();
    }

    @Override
    public final void onAccepted()
    {
        // Three cases in order: no credentials leads to a sign-in request, a mobile network leads
        // to a size warning, and anything else renders at once.
        if ( !AuthCredentials.hasCredentials( this ) )
        {
            // Lets onResume finish this activity when the user comes back from the credentials
            // request.
            waitingForAccount = true;
            AuthCredentials.requestCredentials( this );
        }
        else if ( ConnectivityChecker.isOnMobileNetwork( this ) )
        {
            // File.length returns 0 for a missing file, so an unreadable path reads as "0 bytes".
            long fileSize = new File( inputUri.getPath() ).length();
            String fileSizeUnit = "bytes";

            // Integer division truncates: 3,500,000 bytes gives "3 MB", 1,536 gives "1 kB", and
            // 500 stays "500 bytes".
            if ( fileSize >= ( 1024 * 1024 ) )
            {
                fileSize = fileSize / ( 1024 * 1024 );
                fileSizeUnit = "MB";
            }
            else if ( fileSize >= 1024 )
            {
                fileSize = fileSize / 1024;
                fileSizeUnit = "kB";
            }

            FileSizeWarning.show( this, fileSize + " " + fileSizeUnit );
        }
        else
            startRender();
    }

    @Override
    public final void onConfirmed()
    {
        startRender();
    }

    @Override
    public final void onDismissed()
    {
        finish();
    }

    @Override
    protected final boolean onCancelClicked()
    {
        // Unlike print, cancel is tracked only after the base class accepts it.
        if ( super.onCancelClicked() )
        {
            trackEvent( "buttonPress", "cancel", mimeType.getLabel(), 1 );
            return true;
        }

        return false;
    }

    @Override
    public final void onRenderComplete()
    {
        logRenderTime( "success" );
        // The flag is saved in onSaveInstanceState, so a recreated activity shows the preview
        // instead of asking again.
        renderComplete = true;
        showPreview( outputUri );
        FileDeletionHakim.markForDeletion( this, outputUri );
        FileDeletionHakim.scheduleDeletion( this, outputUri );
    }

    @Override
    public final void onRenderCancelled()
    {
        logRenderTime( "cancel" );
        finish();
    }

    @Override
    protected final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        try
        {
            // A null bundle means a fresh start; otherwise all state comes from the bundle and
            // nothing is resolved from the intent.
            if ( savedInstanceState == null )
            {
                inputUri = UriHelper.getUri( getIntent() );

                if ( !UriHelper.isReadable( inputUri ) )
                {
                    // Fall back to extracting the content from the intent itself.
                    inputUri = UriHelper.extractUri( this, getIntent() );
                }

                String path = UriHelper.getPath( inputUri );

                String mimeTypeString;

                // Short-circuit: the path is resolved only for supported URIs, and a null result
                // sends the activity to the error branch below with mimeType null.
                if ( isSupported( inputUri ) && ( mimeTypeString = MimeTypeResolver.resolve( path ) ) != null )
                {
                    // The output is always PDF, whatever the input type.
                    outputUri = UriHelper.createOutputUri( this, MimeType.PDF );
                    mimeType = MimeType.fromString( mimeTypeString );
                    waitingForAccount = false;
                    setOutputUri( outputUri );

                    jobTracker.setSourcePath( path );
                    jobTracker.setDocumentType( mimeType.getCategory().name() );
                    jobTracker.setMimeType( mimeType.getMimeString() );
                }
                else
                {
                    mimeType = null;
                }

                renderComplete = false;
            }
            else
            {
                inputUri = savedInstanceState.getParcelable( "inputUri" );
                outputUri = savedInstanceState.getParcelable( "outputUri" );
                String mimeTypeName = savedInstanceState.getString( "mimeType" );
                mimeType = ( mimeTypeName != null ) ? MimeType.fromName( mimeTypeName ) : null;
                waitingForAccount = savedInstanceState.getBoolean( "waitingForAccount", false );
                renderComplete = savedInstanceState.getBoolean( "mRenderComplete", false );

                // outputMimeType is not saved, so it is derived again from the output path,
                // falling back to OCTET_STREAM if mimeType or the resolution is null.
                String ext = ( mimeType != null ) ? MimeTypeResolver.resolve( UriHelper.getPath( outputUri ) ) : null;
                outputMimeType = ( ext != null ) ? MimeType.fromString( ext ) : MimeType.OCTET_STREAM;
            }
        }
        catch ( FileExtractionException t )
        {
            Log.e( logTag, "Error extracting file from uri", t );
        }

        if ( mimeType == null )
        {
            Log.e( logTag, "Could not find a mime type for the URI: " + inputUri );

            showError( PreviewError.INVALID_FILE_FORMAT );
            trackError( logTag, "cantExtractFileFromUri" );
        }
        else
        {
            applyMimeType( mimeType );
            viewIntent.setDataAndType( outputUri, mimeType.getMimeString() );

            // Restored after a successful render: preview at once, without a notice or a second
            // render.
            if ( renderComplete )
            {
                showPreview( outputUri );
            }
            else
            {
                // Rendering never starts here; it waits for the user's response to the notice.
                if ( ConnectivityChecker.isConnected( this ) )
                {
                    RemoteProcessingNotice.show( this );
                }
                else
                {
                    showDialog( R.integer.DIALOG_NO_CONNECTION_ERROR );
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops a render still in progress so it does not outlive the activity.
        if ( renderTask != null )
            renderTask.cancel( true );

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // After a credentials request the activity closes on return, and the user must start
        // again. A restored true value also closes it on its first resume.
        if ( waitingForAccount )
        {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putParcelable( "inputUri", inputUri );
        outState.putParcelable( "outputUri", outputUri );
        // mimeType is null after the error path in onCreate, so no name is stored then.
        outState.putString( "mimeType", ( mimeType != null ) ? mimeType.name() : null );
        outState.putBoolean( "waitingForAccount", waitingForAccount );
        outState.putBoolean( "mRenderComplete", renderComplete );
    }

    @Override
    public final void onRenderFailed()
    {
        // runOnUiThread posts the notifier if this is called off the main thread and runs it
        // directly otherwise.
        logRenderTime( "failure" );
        runOnUiThread( new RenderFailureNotifier( this ) );
    }

}
