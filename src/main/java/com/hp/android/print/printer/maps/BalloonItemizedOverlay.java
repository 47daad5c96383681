package com.hp.android.print.printer.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.hp.android.print.R;
import com.hp.android.print.printer.ServiceMapDetailsActivity;

import java.util.List;

/**
 * A abstract extension of ItemizedOverlay for displaying an information
 * balloon upon screen-tap of each marker overlay.
 */
public abstract class BalloonItemizedOverlay<Item extends ServiceOverlayItem> extends ItemizedOverlay<Item> {
	/**
	 * Length of time to delay checking for screen refresh
	 * after onTap called.
	 */
	private static final long BALLOON_INFLATION_TIME = 300;
	
	/**
	 * Keep track of the balloon in focus (should be only one)
	 */
	private Item mCurrentFocusedItem;
	
	/**
	 * View of the balloon
	 */
    private BalloonOverlayView<Item> mBalloonView;
    
    /**
     * The MapView this overlay is associated with
     */
    private MapView mMapView;
    
    private int mViewOffset;
    
	/**
	 * State of inflation used to avoid showing the balloon 
	 * before screen is refreshed in onTap method.
	 */
    private static boolean sIsInflating = false;

	/**
	 * Handle used to postpone making the balloon visible until
	 * screen refresh is completed after onTap method.
	 */
    private static Handler sHandler = new Handler();
    
    /**
     * Runnable used with handler to set inflating flag to false once the 
     * screen has been refreshed after the onTap method has been called.
     */
    private static Runnable finishBalloonInflation = new Runnable() {
		public void run() { sIsInflating = false; }
	};
	
    /**
     * Create a new BalloonItemizedOverlay
     * 
     * @param defaultMarker A bounded Drawable to be drawn on the map for each item in the overlay.
     * @param mapView The view upon which the balloons will be displayed.
     */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
		mViewOffset = 0;
	}
	
	// Stores the given offset for placing the balloon.
	public void setBalloonBottomOffset(int offset) {
		mViewOffset = offset;
	}
	
	public int getBalloonBottomOffset() {
		return mViewOffset;
	}

	/**
	 * Event handler for balloon tap. Override in subclass.
	 * 
	 * @param index The index of the item whose balloon has been tapped.
	 * @return true if you handled the event, false if you want MapView to handle it.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}
	
	/**
	 * Called when a balloon is about to be opened.
	 * Override in subclass. 
	 * 
	 * @param index The index of the item in the overlay
	 */
	protected void onBalloonOpen(int index) {}
    
    /*
     * Handle single-tap event on the map overlay.
     *
     * @param index The index of the item in the overlay which was tapped
     */
	@Override
	protected final boolean onTap(int index) {
		// Remove the inflating flag, then reset it...
		sHandler.removeCallbacks(finishBalloonInflation);
		sIsInflating = true;
		sHandler.postDelayed(finishBalloonInflation, BALLOON_INFLATION_TIME);
		
		// Must be set before the balloon is built, which reads the focused item's point and data.
		// The index must be valid for createItem.
		mCurrentFocusedItem = createItem(index);
	    setLastFocusedIndex(index);
		onBalloonOpen(index);
		createAndDisplayBalloonOverlay();
		animateTo(index, mCurrentFocusedItem.getPoint());
	    
		return true;
	}
	
	/**
	 * Overridable hook. By default it pans the map to the point and ignores the index.
	 */
	protected void animateTo(int index, GeoPoint center) {
		mMapView.getController().animateTo(center);
	}

	/**
     * Creates the balloon view. Override to create a sub-classed view
     * that can populate additional sub-views. 
     */
    protected BalloonOverlayView<Item> createBalloonOverlayView() {
    	return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
    }
    
	/* 
	 * Expose map view to subclasses.
	 * Helps with creation of balloon view.
	 */
    protected MapView getMapView() {
    	return mMapView;
    }
    
    /*
     * Brings this overlay's balloon view to the front, if it exists.
     */
    public void bringBalloonToFront() {
    	if (mBalloonView != null) {
    		mBalloonView.bringToFront();
    	}
    }
    
    /*
     * Sets the visibility of this currently focused balloon view's to GONE.
     */
    public void hideBalloon() {
    	if (mBalloonView != null) {
    		mBalloonView.setVisibility(View.GONE);
    	}
    	mCurrentFocusedItem = null;
    }
    
    private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay o : overlays) {
			// Skips this overlay. hideBalloon also clears the other overlay's focused item.
			if (o instanceof BalloonItemizedOverlay && o != this) {
            	((BalloonItemizedOverlay<?>) o).hideBalloon();
            }
		}
    }
    
    public void hideAllBalloons() {
    	// Within the window nothing is hidden, this overlay's own balloon included.
    	if (sIsInflating) return; // Avoid race-case with baloon post-inflation and finish being called at the same time.  
    	List<Overlay> mapOverlays = mMapView.getOverlays();
    	// With a single overlay there are no other balloons to hide.
    	if (mapOverlays.size() > 1) {
    		hideOtherBalloons(mapOverlays);
        }
        hideBalloon();
    }

    /*
     * When the item in the overlay is tapped, return the item so it can
     * be saved off.
     * 
     * @see com.google.android.maps.ItemizedOverlay#getFocus()
     */ 
    @Override
    public Item getFocus() {
    	return mCurrentFocusedItem;
    }
   
    @Override
    public void setFocus(Item item) {
    	// Passing null hides the balloon. Any item shows the balloon at that item.
    	super.setFocus(item);
    	mCurrentFocusedItem = item;
    	if (mCurrentFocusedItem == null) {
    		hideBalloon();
    	} else {
    		createAndDisplayBalloonOverlay();
    	}
    }
    
    /*
     * Creates the balloon view if needed and shows it at the focused item.
     * Tapping the balloon opens the details of the focused item.
     */
    private boolean createAndDisplayBalloonOverlay() {
		boolean isRecycled;
		// The view is built and added to the map once. Later calls only move it by replacing its
		// layout params.
		if (mBalloonView == null) {
			mBalloonView = createBalloonOverlayView();
			View v = mBalloonView.findViewById(R.id.balloon_main_layout);
	    	v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Context context = mMapView.getContext();
					
					Intent printIntent = new Intent(context, ServiceMapDetailsActivity.class);
					// Reads the item focused when the balloon is clicked, not the one focused when
					// the listener was created.
					Bundle bundle = mCurrentFocusedItem.getBundle();
					printIntent.putExtras(bundle);
					context.startActivity(printIntent);
				}
			});
			isRecycled = false;			
		} else {
			isRecycled = true;
		}
		
		// Hidden while data and position change, then shown again below.
		mBalloonView.setVisibility(View.GONE);
		List<Overlay> mapOverlays = mMapView.getOverlays();
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}
        
		if (mCurrentFocusedItem != null)  {
			mBalloonView.setData(mCurrentFocusedItem);
		}
		
		GeoPoint point = mCurrentFocusedItem.getPoint();
		MapView.LayoutParams lp = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				point,
				MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP anchors the balloon to the geo point, so it moves with the map when panned.
		lp.mode = MapView.LayoutParams.MODE_MAP;
		
		mBalloonView.setVisibility(View.VISIBLE);
		if (isRecycled) {
			mBalloonView.setLayoutParams(lp);
		} else {
			mMapView.addView(mBalloonView, lp);
		}
		return isRecycled;
    }
    
	/**
	 * True for 300 ms after a tap on any balloon overlay.
	 */
	public static boolean isInflating() {
		return sIsInflating;
	}
}
