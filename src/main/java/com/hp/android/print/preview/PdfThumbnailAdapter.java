/*
 * Shows a strip of PDF page thumbnails in a ViewPager, several to a screen, and tracks one
 * selected page. Each item is a ViewFlipper whose first child shows a page rendered through the
 * shared PDFPreviewJNI and whose second child is shown when rendering fails. The selection lives
 * in mSelectedPosition. Clicks and setSelectedThumbnail update it and repaint the shadow on each
 * attached item, matched by the position stored in the view's tag.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.mobileprint.jni.PDFPreviewJNI;

public class PdfThumbnailAdapter extends PagerAdapter {
    
    private static final String TAG = PdfThumbnailAdapter.class.getName();
  
    private Activity mActivity;
    private PageRange mPageRange;
    private PDFPreviewJNI mPdfPreviewJNI;
    /**
     * Number of thumbnails sharing the pager width; getPageWidth divides by it, so it is expected
     * to be positive.
     */
    private int mVisiblePages = 1;
    private int mSelectedPosition = 0;
	private onSelectThumbnail mOnSelectThumbnailListener;
    
    public PdfThumbnailAdapter(Activity activity, PageRange pageRange, PDFPreviewJNI pdfPreviewJni) {
        mActivity = activity;
        mPageRange = pageRange;
        mPdfPreviewJNI = pdfPreviewJni;
    }
    
    @Override
    public Object instantiateItem(final View container, final int position) {
    	// Pager positions are 0-based, while the label and the renderer use 1-based page numbers.
    	final int pdfPage = position + 1;
        Log.d(TAG, "instantiateItem ("+pdfPage+")");
        ViewFlipper previewFrame = (ViewFlipper)((LayoutInflater) container.getContext()
         		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.preview_thumbnail, null);
           
        ImageView printPreviewView = (ImageView) previewFrame.findViewById(R.id.preview_photo);
        TextView pageNumber = (TextView) previewFrame.findViewById(R.id.preview_page_number);
        pageNumber.setText(String.valueOf(pdfPage));
        fillPreviewThumbnail(previewFrame,printPreviewView, pdfPage);
        View shadow = previewFrame.findViewById(R.id.preview_selected_shadow);
        // New items pick up the current selection here; items already on screen are updated by
        // updateSelectedThumbnails.
        if (mSelectedPosition == position) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.INVISIBLE);
        }
        
        // The position tag lets updateSelectedThumbnails map attached views back to pages.
        previewFrame.setTag(position);

        ((ViewPager)container).addView(previewFrame);
        
        previewFrame.setOnClickListener(new View.OnClickListener() {
        	                  
                 @Override
                 public void onClick(View v) {
            	 // The listener is told first, then the local selection and shadows are updated.
            	 if (mOnSelectThumbnailListener != null) mOnSelectThumbnailListener.onSelectedThumbnail(position);
            	 mSelectedPosition = position;
            	 updateSelectedThumbnails((ViewPager) container);
            	 }
         });
        
        return previewFrame;
    }
    
    public void setSelectedThumbnail(int position, ViewPager mPager) {
    	mSelectedPosition = position;
    	updateSelectedThumbnails(mPager);
    }
   
    private void updateSelectedThumbnails(ViewPager viewPager) {
    	// Only views currently attached to the pager are visited, and each must carry an Integer
    	// tag, as every frame built by instantiateItem does.
    	int count = viewPager.getChildCount();
    	View page;
    	for(int i=0; i < count;i++) {
    		page = viewPager.getChildAt(i);
    		int pagePosition = (Integer)page.getTag();
    		View shadowView = page.findViewById(R.id.preview_selected_shadow);
    		if (pagePosition == mSelectedPosition) {
    			shadowView.setVisibility(View.VISIBLE);
    		} else {
    			shadowView.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    }
    
   
    private void fillPreviewThumbnail(ViewFlipper previewFrame, ImageView printPreviewView, int page) {
    
        try {
        	
        	int thumbnailHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.preview_thumbnail_height);
        	float proportion = 1;
          	
		// getPageHeight, getPageWidth and drawPage take no page number, so the shared renderer
		// must be moved to this page first.
		mPdfPreviewJNI.gotoPage(page);
        	
        	// Taller pages are scaled down to the thumbnail height and shorter ones keep
        	// proportion 1; a page height of 1000 with a 150-pixel thumbnail gives proportion 0.15
        	// and a height of 150.
        	if (mPdfPreviewJNI.getPageHeight() > thumbnailHeight)
            	proportion = ((thumbnailHeight*100)/mPdfPreviewJNI.getPageHeight())/100.0f;
        	else proportion = 1;
          	
          
        	int newHeightPdf = (int) (mPdfPreviewJNI.getPageHeight()*proportion);
        	int newWidthPdf = (int) (mPdfPreviewJNI.getPageWidth()*proportion);
        	
        	Log.d(TAG, "PDF Measures: width="+newWidthPdf+", height=" +newHeightPdf);
           
        	// The bitmap matches the scaled size, and drawPage renders the whole page into it.
        	Bitmap pageScaled = Bitmap.createBitmap(newWidthPdf, newHeightPdf, Bitmap.Config.ARGB_8888);
        	mPdfPreviewJNI.drawPage(pageScaled, newWidthPdf, newHeightPdf, 0, 0, newWidthPdf, newHeightPdf);
        	
        	printPreviewView.setImageBitmap(pageScaled);
        	
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Failed to allocate PDF page!");
                // Child 1 of the flipper is the fallback shown when the page cannot be allocated
                // or rendered.
                previewFrame.setDisplayedChild(1); 
            } catch (Exception e) {
                Log.e(TAG, "Other exception", e);
                previewFrame.setDisplayedChild(1); 
        }
        
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public int getItemPosition(Object object)
    {
       // POSITION_NONE makes the pager rebuild every thumbnail on notifyDataSetChanged, which also
       // reapplies the selection shadow.
       return POSITION_NONE;
    }
    
    
    @Override
    public int getCount() {
    				
        return mPageRange.getPages();
    }
    
    @Override
    public float getPageWidth(int position) {
	    // With four visible pages, each thumbnail takes a quarter of the pager width.
	    return 1f/mVisiblePages;
    }
    
    public void setVisiblePages(int visiblePages) {
    	mVisiblePages = visiblePages;
    }
    
    public void setOnThumbnailSelect(onSelectThumbnail listener) {
        this.mOnSelectThumbnailListener = listener;
    }
    
    public interface onSelectThumbnail {
        public void onSelectedThumbnail(int position);
    }
    
    @Override
    public void destroyItem (View container, int position, Object object) {
    
    	int pdfPage = position + 1;
        Log.d(TAG, "destroyItem ("+pdfPage+")");
        ((ViewPager)container).removeView((View)object);
        
        // Requests finalization and collection so the removed thumbnail's bitmap memory can be
        // reclaimed sooner.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        
    }
   
}
