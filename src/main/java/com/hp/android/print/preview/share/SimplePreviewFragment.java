/*
 * Base for the share preview screens. It inflates one container, asks the subclass to fill it in
 * onActivityCreated, and sizes the subclass's preview to the width left beside the side panels.
 * Subclasses supply getPreviewHost and loadPreview. mainHost is set in onAttach only when the
 * activity implements PrintPreviewListener, and onActivityCreated calls it after loadPreview.
 * onDestroyView sets the SIMPLE_TABLET_PREVIEW_KEY extra, which subclasses set to true, back to
 * false.
 */
package com.hp.android.print.preview.share;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.preview.LayoutAdjustable;
import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.views.PreviewBaseActivity;

public abstract class SimplePreviewFragment extends PreviewBaseActivity
{

    public static final String SIMPLE_TABLET_PREVIEW_KEY = "SIMPLE_TABLET_PREVIEW";
    public static final String TAG = SimplePreviewFragment.class.getName();

    protected Activity activity;
    protected PrintPreviewListener mainHost;

    /**
     * Gets the preview whose layout is adjusted to the available width.
     *
     * @return the preview host
     */
    protected abstract LayoutAdjustable getPreviewHost();

    /**
     * Called from onActivityCreated. Implementations place the child preview and must set what
     * getPreviewHost returns before calling resizePreview.
     */
    protected abstract void loadPreview();

    @Override
    protected boolean canHandleBack()
    {
        return false;
    }

    protected final void resizePreview()
    {
        int screenWidth = DialogUtils.getDisplayWidth( (Context) getActivity() );

        int containerWidth = getResources().getDimensionPixelSize( R.dimen.fragment_share_file_width );
        int toolbarWidth = getResources().getDimensionPixelSize( R.dimen.main_menu_fragment_width );

        // Portrait subtracts only the toolbar, while landscape also subtracts the share container.
        // Example: screen 1280, container 400, toolbar 80 gives 1200 in portrait and 800 in
        // landscape.
        int fragmentWidth = ( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) ? screenWidth - toolbarWidth : screenWidth - containerWidth - toolbarWidth;

        FrameLayout.LayoutParams previewLayoutParams = new FrameLayout.LayoutParams( fragmentWidth, FrameLayout.LayoutParams.MATCH_PARENT );
        // getPreviewHost must be non-null here. The height fills the parent, and only the width
        // changes.
        getPreviewHost().applyLayoutParams( previewLayoutParams );
    }


    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // The child is loaded before the host is told to enable scrolling and rename the page.
        loadPreview();
        mainHost.setHorizontalScrollEnabled( true );
        mainHost.onPageNameChanged( TAG );
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        // Kept for subclasses, which write intent extras through it.
        this.activity = activity;
        if ( activity instanceof PrintPreviewListener )
        {
            this.mainHost = (PrintPreviewListener) activity;
        }
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        // Recomputed because the width formula depends on orientation, then the preview is redrawn
        // at the new size.
        resizePreview();
        getPreviewHost().refresh();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.simple_container, container, false );
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // tell the activity not to show us next time we come here
        getActivity().getIntent().putExtra( SIMPLE_TABLET_PREVIEW_KEY, false );
        super.onDestroyView();
    }
}
