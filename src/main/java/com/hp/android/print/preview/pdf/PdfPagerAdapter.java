/*
 * Builds one preview page per page of the page range for a view pager, and routes touch gestures
 * on those pages back to the owning fragment. instantiateItem inflates the page layout, switches
 * its preview to PDF mode, has the fragment fill it with the matching page, and attaches a gesture
 * detector. destroyItem detaches the view and releases its bitmap. A single tap or a long press
 * opens settings when portrait is required and settings are not already showing, and a double tap
 * opens the zoom screen.
 */
package com.hp.android.print.preview.pdf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.hp.android.print.R;
import com.hp.android.print.preview.PrintPreviewView;
import com.hp.android.print.preview.menu.PageRange;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.widget.EprintProgressBar;
import com.hp.eprint.utils.DefaultGestureListener;

public class PdfPagerAdapter extends PagerAdapter implements
		GestureDetector.OnDoubleTapListener {
	
	private final static String logTag = PdfPagerAdapter.class.getName();


	/**
	 * getCount reads this page range on every call, so the page count follows the range object.
	 */
	private PageRange pageRange;
	private Activity activity;
	private PdfPreviewFragment fragment;
	private View touchedView;
	/**
	 * This detector is replaced each time a page is instantiated, and every page's touch listener
	 * reads this field when an event arrives, so all pages feed the most recently created
	 * detector.
	 */
	private GestureDetectorCompat gestureDetector;

	public PdfPagerAdapter(Activity activity, PageRange pageRange,
			PdfPreviewFragment fragment) {
		this.activity = activity;
		this.pageRange = pageRange;
		this.fragment = fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Logger.info(logTag,
				new StringBuilder("destroyItem (").append(position + 1)
						.append(")").toString());

		View pageView = (View) object;

		// The preview is looked up before the page is detached so that its bitmap can still be
		// released afterwards.
		PrintPreviewView preview = (PrintPreviewView) pageView.findViewById(R.id.preview_photo);
		container.removeView(pageView);

		// clean up bitmap
		preview.releaseResources();

		// These only ask the runtime to run pending finalizers and to collect garbage, so memory
		// from the released bitmap may be reclaimed sooner; none of them guarantees it.
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();

	}

	@Override
	public int getCount() {
		return pageRange.getPageCount();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged,
		// so all pages are destroyed and built again.
		return POSITION_NONE;
	} 

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		Logger.info(logTag,
				new StringBuilder("instantiateItem (").append(position + 1)
						.append(")").toString());
	
		LayoutInflater inflater = (LayoutInflater) container.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout pageLayout = (RelativeLayout) inflater.inflate(
				R.layout.photo_preview_item, null);
		
		EprintProgressBar loading = (EprintProgressBar) pageLayout
				.findViewById(R.id.preview_loading);
		PrintPreviewView preview = (PrintPreviewView) pageLayout.findViewById(R.id.preview_photo);

		preview.setPDFMode(true);
		preview.loadImage(loading);

		// The fragment takes 1-based page numbers, so pager position 0 asks for page 1.
		fragment.fillPreviewView(preview, position + 1);

		container.addView(pageLayout);
	
		gestureDetector = new GestureDetectorCompat(activity, new DefaultGestureListener() {
					@Override
					public void onLongPress(MotionEvent arg0) {
						super.onLongPress(arg0);
						if (DialogUtils.isPortraitRequired()
								&& !fragment.isSettingsShowing()) {
							fragment.showSettings();
						}
					}
				});
		
		gestureDetector.setOnDoubleTapListener(this);
		
		View.OnTouchListener touchlistener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchedView = v;
				gestureDetector.onTouchEvent(event);
				// Returning true consumes the down event, so the detector also receives the rest
				// of the gesture; taps and long presses need that full sequence.
				return true;
			}
		};
		
		pageLayout.setOnTouchListener(touchlistener);

		return pageLayout;

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		fragment.openZoomScreen();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Since we have already triggered our double tap action, we will not
		// process anything for subsequent events.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (DialogUtils.isPortraitRequired()
				&& !fragment.isSettingsShowing()) {
			fragment.showSettings();
		}
		return true;
	}

}
