/*
 * Decodes the image named by the launching intent's data Uri through BitmapLoader, shows it in a
 * CropImageView and lets the user move or resize a highlight over it; Save returns the highlight's
 * rectangle divided by the image size as the "bounds" extra with RESULT_OK. Images whose decoded
 * bounds are 100 pixels or less on either side end the activity before any crop is offered. The
 * inner view keeps each highlight's matrix in step with the image matrix on every pan, zoom and
 * layout, so highlight rectangles stay over the same part of the image. Touch events either pick
 * one highlight (select mode) or drag an edge or the whole highlight, then pan or zoom so the
 * highlight stays visible.
 */
package com.hp.android.print.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Window;

import com.hp.android.print.BitmapLoader;
import com.hp.android.print.DecodeOptions;
import com.hp.android.print.GeneralActivity;
import com.hp.android.print.PrintException;
import com.hp.android.print.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

public class CropImage extends GeneralActivity {
	boolean circleCrop = false;
	final Handler handler = new Handler();
	float aspectX;
	float aspectY;
	CropImageView cropImageView;
	// these are accessed by the inner classes,
	// to which they are effectively global
	Bitmap image;
	boolean selectMode;
	Highlight selectedHighlight;
	RectF savedCrop;
	boolean resultDelivered;
	/**
	 * Sample size used by the last decode; written to the saved state under "real_sample_size" and
	 * read back with -1 when absent.
	 */
	protected int realSampleSize;
	private DecodeOptions imageLoader;
	private Runnable initRunnable = new InitRunnable(this);

