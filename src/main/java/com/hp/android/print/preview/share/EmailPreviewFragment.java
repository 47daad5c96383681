/*
 * Shows an email's subject and provider icon beside a nested preview. It first places an email
 * details view in the child container, then swaps in a page preview when the attachment pages
 * arrive. loadPreview builds the details view from the arguments packed by newInstance.
 * onPagesReady replaces it only while this fragment is resumed; otherwise it keeps the URIs in
 * pendingUris, and onResume posts them back to onPagesReady. previewHost holds whichever child was
 * last placed, and resizePreview reads it, so each path assigns it before resizing.
 */
package com.hp.android.print.preview.share;

import android.arch.lifecycle.Lifecycle;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.email.EmailDetailsFragment;
import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.email.callbacks.AttachmentListener;
import com.hp.android.print.preview.LayoutAdjustable;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.utils.FileType;

import java.util.ArrayList;

public class EmailPreviewFragment extends SimplePreviewFragment implements AttachmentListener
{
    public static final String TAG = EmailPreviewFragment.class.getName();

    private LayoutAdjustable previewHost;

    /**
     * Holds the pending uris so we can fire onPagesReady in case we were not around to receive it in time.
     */
    private ArrayList<Uri> pendingUris;

    /**
     * The three values go under fixed keys that loadPreview reads back from getArguments.
     */
    public static EmailPreviewFragment newInstance( final String email, final String subject, final EmailProvider provider )
    {
        Bundle args = new Bundle();
        args.putString( "com.hpeprint.intent.extra.EMAIL_SELECTED", email );
        args.putString( "com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT", subject );
        args.putSerializable( "com.hpeprint.intent.extra.EMAIL_HOST_SELECTED", provider );

        EmailPreviewFragment fragment = new EmailPreviewFragment();
        fragment.setArguments( args );
        return fragment;
    }


    /**
     * Fills header views that belong to the activity layout, not to this fragment's own view, so
     * the activity must contain these ids. The provider must be non-null because its body icon is
     * read. The size text is set empty, and the return button finishes the whole activity.
     */
    private void showEmailInfo( final String subject, final EmailProvider provider )
    {


        TextView contentView =
                (TextView) getActivity().findViewById( R.id.attachment_name );
        TextView fileSizeContentView =
                (TextView) getActivity().findViewById( R.id.file_size );

        Button btnReturn = (Button) getActivity().findViewById( R.id.btn_return );
        ImageView fileIcon = (ImageView) getActivity().findViewById( R.id.file_type );


        int iconResId = provider.getBodyIconRes();
        fileIcon.setImageResource( iconResId );

        contentView.setText( subject );
        fileSizeContentView.setText( "" );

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


    @Override
    protected LayoutAdjustable getPreviewHost()
    {
        return previewHost;
    }


    /**
     * Single attachments are ignored; the preview is rebuilt only when the whole page list reaches
     * onPagesReady.
     */
    @Override
    public void onAttachmentReady( Uri uri, FileType type )
    {
    }

    @Override
    public void onPagesReady( ArrayList<Uri> attachments )
    {
        // Child transactions and executePendingTransactions run only in the resumed state.
        // Otherwise a non-null list is stashed for onResume, and a null list is dropped.
        if ( getLifecycle().getCurrentState().isAtLeast( Lifecycle.State.RESUMED ) )
        {
            final String tag = "EmailPrintable";

            // Pops any earlier page preview pushed under the same tag, inclusive, so repeated
            // deliveries replace it instead of stacking on the back stack.
            getChildFragmentManager().popBackStackImmediate( tag, FragmentManager.POP_BACK_STACK_INCLUSIVE );
            // Writes the pages to the activity intent under the same extra key that
            // FilePreviewFragment.loadPreview and ShareProxyActivity read.
            activity.getIntent().putParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY", attachments );

            // Fully qualified because a different class with the same simple name lives in the
            // email package.
            com.hp.android.print.email.EmailPreviewFragment newPreview =
                    com.hp.android.print.email.EmailPreviewFragment.newInstance2( attachments );
            previewHost = newPreview;

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.addToBackStack( tag );
            transaction.setCustomAnimations( R.anim.slide_left, R.anim.slide_right );
            transaction.replace( R.id.fragment, newPreview, tag );

            transaction.commit();


            // Runs the replace at once, so the new child is attached before resizePreview applies
            // its layout and refresh redraws it.
            getChildFragmentManager().executePendingTransactions();

            mainHost.onSettingsClicked();
            resizePreview();
            newPreview.refresh();
        }
        else if ( attachments != null )
        {
            // A copy is kept, so later changes to the caller's list do not alter what onResume
            // delivers.
            pendingUris = new ArrayList<>( attachments );
        }
    }

    @Override
    public void setSwipeEnabled( boolean attachmentsLoading )
    {
    }


    @Override
    protected void loadPreview()
    {
        // Builds the details view only when the container is empty, so a child already in place,
        // such as a page preview, is kept.
        if ( getChildFragmentManager().findFragmentById( R.id.fragment ) == null )
        {
            // Marks the simple preview as showing; SimplePreviewFragment.onDestroyView sets the
            // flag back to false.
            getActivity().getIntent().putExtra( SimplePreviewFragment.SIMPLE_TABLET_PREVIEW_KEY, true );

            final String email = getArguments().getString( "com.hpeprint.intent.extra.EMAIL_SELECTED" );
            final EmailProvider provider = (EmailProvider) getArguments().getSerializable( "com.hpeprint.intent.extra.EMAIL_HOST_SELECTED" );
            final String subject = getArguments().getString( "com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT" );

            showEmailInfo( subject, provider );

            EmailDetailsFragment newPreview = EmailDetailsFragment.newInstance( email, provider, true );
            // Assigned before resizePreview, which applies the width to whatever previewHost
            // holds.
            previewHost = newPreview;

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            resizePreview();
            transaction.replace( R.id.fragment, newPreview );

            transaction.commit();
            mainHost.onSettingsClicked();
        }

    }

    /**
     * Returns null while the email details view is showing, because only a PrintPreviewFragment
     * child counts as the current preview.
     */
    @Override
    protected PrintPreviewFragment getCurrentFragment()
    {
        if ( previewHost instanceof PrintPreviewFragment )
        {
            return (PrintPreviewFragment) previewHost;
        }
        return null;
    }

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private final Handler handler = new Handler();

    @Override
    public void onResume()
    {
        super.onResume();

        // pendingUris is cleared before posting, so a second onResume cannot deliver the same list
        // twice. The delay lets onPagesReady see the resumed state.
        if ( pendingUris != null && !pendingUris.isEmpty() )
        {
            final ArrayList<Uri> pending = pendingUris;
            pendingUris = null;

            // deliver the pending attachments after onResume has returned
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    onPagesReady( pending );
                }
            } );
        }
    }
}
