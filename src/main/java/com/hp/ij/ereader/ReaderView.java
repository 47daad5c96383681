/*
 * Shows a ReaderDocument page through a native Renderer and sizes that renderer to match the view.
 * setDocument creates the Renderer, registers nativeObserver and records the page size it reports.
 * layoutView then sends a view size to the renderer: the page dimensions fitted into the view
 * block for fit-window zoom, or the renderer's own page size for large zoom. mIsProcessing blocks
 * onDraw from a document, size or zoom change until the renderer's refresh callback clears it and
 * posts a redraw. In large zoom the scroll offset is clamped to the document bounds, and tx/ty
 * keep it across switches to fit-window.
 */
package com.hp.ij.ereader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.hp.android.print.preview.Dimensions;
import com.hp.android.print.utils.Log;
import com.hp.eprint.utils.Config;

public class ReaderView extends View {
	private static final String TAG = ReaderView.class.getSimpleName();
	/**
	 * Gates only the debug logs in layoutView and onSizeChanged; the other Log.d calls run
	 * unconditionally.
	 */
	private static final boolean D = Config.isLoggable(TAG, android.util.Log.DEBUG);
	public final static int ZOOM_LEVEL_LARGE = 1;
	public final static int ZOOM_LEVEL_FIT_WINDOW = 2;

	public interface ReaderViewObserver
	{
		void onPageChanged();
	}

	private Renderer mRenderer;
	private float pageHeight;
	private float pageWidth;

	// This will be set to either ZOOM_LEVEL_LARGE or ZOOM_LEVEL_FIT_WINDOW.
	private int zoomLevel = ZOOM_LEVEL_FIT_WINDOW;

	private int viewWidth;
	private int viewHeight;

	private ReaderDocument mDocument;

	private ReaderViewObserver mObserver;

	/**
	 * Set when the renderer has new work; onDraw skips drawing until nativeObserver.refresh clears
	 * it.
	 */
	private boolean mIsProcessing;
	/**
	 * Last size actually passed to nativeSetViewSize; onDraw uses it to center the page in
	 * fit-window mode.
	 */
	private int currentWidth = 0;
	private int currentHeight = 0;

	public int getCurrentPageNumber() {
		// Returns 0 until setDocument has created a renderer.
		if ((mRenderer != null) && (mDocument != null)) {
			return mRenderer.nativeGetPageNumber();
		} else {
			return 0;
		}
	}

	public void navigateToPage(int pageNumber) {
		Log.d(TAG, "navigateToPage");
		if ((mRenderer != null) && (mDocument != null)){
			mRenderer.nativeNavigateToPage(pageNumber) ;
			invalidate();
			// Resets the saved large-zoom scroll offset so that returning to large zoom starts at
			// the page's top-left corner.
			ty = 0;
			tx = 0;
		}
	}

	public void setObserver(ReaderViewObserver observer) {
		mObserver = observer;
	}

	/**
	 * Only refresh and pageChanged act; postInvalidate is thread-safe, so the redraw request works
	 * whichever thread the renderer calls back on.
	 */
	Renderer.NativeRendererObserver nativeObserver = new Renderer.NativeRendererObserver() {
		@Override
		public void refresh() {
			Log.d(TAG, "refresh");
			mIsProcessing = false;
			postInvalidate();
		}

		@Override
		public void pageChanged() {
			Log.d(TAG, "pageChanged");
			postInvalidate();
			if (mObserver != null) {
				mObserver.onPageChanged();
			}
		}

		@Override
		public void setSelectedWordCoordinates(double topX, double topY,
				double rightX, double rightY, double bottomX, double bottomY) {

		}

		@Override
		public void updateHighlightedSeachCount(int count) {
		}

		@Override
		public void onInternalLinkClicked() {
		}

		@Override
		public void onUnConsumedTap() {
		}

		@Override
		public void onHighlightClicked(String startLocation, String endLocation){
		}

		@Override
		public void externalLinkClicked(String url) {
		}
	};

	public ReaderView(Context context) {
		super(context);

		pageHeight = 0;
		pageWidth = 0;

		mIsProcessing = false;
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		pageHeight = 0;
		pageWidth = 0;

		mIsProcessing = false;
	}

	public ReaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		pageHeight = 0;
		pageWidth = 0;

