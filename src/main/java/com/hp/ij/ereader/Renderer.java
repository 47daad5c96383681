/*
 * Wraps a native document renderer: the constructors create the native counterpart, release()
 * frees it once, and native methods cover navigation, drawing, text selection, highlights and
 * search. Events come in through the private callback methods, which hand them to one optional
 * NativeRendererObserver and drop them when none is set. A repaint is posted to a Handler bound to
 * the thread that built the Renderer, so the native repaint and the observer refresh run later on
 * that thread's looper.
 */
package com.hp.ij.ereader;

import android.graphics.Canvas;
import android.os.Handler;

import com.hp.android.print.utils.Log;
import com.hp.ij.ereader.utils.Annotation;

public class Renderer {

    static {
        // Runs once when the class loads, so Reader.nativeItitialize() has already run before any
        // constructor calls nativeCreate.
        Reader.nativeItitialize();
    }

    static native void nativeInitViewBridge();

    private static String TAG = Renderer.class.getName();
    private int mNativeObject;
    private NativeRendererObserver mObserver;
    /**
     * Created when the Renderer is constructed, so it is bound to the constructing thread's Looper
     * and posted tasks run there; Handler() throws if that thread has no Looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Repaints natively only when automatic repainting was chosen at construction, then asks the
     * observer, if one is set, to refresh.
     */
    private final Runnable mRefreshTask = new Runnable() {
        public void run() {
            if (mAutomaticallyRepaint) {
                nativeRepaint();
            }
            if (mObserver != null) {
                mObserver.refresh();
            }
        }
    };

    private void scheduleRepaint() {
        // A zero delay still defers the task to a later turn of the message loop rather than
        // running it inline; each call posts another run, and calls are not merged.
        mHandler.postDelayed(mRefreshTask, 0);
    }

    /**
     * Replaces any earlier observer; passing null turns every observer callback below into a
     * no-op.
     */
    public void setObserver(NativeRendererObserver observer) {
        mObserver = observer;
    }

    /**
     * Receives the events forwarded by the private callback methods, and only while it is the
     * current observer.
     */
    public interface NativeRendererObserver {
        public void refresh();

        public void pageChanged();

        void updateHighlightedSeachCount(int highlightedSeachCount);

        void externalLinkClicked(String location);

        void onUnConsumedTap();

        void onInternalLinkClicked();

        void onHighlightClicked(String startLocation, String endLocation);

        void setSelectedWordCoordinates(double beginYPos, double endYPos, double nextWordStartYPos, double prevWordStartYPos,double startWordXPos, double endWordXPos);

    }

    /**
     * Lets release() call nativeRelease at most once and lets finalize() spot instances that were
     * never released.
     */
    private boolean mReleased = false;
    private final boolean mAutomaticallyRepaint;

    /**
     * Same as new Renderer(-1, true): transparentBackground -1 with automatic repainting.
     */
    public Renderer() {
        this(-1);

    }

    public Renderer(int transparentBackground) {
        this(transparentBackground, true);
    }

    public Renderer(int transparentBackground, boolean automaticallyRepaint) {
        // Creates the native counterpart first; the repaint flag is final and stays fixed for the
        // object's lifetime.
        nativeCreate(transparentBackground);
        mAutomaticallyRepaint = automaticallyRepaint;

    }

    native private void nativeCreate(int transparentBackground);

    public void release() {
        // Calls after the first do nothing.
        if (!mReleased) {
            nativeRelease();
            mReleased = true;
        }
    }

    private native void nativeRelease();

    @Override
    protected void finalize() {
        // Only writes a debug log when release() was skipped; it never calls nativeRelease, so
        // release() is the only way to free the native side.
        if (!mReleased) {
            Log.d(TAG, "release() not called"); //$NON-NLS-1$
        }
    }

    // called from native code
    private void navigationChanged() {
        // Turns a navigation change into pageChanged(); ignored when no observer is set.
        if (mObserver != null) {
            mObserver.pageChanged();
        }
    }
    
