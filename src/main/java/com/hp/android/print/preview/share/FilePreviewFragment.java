/*
 * Previews the first file shared with the activity and shows its name, size and icon in the
 * header. loadPreview reads the URI list from the activity intent, picks a photo, PDF or rendered
 * preview through createPreviewFragment, and places it in the child container. showJobDetails
 * later swaps that preview for a PDF preview built from job details and hands over the previous
 * preview controller. currentPreview is the one reference that both getPreviewHost and
 * getCurrentFragment return.
 */
package com.hp.android.print.preview.share;

import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.preview.LayoutAdjustable;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.photo.PhotoPreviewFragment;
import com.hp.android.print.preview.render.JobDetailsListener;
import com.hp.android.print.preview.render.PreviewRenderFragment;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.eprint.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;

public class FilePreviewFragment extends SimplePreviewFragment implements JobDetailsListener
{
    public static final String TAG = FilePreviewFragment.class.getName();
    public static final String SIMPLE_TABLET_PREVIEW_EXTRA = "SIMPLE_TABLET_PREVIEW";

    private PrintPreviewFragment currentPreview = null;


    @Override
    protected LayoutAdjustable getPreviewHost()
    {
        return currentPreview;
    }

    /**
     * Shows the name, size and icon of the shared file.
     *
     * @param fileUri the shared file
     */
    private void showFileInfo( final Uri fileUri )
    {

        // Only the URI path is used, so the shown name is the last segment of that path.
        File file = new File( fileUri.getPath() );

        TextView contentView = (TextView) getActivity().findViewById( R.id.attachment_name );
        TextView fileSizeContentView = (TextView) getActivity().findViewById( R.id.file_size );

        Button btnReturn = (Button) getActivity().findViewById( R.id.btn_return );
        ImageView fileIcon = (ImageView) getActivity().findViewById( R.id.file_type );

        // The icon comes from a different FileUtils class than the imported one, hence the fully
        // qualified name.
        int iconResId = com.hp.android.print.file.FileUtils.getPrintingIconForName( fileUri.getPath() );
        fileIcon.setImageResource( iconResId );

        contentView.setText( file.getName() );
        // String.valueOf turns a null result into the text "null" instead of throwing.
        fileSizeContentView.setText( String.valueOf( FileUtils.getFileSizeText( fileUri ) ) );

        btnReturn.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                getActivity().finish();
            }
        } );
        if ( !EprintApplication.getEnabledFlag() )
        {
            btnReturn.setText( R.string.cBack );
        }
    }

    /**
     * Requires an existing currentPreview, because its controller is read after the swap. previous
     * keeps it, since currentPreview is overwritten first.
     */
    @Override
    public void showJobDetails( final JobDetails jobDetails )
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        PrintPreviewFragment previous = currentPreview;
        currentPreview = PdfPreviewFragment.newInstance( jobDetails );
        transaction.replace( R.id.fragment, currentPreview );
        // Runs after currentPreview is reassigned, so the width goes to the new PDF preview.
        resizePreview();
        transaction.commit();

        currentPreview.setPreviewController( previous.getPreviewController() );
    }

    @Override
    protected void loadPreview()
    {
        // getExtras must be non-null here. A missing or empty list leaves the container empty.
        ArrayList<Uri> uris = getActivity().getIntent().getExtras().getParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY" );

        if ( uris != null && uris.size() > 0 )
        {
            if ( getChildFragmentManager().findFragmentById( R.id.fragment ) == null )
            {
                // tell the activity to keep showing us
                getActivity().getIntent().putExtra( SIMPLE_TABLET_PREVIEW_KEY, true );

                // Only the first URI drives the header, while the whole list goes to
                // createPreviewFragment.
                Uri fileUri = uris.get( 0 );
                showFileInfo( fileUri );

                currentPreview = createPreviewFragment( uris, fileUri );

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                resizePreview();
                transaction.replace( R.id.fragment, currentPreview );

                transaction.commit();

                mainHost.onSettingsClicked();
            }
        }
    }

    @Override
    protected PrintPreviewFragment getCurrentFragment()
    {
        return currentPreview;
    }

    /**
     * Checks run in order: an image match on the path by either helper gives a photo preview of
     * the whole list. Otherwise a PDF type gives a PDF preview of the first list entry. Anything
     * else is rendered from the first entry. Only the photo preview sees more than one URI.
     */
    public static PrintPreviewFragment createPreviewFragment( final ArrayList<Uri> fileUris, final Uri fileUri )
    {
        FileType fileType = FileType.fromUri( fileUri );
        if ( FileUtils.isImage( fileUri.getPath() ) || AndroidUtils.isImageUrl( fileUri.getPath() ) )
        {
            return PhotoPreviewFragment.newInstance( fileUris );
        }
        else if ( fileType == FileType.PDF )
        {
            return PdfPreviewFragment.createFromUri( fileUris.get( 0 ) );
        }
        else
        {
            return PreviewRenderFragment.newInstance( fileUris.get( 0 ) );
        }
    }
}
