package com.hp.android.print.preview.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.job.JobCategory;
import com.hp.eprint.views.PreviewBaseActivity;

/**
 * Activity used to display the preview for files that are shared with the application.
 */
public class ShareFilesPreviewActivity extends EprintTabletMainActivity
{
    /**
     * Tag used to keep the class name cached.
     */
    public static final String CLASS_NAME = ShareFilesPreviewActivity.class.getName();

    /**
     * Back stack name.
     */
    public static final String BACK_STACK_SHARE = "share";
    /**
     * Intent extras captured in onCreate; they decide whether an email preview or a file preview
     * is shown, and stay null when the launching intent carried no extras.
     */
    private Bundle extras;

    /**
     * Leaving this empty keeps the fragment manager state out of the saved bundle, so after a
     * restore onCreate builds the preview again from the intent.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // state is intentionally not saved
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        switch( requestCode )
        {
            // 583 is the request code ShareProxyActivity uses when it launches the diagnostics and
            // usage page; the preview is shown again once that page returns.
            case 583:
                showPreviewFragment();
                break;
        }
    }

    public void showPreviewFragment()
    {
        // The email preview is also added under the FilePreviewFragment tag, so this lookup finds
        // either kind; the cast is to SimplePreviewFragment so that both kinds are accepted.
        SimplePreviewFragment fragment = (SimplePreviewFragment) getSupportFragmentManager().findFragmentByTag( com.hp.android.print.preview.share.FilePreviewFragment.TAG );
        if ( fragment == null )
        {
            // The email preview is chosen only when the selected email extra is present; otherwise
            // every share gets the file preview.
            if ( extras != null && extras.containsKey( "com.hpeprint.intent.extra.EMAIL_SELECTED" ) )
            {
                EmailProvider emailProvider = (EmailProvider) extras.getSerializable( "com.hpeprint.intent.extra.EMAIL_HOST_SELECTED" );
                fragment = EmailPreviewFragment.newInstance( extras.getString( "com.hpeprint.intent.extra.EMAIL_SELECTED" ), extras.getString( "com.hpeprint.intent.extra.EMAIL_SELECTED_SUBJECT" ), emailProvider );
            }
            else
            {
                // Create a new Fragment to be placed in the activity layout
                fragment = new FilePreviewFragment();
            }
        }
        else if ( fragment.isAdded() )
        {
            // A fragment that is already attached is left as it is, so repeated calls never stack
            // a second copy on the back stack.
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack( BACK_STACK_SHARE );
        transaction.replace( R.id.main_content, fragment, com.hp.android.print.preview.share.FilePreviewFragment.TAG );
        transaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        PreviewBaseActivity previewFragment = (PreviewBaseActivity) getSupportFragmentManager().findFragmentById( R.id.main_content );
        // Finishes only when the current fragment declines the back press; when no fragment is in
        // main_content the press is ignored.
        if ( previewFragment != null && !previewFragment.handleBackPressed() )
        {
            finish();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        extras = getIntent().getExtras();
        if ( EprintApplication.getEnabledFlag() )
        {
            // Records the intent source as a pending action only when the enabled flag is set,
            // which ShareProxyActivity sets before forwarding.
            PendingActionsManager.getCurrent().addAction( new PendingAction( PendingAction.ActionType.SELECT_PRINT_SOURCE, JobCategory.INTENT.name() ) );
        }
        showPreviewFragment();
    }
}
