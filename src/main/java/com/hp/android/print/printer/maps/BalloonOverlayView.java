package com.hp.android.print.printer.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.hp.android.print.R;
import com.hp.android.print.utils.ImageLoader;

/**
 * Creates and manages the layout for an balloon on screen. A call to 
 * @see #setVisibility(View.VISIBLE) will cause the balloon view
 * to appear. A call to @see #setVisibility(View.GONE) will
 * cause it to disappear.
 * 
 * Override @see setupView() to customize the contents 
 * of the balloon.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends
		FrameLayout {
	private TextView mTitle;
	private TextView mSnippet;
	private ImageView mIcon;
	private RelativeLayout mLayout;
	
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// The bottom padding lifts the balloon above the marker by the given offset in pixels. The
		// sides get 10 px each.
		setPadding(10, 0, 10, balloonBottomOffset);
		// Caps the balloon width at 280 dp.
		mLayout = new LimitRelativeLayout(context);
		mLayout.setVisibility(VISIBLE);
		// This runs from the constructor, so an override runs before the subclass's own fields are
		// initialized.
		setupView(context, mLayout);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(mLayout, params);
	}

	 /**
     * Inflate the balloon view from the xml resource and initialize the mTitle
     * and mSnippet TextView members. To customize the view, override this
     * method in a subclass. *Be sure* to call 
     * <code>super.setupView(context, parent)</code> first.
     */
	protected void setupView(Context context, final ViewGroup parent) {
		// Setup the title and snippet mTextviews
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.balloon_overlay, parent);
		
		mTitle = (TextView) v.findViewById(R.id.balloon_item_title);
		mSnippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		mIcon = (ImageView) v.findViewById(R.id.balloonServiceIcon);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item 
	 *            The ServiceOverlayItem from which to obtain the display data.
	 */
	public void setData(ServiceOverlayItem item) {
		mLayout.setVisibility(VISIBLE);		
		setBalloonData(item, mLayout);
	}

    /**
     * Init the overlay item data.
     * @param item the OverlayItem with the data
     * @param parent a container view
     */
	protected void setBalloonData(ServiceOverlayItem item, ViewGroup parent) {
		// Set the title mTextview to the item's title and 
		// hide/show the view depending on if the title is defined
		if (item.getTitle() != null) {
			mTitle.setVisibility(VISIBLE);
			mTitle.setText(item.getTitle());
		} else {
			mTitle.setText("");
			mTitle.setVisibility(GONE);
		}
		// Set the snippet mTextview to the item's snippet and 
		// hide/show the view depending on if the snippet is defined
		if (item.getSnippet() != null) {
			mSnippet.setVisibility(VISIBLE);
			mSnippet.setText(item.getSnippet());
		} else {
			mSnippet.setText("");
			mSnippet.setVisibility(GONE);
		}
		String icon = item.getIcon();
		if (icon != null) {
			ImageLoader.getInstance().displayImage(icon, mIcon);	
		}
	}
	
	// RelativeLayout whose width never exceeds MAX_WIDTH_DP.
private class LimitRelativeLayout extends RelativeLayout {

	
    /**
     * Read once per instance from the display density, so the cap follows the screen.
     */
    final private float SCALE = getContext().getResources().getDisplayMetrics().density;
    final private static int MAX_WIDTH_DP = 280;

    public LimitRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitRelativeLayout(Context context) {
    	super(context);
    }

  	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Rounds to the nearest pixel: at density 1.5, 280 * 1.5 + 0.5 = 420.5, giving 420 px. At
        // density 2 it is 560 px.
        int maxWidth = (int) (MAX_WIDTH_DP * SCALE + 0.5f);
        int width = Math.min(originalWidth, maxWidth);
        // The parent's mode is kept. Under EXACTLY the cap becomes the exact width, under AT_MOST
        // it is the ceiling.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, widthMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	}
}