    private void updateHighlightedSearchItemCount(int highlightedSearchCount){
        // Passes the count through unchanged to updateHighlightedSeachCount; ignored when no
        // observer is set.
        if (mObserver != null) {
            mObserver.updateHighlightedSeachCount(highlightedSearchCount);
        }
    }

    // called from native code
    private void documentSizeChanged() {
    }

	public native void nativeNavigateToLocation(String location);

	public native String nativeGetCurrentLocation();

	public native String nativeGetScreenBeginningLocation();

	public native String nativeGetScreenEndLocation();

	public native void nativeNavigateToPage(double pageNumber);

    private void externalLinkClicked(String href) {
        // Hands the link target to the observer unchanged; ignored when no observer is set.
        if (mObserver != null) {
            mObserver.externalLinkClicked(href);
        }
    }

    private void onUnConsumedTap() {
        if (mObserver != null) {
            mObserver.onUnConsumedTap();
        }

    }

    private void handleError(String errorMessage) {
    }

    private void onInternalLinkClicked() {
        if (mObserver != null) {
            mObserver.onInternalLinkClicked();
        }

    }

	public native int nativeCompareLocations(String location1, String location2);

	public native String nativeGetLocationForPoint(int xPoint, int yPoint);

	public native void nativeRepaint();

	public native void nativeSetViewSize(int width, int height);

	public native void nativeDrawContent(Canvas canvas, int bitColor,
			boolean historicMode);

	native public void nativeSetFontSize(double fontSize);

	native public int nativeGetFontSize();

	public native void nativeSetDocument(ReaderDocument document);

	public native void nativeTouchEvent(int direction, int type, int flag);

	public native boolean nativePreviousPage();

	public native boolean nativeNextPage();

	public native void nativeMakeSelection(String startLocation,
			String endLocation);

	public native int nativeAddHighlight(String startLocation, String endLocation,
			int highlightType);

	public native void nativeSelectWords(int x, int y, int x2, int y2);

	public native Annotation nativeMakeHighlight(int noOfDays);

	public native String nativeGetSelectedText();

	public native boolean nativeFindText(String searchText, String location,
			String match);

	public native boolean nativeFindPrevious(String searchText);

	public native boolean nativeFindNext(String searchText);

	public native void nativeHighlightSearchKey();

	public native void nativeHighlightKey();

    public native void nativeShowAdobeStylePageNumbers(boolean show);

	private void onHighlightClicked(String startLocation, String endLocation) {
		if (mObserver != null) {
			mObserver.onHighlightClicked(startLocation, endLocation);
		}
		
	}

	public native Annotation nativeGetPointForLocation(String location);


	public native String nativeGetEndLocation(String screenBeginninglocation);


	public native double nativeGetSelectedWordYPos();

	public native void nativeRemoveSelectedAnnotation();

	public native void nativeStopSearch();
	
	 private void setSelectedWordCoordinates(double beginXPos, double beginYPos, double nextWordStartXPos,
            double nextWordStartYPos, double startWordXPos, double endWordXPos) {
        if (mObserver != null) {
            // Passes all six values on in the same order; the interface names its parameters
            // differently, so only their position links each value here to the one the observer
            // receives.
            mObserver.setSelectedWordCoordinates(beginXPos, beginYPos, nextWordStartXPos,
                    nextWordStartYPos, startWordXPos, endWordXPos);
        }
    }
	
	public native void nativeSetLongPress(boolean longPress);

    public native int nativeGetPageBeginNumber();

    public native int nativeGetPageEndNumber();

    public native int nativeGetPageNumber();

    public native double nativeGetPageWidth();

    public native double nativeGetPageHeight();

	public native boolean nativeIsLocationExistsOnTheCurrentScreen(String location);
	
	public native int nativeGetHighlightType();
    
    public native int nativeGetHighlightIndex();

	public native void nativeRemoveHighlight(int noteId);

	public native void nativeRemoveAllHighlights(int startPageNumber);

	public native boolean nativeIsLocationHighlighted(String startLocation, String endLocation);

}