		mIsProcessing = false;
	}

	public void setDocument(ReaderDocument document) {
		Log.d(TAG, "setDocument");
		if (document != null) {
			mDocument = document;
			mRenderer = new Renderer();
			mRenderer.setObserver(nativeObserver);
			mRenderer.nativeSetDocument(document);
			mIsProcessing = true;
			documentWidth = mRenderer.nativeGetPageWidth();
			documentHeight = mRenderer.nativeGetPageHeight();
			// The renderer first gets a zero size, then layoutView sends the real one from
			// viewWidth/viewHeight, which stay 0 until onSizeChanged has run.
			mRenderer.nativeSetViewSize(0, 0);
			layoutView(viewWidth, viewHeight);
		}
	}

	public void setPageDimensions(float width, float height) {
		Log.d(TAG, "setPageDimensions");
		if ((width != pageWidth) || (height != pageHeight)) {
			pageWidth = width;
			pageHeight = height;

			layoutView(getWidth(), getHeight());
			invalidate();

			// In large zoom the size sent to the renderer comes from documentWidth/documentHeight,
			// not the page dimensions.
			if (zoomLevel != ZOOM_LEVEL_LARGE) {
				mIsProcessing = true;
			}
		} else {
			Log.d(TAG, "Page dimensions didn't change, no modification made");
		}
	}

	public void setZoomLevel(int zoomLevel) {
		Log.d(TAG, "setting zoom level to " + (zoomLevel == ZOOM_LEVEL_FIT_WINDOW ? "fit" : "full"));
		this.zoomLevel = zoomLevel;

		// Entering fit-window saves the current scroll offset in tx/ty and resets scroll so the
		// centered page is not shifted; switching back to large zoom restores that offset.
		if (zoomLevel == ZOOM_LEVEL_FIT_WINDOW) {
			tx = getScrollX();
			ty = getScrollY();
			scrollTo(0, 0);
		} else {
			scrollTo(tx, ty);
		}

		layoutView(getWidth(), getHeight());
		mIsProcessing = true;
	}

	// page size reported by the renderer, and the scroll position kept for full zoom
	private double documentWidth;
	private double documentHeight;
	private int tx = 0;
	private int ty = 0;

	public double getPageWidth() {
		return (mRenderer != null) ? mRenderer.nativeGetPageWidth() : 0.0;
	}

	public double getPageHeight(){
		return (mRenderer != null) ? mRenderer.nativeGetPageHeight() : 0.0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private void layoutView(int w, int h) {
		int width = w;
		int height = h;
		if ((zoomLevel == ZOOM_LEVEL_FIT_WINDOW)
				&& (pageWidth > 0)
				&& (pageHeight > 0)) {
			Dimensions viewBlock = new Dimensions(width, height);
			Dimensions best;

			// A portrait document keeps pageWidth x pageHeight and a landscape one swaps them.
			// Example: page 8.5 x 11 with document 600 x 800 gives 8.5 x 11, while document 800 x
			// 600 gives 11 x 8.5.
			if (documentWidth < documentHeight) {
				best = new Dimensions(pageWidth, pageHeight);
			} else {
				best = new Dimensions(pageHeight, pageWidth);
			}

			Dimensions outDimensions;
			outDimensions = Dimensions.fitRectangles(viewBlock, best);

			if (D) Log.d(TAG, outDimensions.toString());
			width = (int)outDimensions.width;
			height = (int)outDimensions.height;
		} else if ((zoomLevel == ZOOM_LEVEL_LARGE) && (mDocument != null) && (mRenderer != null)) {
			width = (int) documentWidth;
			height = (int) documentHeight;
		}

		Log.d(TAG, "Old view size is: " + currentHeight + "/" + currentWidth);
		Log.d(TAG, "New view size is: " + height + "/" + width);

		// Without both a document and a renderer the size is not recorded, so
		// currentWidth/currentHeight keep the last value sent.
		if ((mDocument != null) && (mRenderer != null)) {
			mRenderer.nativeSetViewSize(width, height);
			currentHeight = height;
			currentWidth = width;
		} else {
			Log.d(TAG, "Will not nativeSetViewSize: "+ getReason(mDocument, mRenderer, currentWidth, currentHeight, width, height));
		}
	}

	/**
	 * Builds the log text for a skipped resize, checking the document before the renderer.
	 */
	private static String getReason(Object doc, Object rend, int cw, int ch, int w, int h) {
		if (doc == null)
			return "document is null";

		if (rend == null)
			return "renderer is null";

		if ((cw == w) && (ch == h))
			return "view size didn't change";

		return "unknown reason";
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (D) Log.d(TAG, "onSizeChanged(" + w + ", " + h + "...)");

		// Padding is removed so viewWidth/viewHeight describe the content area that scrollBy
		// clamps against and setDocument lays out into.
		int width = w - this.getPaddingLeft() - this.getPaddingRight();
		int height = h - this.getPaddingBottom() - this.getPaddingTop();

		viewWidth = width;
		viewHeight = height;

		if (zoomLevel == ZOOM_LEVEL_LARGE) {
			// A zero scroll still runs the clamping in scrollBy against the new view size.
			scrollBy(0, 0);
		}

		layoutView(width, height);
	}

	@Override
	public void scrollBy(int dx, int dy) {
		int currentX = getScrollX();
		int currentY = getScrollY();

		// The lower bound 0 is applied first, then the upper bound documentWidth - viewWidth.
		// Example: documentWidth 1000, viewWidth 400, scrollX 550, dx 100 gives dx = 1000 - 400 -
		// 550 = 50, so the scroll ends at 600.
		if (currentX + dx < 0)
			dx = -currentX;
		if (currentY + dy < 0)
			dy = -currentY;

		if (currentX + dx > documentWidth - viewWidth)
		{
			dx = (int)documentWidth - viewWidth - currentX;
		}

		if (currentY + dy > documentHeight - viewHeight)
		{
			dy = (int)documentHeight - viewHeight - currentY;
		}

		super.scrollBy(dx, dy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mIsProcessing && (mDocument != null) && (mRenderer != null)) {
			Log.d(TAG, "onDraw");
			canvas.save();

			int top = getPaddingTop();
			int left = getPaddingLeft();

			// Fit-window centers the page within the padded area. Example: content height 1000 and
			// currentHeight 800 move the top down by 100.
			if (zoomLevel == ZOOM_LEVEL_FIT_WINDOW) {
				top += (getHeight() - getPaddingTop() - getPaddingBottom() - currentHeight) / 2;
				left += (getWidth() - getPaddingLeft() - getPaddingRight() - currentWidth) / 2;
			}

			canvas.translate(left, top);
			mRenderer.nativeDrawContent(canvas, 1, false);
			canvas.restore();
		}
	}

	public void releaseRenderer(){
		if (mRenderer != null) {
			mRenderer.release();
		}
	}
}