	/**
	 * Returns the selected crop as bounds relative to the image size and
	 * finishes the activity.
	 */
	static void onSaveClicked(CropImage cropImage) {
		// resultDelivered stops a second tap from delivering the result twice; with no selected
		// highlight there is nothing to return, so the tap is ignored.
		if (!cropImage.resultDelivered && cropImage.selectedHighlight != null) {
			cropImage.resultDelivered = true;
			Highlight hl = cropImage.selectedHighlight;
			// Display coordinates are truncated to whole pixels before they are divided, so bounds
			// are fractions of the bitmap size; e.g. left 250.7 on a 1000-pixel-wide image becomes
			// 250, then 0.25.
			Rect r = new Rect((int) hl.displayRect.left,
					(int) hl.displayRect.top, (int) hl.displayRect.right,
					(int) hl.displayRect.bottom);
			RectF bounds = new RectF(r);
			bounds.bottom /= (float) cropImage.image.getHeight();
			bounds.left /= (float) cropImage.image.getWidth();
			bounds.right /= (float) cropImage.image.getWidth();
			bounds.top /= (float) cropImage.image.getHeight();
			Intent intent = new Intent();
			intent.putExtra("bounds", bounds);
			cropImage.setResult(RESULT_OK, intent);
			cropImage.finish();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// finish() only marks the activity as ending; the rest of onCreate still runs, which is
		// why the view is set up only when isFinishing() is false.
		try {
			BitmapFactory.Options bitmapBounds = BitmapLoader.readBounds(getIntent().getData(), getContentResolver());
			if (bitmapBounds != null
					&& (bitmapBounds.outHeight <= 100 || bitmapBounds.outWidth <= 100)) {
				finish();
			}
		} catch (FileNotFoundException e) {
			finish();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.cropimage);
		cropImageView = (CropImageView) findViewById(R.id.crop_image_view);

		if (null != icicle) {
			savedCrop = (RectF) icicle.getParcelable("savedCrop");
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.getString("circleCrop") != null) {
				circleCrop = true;
				aspectX = 1;
				aspectY = 1;
			}
			// Bundle.getFloat gives 0 when a key is absent, so these two lines replace the values
			// set for a circle crop.
			aspectX = extras.getFloat("aspectX");
			aspectY = extras.getFloat("aspectY");
		}

		// The image is decoded again after a restart, since a bitmap is too large for the saved
		// state. A missing sample size reads as -1.
		if (icicle != null) {
			realSampleSize = icicle.getInt("real_sample_size", -1);
		}

		if (image == null) {
			imageLoader = new DecodeOptions();
			try {
				// loadBitmap fills imageLoader, whose sampleSize is then kept as the real sample
				// size.
				image = BitmapLoader.loadBitmap(intent.getData(),
						getContentResolver(), imageLoader);
			} catch (FileNotFoundException | PrintException dataPool) {
				finish();
			}
			realSampleSize = imageLoader.sampleSize;
		}

		// A failed decode leaves image null, so there is nothing to show.
		if (image == null) {
			finish();
		} else {
			findViewById(R.id.discard).setOnClickListener(
					new DiscardListener(this));
			findViewById(R.id.save).setOnClickListener(new SaveListener(this));

			if (!isFinishing()) {
				cropImageView.setBitmap(image);
				initRunnable.run();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		// Only the display rectangle is saved; the bitmap itself is decoded again on restart.
		if (selectedHighlight != null) {
			RectF r = new RectF();
			r.set(selectedHighlight.displayRect);
			icicle.putParcelable("savedCrop", r);
		}

		icicle.putInt("real_sample_size", realSampleSize);
		super.onSaveInstanceState(icicle);
	}

	static final class CropImageView extends ImageViewTouchBase {
		/**
		 * Holds Highlight objects; the raw list means each get() needs a cast.
		 */
		ArrayList highlights = new ArrayList();
		private Highlight activeHighlight = null;
		/**
		 * Edge code returned by hitTest on ACTION_DOWN and passed to Highlight.move() on each
		 * ACTION_MOVE.
		 */
		private int dragEdge;
		private float lastTouchX;
		private float lastTouchY;

		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Selects the highlight under the marker specified by event.
		 */
		private void selectHighlightAt(MotionEvent event) {
			// Every highlight is cleared first, so after the second loop at most one, the first
			// hit in list order, is selected.
			for (int i = 0; i < highlights.size(); i++) {
				Highlight hl = (Highlight) highlights.get(i);
				hl.selected = false;
				hl.update();
			}

			for (int i = 0; i < highlights.size(); i++) {
				Highlight hl = (Highlight) highlights.get(i);
				// hitTest returns 1 when the point misses the highlight
				if (hl.hitTest(event.getX(), event.getY()) != 1) {
					if (!hl.selected) {
						hl.selected = true;
						hl.update();
					}
					break;
				}
			}

			invalidate();
		}

		private void keepInView(Highlight hl) {
			Rect cropRect = hl.cropRect;

			// Each delta is nonzero only when the crop rectangle passes that side; e.g. getLeft()
			// 0 and cropRect.left -20 give dx 20, a pan right by 20. Left and top take precedence
			// over right and bottom.
			int dx = Math.max(0, getLeft() - cropRect.left);
			int dxr = Math.min(0, getRight() - cropRect.right);
			int dy = Math.max(0, getTop() - cropRect.top);
			int dyb = Math.min(0, getBottom() - cropRect.bottom);

			if (dx == 0) {
				dx = dxr;
			}

			if (dy == 0) {
				dy = dyb;
			}

			if (dx != 0 || dy != 0) {
				panBy(dx, dy);
			}
		}

		private void zoomToHighlight(Highlight hl) {
			// scale and position to make hl occupy the view
			Rect r = hl.cropRect;
			float hlWidth = r.width();
			float hlHeight = r.height();
			// The highlight is fitted to 60% of the tighter view dimension; e.g. a 250-pixel-wide
			// highlight in a 1000-pixel view at scale 1 gives 2.4. The scale never drops below 1.
			float fit = Math.min((getWidth() / hlWidth) * 0.6f,
					(getHeight() / hlHeight) * 0.6f);
			float newScale = Math.max(1f, fit * getScale());

			// Zooms only when the relative change exceeds 10%, so small adjustments do not make
			// the image jump.
			if (Math.abs(newScale - getScale()) / newScale > 0.1) {
				float[] coord = new float[] { hl.displayRect.centerX(),
						hl.displayRect.centerY() };
				// Maps the highlight centre from image coordinates to view coordinates, the point
				// zoomAt expects.
				getImageMatrix().mapPoints(coord);
				zoomAt(newScale, coord[0], coord[1]);
			}

			keepInView(hl);
		}

		@Override
		protected final void postTranslate(float dx, float dy) {
			super.postTranslate(dx, dy);

			// slide highlights with the image
			for (int i = 0; i < highlights.size(); i++) {
				Highlight hl = (Highlight) highlights.get(i);
				// Panning only shifts each highlight's matrix, keeping any other transform it
				// holds.
				hl.matrix.postTranslate(dx, dy);
				hl.update();
			}
		}

		@Override
		protected final void zoomTo(float scale, float centerX, float centerY) {
			super.zoomTo(scale, centerX, centerY);

			// same with zoom
			for (Iterator it = highlights.iterator(); it.hasNext();) {
				Highlight hl = (Highlight) it.next();
				// A zoom changes the whole image matrix, so each highlight takes a copy of it
				// instead of a relative shift.
				hl.matrix.set(getImageMatrix());
				hl.update();
			}
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (int i = 0; i < highlights.size(); i++) {
				Highlight hl = (Highlight) highlights.get(i);
				hl.draw(canvas);
			}
		}

		@Override
		protected final void onLayout(boolean changed, int left, int top,
				int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// Matrices are synced only once a bitmap is shown; before that there is no image
			// matrix to follow.
			if (displayedBitmap.getBitmap() != null) {
				for (Iterator it = highlights.iterator(); it.hasNext();) {
					Highlight hl = (Highlight) it.next();
					hl.matrix.set(getImageMatrix());
					hl.update();

					if (hl.selected) {
						zoomToHighlight(hl);
					}
				}
			}
		}

		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			// The view assumes its context is the hosting CropImage activity; once a result is
			// delivered, touches are refused.
			CropImage cropImage = (CropImage) getContext();
			if (cropImage.resultDelivered) {
				return false;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (cropImage.selectMode) {
					selectHighlightAt(event);
				} else
					for (int i = 0; i < highlights.size(); i++) {

						Highlight hl = (Highlight) highlights.get(i);
						int edge = hl.hitTest(event.getX(), event.getY());
						if (edge != 1) {
							// user has begun dragging a crop window handle
							dragEdge = edge;
							activeHighlight = hl;
							lastTouchX = event.getX();
							lastTouchY = event.getY();
							// 32: touched inside the highlight, so it moves
							activeHighlight
									.setMode((edge == 32) ? ModifyMode.Move
											: ModifyMode.Grow);
							break;
						}
					}
				break;
			case MotionEvent.ACTION_UP:
				if (cropImage.selectMode) {
					for (int i = 0; i < highlights.size(); i++) {
						Highlight hl = (Highlight) highlights.get(i);
						if (hl.selected) {
							// user has finished selecting a
							// highlight
							cropImage.selectedHighlight = hl;
							for (int j = 0; j < highlights.size(); j++) {
								if (j != i) {
									((Highlight) highlights.get(j)).locked = true;
								}
							}

							zoomToHighlight(hl);
							((CropImage) getContext()).selectMode = false;
							return true;
						}
					}
				} else if (activeHighlight != null) {
					zoomToHighlight(activeHighlight);
					activeHighlight.setMode(ModifyMode.None);
				}
				// Cleared on every ACTION_UP so a new drag has to start with its own ACTION_DOWN
				// hit test.
				activeHighlight = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (cropImage.selectMode) {
					selectHighlightAt(event);
				} else if (activeHighlight != null) {
					// update crop window size if user is dragging handle
					activeHighlight.move(dragEdge, event.getX() - lastTouchX,
							event.getY() - lastTouchY);
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					keepInView(activeHighlight);
				}
				break;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				center();
				break;
			case MotionEvent.ACTION_MOVE:
				// While the image is unscaled it is re-centred on each move, so dragging cannot
				// pan it off centre.
				if (getScale() == 1) {
					// recenter while the image is unscaled
					center();
				}
				break;
			}

			return true;
		}
	}

}
