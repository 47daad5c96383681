/*
 * Supplies one full-size preview per PDF page to a ViewPager and opens a zoom screen when a page
 * is double-tapped. instantiateItem inflates a frame, hands its PrintPreviewView to the fragment
 * to render the page, and routes touches on the frame through a gesture detector. destroyItem
 * removes the frame and recycles its preview. The adapter is also the detector's gesture and
 * double-tap listener, and it uses mLastClickedView to know which page was tapped.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.widget.EprintProgressBar;

public class PdfPagerAdapter extends PagerAdapter  implements  GestureDetector.OnGestureListener ,GestureDetector.OnDoubleTapListener {
    
    private static final String TAG = PdfPagerAdapter.class.getName();
  
	private Activity mActivity;
	private PageRange mPageRange;
	private PdfPreviewFragment mFragment;
	/**
	 * Set by each frame's touch listener just before the event reaches the detector, so
	 * onDoubleTap can find the tapped page.
	 */
	private View mLastClickedView;
	private GestureDetectorCompat mDetector;

	public PdfPagerAdapter(Activity activity, PageRange pageRange, PdfPreviewFragment fragment) {
	   
        mActivity = activity;
        mPageRange = pageRange;
        mFragment = fragment;
    }
    
    @Override
    public Object instantiateItem(View container, int position) {
    	// ViewPager positions start at 0 while PDF pages start at 1, so position 0 shows page 1.
    	int pdfPage = position + 1;
    	
        Log.d(TAG, "instantiateItem ("+pdfPage+")");
        RelativeLayout previewFrame = (RelativeLayout)((LayoutInflater) container.getContext()
         		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.photo_preview_item, null);
           
        
        EprintProgressBar progress = (EprintProgressBar)previewFrame.findViewById(R.id.preview_loading);
        PrintPreviewView printPreviewView = (PrintPreviewView) previewFrame.findViewById(R.id.preview_photo);
        printPreviewView.setPDFMode(true);
        // The progress bar is handed over before the fragment fills the view with page content.
        printPreviewView.startPreload(progress);
        
        mFragment.fillingPrintPreviewView(printPreviewView, pdfPage);
       
        ((ViewPager)container).addView(previewFrame);
        
        // The field is replaced for each new item, and touch listeners read it when touched, so
        // events go to the detector created last; the tapped page still comes from
        // mLastClickedView.
        mDetector = new GestureDetectorCompat(mActivity,this);
        // Set the gesture detector as the double tap
        // listener.
        mDetector.setOnDoubleTapListener(this);
        
        previewFrame.setOnTouchListener(new View.OnTouchListener() {
        	 @Override
             public boolean onTouch(View v, MotionEvent event) {
        		  mLastClickedView = v;
        		  mDetector.onTouchEvent(event);
                  // Returning true keeps the rest of the gesture coming to this frame, so the
                  // detector can see a complete double tap.
                  return true;
             }
         });

        return previewFrame;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public int getItemPosition(Object object)
    {
       // POSITION_NONE makes ViewPager drop and rebuild every page on notifyDataSetChanged.
       return POSITION_NONE;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
    				
        return mPageRange.getPages();
    }
    
    @Override
    public void destroyItem (View container, int position, Object object) {

    	int pdfPage = position + 1;
        Log.d(TAG, "destroyItem ("+pdfPage+")");
        // The preview is looked up while the frame is still whole, then recycled after it leaves
        // the pager.
        PrintPreviewView printPreviewView = (PrintPreviewView) ((View)object).findViewById(R.id.preview_photo);
        ((ViewPager)container).removeView((View)object);
        printPreviewView.recycle();
        
        // Requests finalization and collection right away so memory held by the dropped page can
        // be reclaimed.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        
    }

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// mLastClickedView is a frame inflated in instantiateItem, hence the RelativeLayout cast.
		PrintPreviewView pdfPreview = (PrintPreviewView) ((RelativeLayout)mLastClickedView).findViewById(R.id.preview_photo);
		Intent intent = new Intent(mActivity,PdfZoomActivity.class);
	    intent.putExtra(PdfZoomActivity.IMAGE_TO_ZOOM, pdfPreview.getPage());
	    ActivityUtils.startActivity(mActivity, intent);	
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}
}
