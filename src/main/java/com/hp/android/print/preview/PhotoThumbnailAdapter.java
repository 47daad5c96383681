/*
 * Supplies the pages of a thumbnail strip, where each page is a ViewFlipper with a decoded bitmap
 * and a 1-based page number, or with its second child shown when decoding fails. mVisiblePages
 * sets both page width and thumbnail pixel budget. Tapping a page tells the listener, records the
 * selection and redraws the selection shadow on every attached page; each page finds its own index
 * through its view tag.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.eprint.utils.UriException;
import com.hp.eprint.utils.Util;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PhotoThumbnailAdapter extends PagerAdapter{
	
	private static final String TAG = PhotoThumbnailAdapter.class.getName();
	
	
	public interface onSelectThumbnail{
		
		public void onSelectedThumbnail(int selectedPosition);
	}

	private onSelectThumbnail mOnSelectThumbnailListener;
	/**
	 * Number of thumbnails sharing the pager width; it must not be zero, since instantiateItem
	 * divides an int by it.
	 */
	private int mVisiblePages = 1;
	/**
	 * Index of the thumbnail drawn with the selection shadow.
	 */
	private int mSelectedPosition = 0;
	
	private ArrayList< Uri > mPreviewImages;		
	private Activity mActivity;
	
	public PhotoThumbnailAdapter( Activity activity, ArrayList<Uri> previewImages ){
		
		mActivity = activity;
		mPreviewImages = previewImages;
		
	}

	@Override
	public boolean isViewFromObject( View view, Object object ) {
		return view == object;
	}
	
	@Override
	public int getItemPosition( Object object ){
		// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so shadows
		// and bitmaps are rebuilt.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mPreviewImages.size(); 
	}
	
	@Override
	public float getPageWidth( int position ) {
	    // With 3 visible pages each page takes 1/3, about 0.333, of the pager width.
	    float percentage = 1.0f / mVisiblePages;
	    return (percentage);
	}
	
	/**
	 * Sets how many thumbnails are in the visible area
	 * @param amount - number of visible thumbnails 
	 */
	public void setVisiblePages( int amount ){
		
		mVisiblePages = amount;
	}
	
	public void setOnThumbnailSelect( onSelectThumbnail listener ){
		
		mOnSelectThumbnailListener = listener;
	}

	
	// Attaching items to the viewPager
	@Override
	public Object instantiateItem( final View collection, final int position ) {
		// Pages are shown 1-based: position 0 is labelled 1.
		int pdfPage = position + 1;
		Log.d( TAG, "instantiateItem (" + pdfPage + ")" );
		
		ViewFlipper previewFrame = (ViewFlipper) View.inflate( mActivity, R.layout.preview_thumbnail, null );
		
	    ImageView printPreviewView = (ImageView) previewFrame.findViewById( R.id.preview_photo );

    	TextView pageNumber = (TextView) previewFrame.findViewById( R.id.preview_page_number );
    	pageNumber.setText(String.valueOf(pdfPage));

    	// Integer division happens first, then the product is the pixel budget for the bitmap;
    	// e.g. 600 / 3 = 200, times a 150-pixel height gives 30000.
    	int numberOfPixels = mActivity.getResources().getDimensionPixelSize( R.dimen.fragment_preview ) / mVisiblePages;
		numberOfPixels *= mActivity.getResources().getDimensionPixelSize( R.dimen.preview_thumbnail_height );
		
		Bitmap bitmap = null;
		try {
			bitmap = Util.makeBitmap( numberOfPixels, mPreviewImages.get( position ), mActivity.getContentResolver(), null);
			printPreviewView.setImageBitmap( bitmap );
		
		}catch (FileNotFoundException e) {
			Log.e( TAG, "Photo file not found", e );
			// On a missing file or bad Uri the flipper switches to its second child instead of the
			// image.
			previewFrame.setDisplayedChild( 1 );
			e.printStackTrace();
		}catch (UriException e) {
			Log.e( TAG, "UriException ", e );
			previewFrame.setDisplayedChild( 1 );
			e.printStackTrace();
		}
		
		View shadow = previewFrame.findViewById( R.id.preview_selected_shadow );
		if ( mSelectedPosition == position ) {
			shadow.setVisibility( View.VISIBLE );	
		}else{
			shadow.setVisibility( View.INVISIBLE );
		}
		
		// The tag holds the page index that updateSelectedThumbnails reads back.
		previewFrame.setTag( position );
		( ( ViewPager ) collection ).addView( previewFrame );
		
		previewFrame.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				
				if ( mOnSelectThumbnailListener != null ) {
					mOnSelectThumbnailListener.onSelectedThumbnail( position );
				}
				
				// The listener is told first; then the selection is stored and the shadows on the
				// attached pages are redrawn.
				mSelectedPosition = position;
				updateSelectedThumbnails( (ViewPager) collection );
			}
		});
		
	    return previewFrame;
	}
	
	/**
	 * Sets the current page to the page with "selectedPosition" index
	 * 
	 * @param selectedPosition - Page to be set as the current one.
	 * @param pager - pager reference to update and show up the newly "selected" thumbnail
	 */
	public void setSelectedThumbnail( int selectedPosition, ViewPager pager ) {
		
		mSelectedPosition = selectedPosition;
		updateSelectedThumbnails( pager );
		
	}
	
	private void updateSelectedThumbnails(ViewPager pager) {
		// Only pages currently attached to the pager are updated; pages created later get their
		// shadow from mSelectedPosition in instantiateItem.
		int count = pager.getChildCount();
		for ( int i = 0; i < count; i++ ) {
			View page = pager.getChildAt( i );
			int pagePosition = (Integer) page.getTag();
			View shadowView = page.findViewById( R.id.preview_selected_shadow );
			if ( pagePosition == mSelectedPosition ) {
				shadowView.setVisibility( View.VISIBLE );
			}  else {
				shadowView.setVisibility( View.INVISIBLE );
			}
		}
	}
	
 
	@Override
	public void destroyItem( View collection, int position, Object view ) {
		int pdfPage = position + 1;
		Log.d( TAG, "destroyItem (" + pdfPage + ")" );
		
		( (ViewPager) collection ).removeView( (View) view );
		
		//Ask the runtime to reclaim the removed view's memory right away.
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

}
