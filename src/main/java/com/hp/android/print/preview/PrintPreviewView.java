package com.hp.android.print.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.utils.Logger;

import java.util.concurrent.Executors;

/**
 * ImageView that understands how to crop and size the print preview.
 */
public class PrintPreviewView extends AppCompatImageView {

	/**
	 * Callbacks from this view: onMediaWidthChanged gets the media rectangle's width in view
	 * pixels each time computeMediaRect runs; onImageLoadFailed comes only from handleLoadFailure.
	 */
	public interface PrintPreviewObserver {
		public void onMediaWidthChanged(final int mediaWidth);

		public void onImageLoadFailed();
	}

	/**
	 * Equals PAPER_SIZE_CHANGED | IMAGE_SIZE_CHANGED, so a resize recomputes both the media and
	 * the image rectangles.
	 */
	private static final int SIZE_FLAGS = 0x3;

	/**
	 * Dirty bits collected in dirtyFlags; renderImage clears all of them only after a successful
	 * render.
	 */
	private static final int PAPER_SIZE_CHANGED = 0x1;
	private static final int IMAGE_SIZE_CHANGED = 0x2;
	private static final int CROP_AREA_CHANGED = 0x4;
	private static final int IMAGE_CHANGED = 0x8;
	private static final int VIEW_RESIZED = 0x10;

	private static final String TAG = PrintPreviewView.class.getName();
	private final Rect mediaRect = new Rect();
	private final Rect imageRect = new Rect();
	private Rect borderRect; //includes mediaRect plus a border
	private Paint mediaPaint; //paint to use for painting the mediaRect.
	private RectF printableArea;
	private PrintPreviewObserver observer;
	private BitmapLoadTask loadTask = null;
	private Bitmap bitmap = null;
	private BitmapDrawable renderedDrawable;
	private ProgressBar progressBar = null;
	/**
	 * Receives the decoded bitmap; postInvalidate works from any thread, and the next onDraw does
	 * the actual render. A load failure only shows the error view and does not notify the
	 * observer.
	 */
	BitmapLoadListener loadListener = new BitmapLoadListener() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap) {
			PrintPreviewView.this.bitmap = bitmap;
			dirtyFlags |= IMAGE_CHANGED;
			postInvalidate();
		}

		@Override
		public void onBitmapFailed(Exception e, OutOfMemoryError error) {
			setFailedToLoadImage();
		}
	};
	private float mediaWidth = 0;
	private float mediaHeight = 0;
	private float imageWidth = 0;
	private float imageHeight = 0;
	private boolean landscape = false;
	private Uri imageUri = null;
	private int dirtyFlags = 0;
	private boolean grayscale = false;

	private boolean pdfMode = false;

	public PrintPreviewView(Context context) {
		super(context);
		initPaint();
	}

	public PrintPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public PrintPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	/**
	 * Crops with a rectangle normalized to the bitmap size, e.g. a 1000x800 bitmap with (0.1, 0,
	 * 0.9, 1) gives x=100, width 800, height 800. A zero-width or zero-height rect returns the
	 * bitmap uncropped; a null argument returns null. The source is consumed: it is recycled
	 * unless createBitmap handed back the same object.
	 */
	private BitmapDrawable cropBitmap(RectF rect, final Bitmap bitmap) {
		if (bitmap != null && rect != null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("image measures (w, h) = (").append(",").append(bitmap.getWidth())
					.append(bitmap.getHeight()).append(")").append("\tcropArea=").append(rect.toString());
			Logger.verbose(TAG, stringBuilder.toString());
			if (rect.width() != 0 && rect.height() != 0) {
				Bitmap out = null;
				// With the post-decrement test below, an OutOfMemoryError allows up to 6 attempts;
				// if all fail, out stays null and the drawable has no bitmap, which renderImage
				// reports as a failure.
				final int maxCounter = 5;
				int i = maxCounter;
				boolean clipFailure;
				do {
					clipFailure = false;
					try {
						final int xPixel = (int) (bitmap.getWidth() * rect.left);
						final int yPixel = (int) (bitmap.getHeight() * rect.top);
						final int pixelWidth = (int) (bitmap.getWidth() * rect.right) - xPixel;
						final int pixelHeight = (int) (bitmap.getHeight() * rect.bottom) - yPixel;
						out = Bitmap.createBitmap(bitmap, xPixel, yPixel, pixelWidth, pixelHeight);
					} catch (final OutOfMemoryError e) {
						clipFailure = true;
						Logger.verbose(TAG, "Out of memory", e);
					}
				} while (clipFailure && i-- > 0);
				if (bitmap != out) {
					bitmap.recycle();
				}
				return new BitmapDrawable(out);
			} else {
				return new BitmapDrawable(bitmap);
			}
		}
		Logger.verbose(TAG, "returning null on clipImage " + rect + ", " + bitmap);
		return null;
	}

	/**
	 * Initialize the Paint object.
	 */
	private void initPaint() {
		mediaPaint = new Paint();
		mediaPaint.setColor(Color.WHITE);
	}

	/**
	 * Composites gray border, white media and cropped image into one offscreen bitmap held by
	 * renderedDrawable. Runs only when there is an image source, a crop area and a bitmap. Any
	 * OutOfMemoryError or exception ends in handleLoadFailure.
	 */
	@SuppressWarnings("deprecation")
	private void renderImage() {
		Logger.info(
				TAG,
				"flags = "
						+ ((dirtyFlags & VIEW_RESIZED) != 0 ? "VIEW_RESIZED " : "")
						+ ((dirtyFlags & PAPER_SIZE_CHANGED) != 0 ? "PAPER_SIZE_CHANGED " : "")
						+ ((dirtyFlags & IMAGE_SIZE_CHANGED) != 0 ? "IMAGE_SIZE_CHANGED " : "")
						+ ((dirtyFlags & CROP_AREA_CHANGED) != 0 ? "CROP_AREA_CHANGED " : "")
						+ ((dirtyFlags & IMAGE_CHANGED) != 0 ? "IMAGE_CHANGED " : "") + "crop = " + printableArea
						+ " imageUri = " + imageUri);

		try {
			// A GONE view has no meaningful size to lay out the media in.
			if ((pdfMode || imageUri != null) && getVisibility() != View.GONE) {
				if (printableArea != null) {
					if (bitmap != null) {
						BitmapDrawable cropped;
						if ((dirtyFlags & VIEW_RESIZED) != 0) {
							dirtyFlags |= SIZE_FLAGS;
						}
						if ((dirtyFlags & PAPER_SIZE_CHANGED) != 0) {
							computeMediaRect();
							dirtyFlags |= IMAGE_SIZE_CHANGED; // propagate media change to imageRect
						}

						if ((dirtyFlags & IMAGE_SIZE_CHANGED) != 0) {
							computeImageRect();
						}
						// Runs after computeImageRect because the cropped drawable takes imageRect
						// as its bounds.
						if ((dirtyFlags & (IMAGE_SIZE_CHANGED | CROP_AREA_CHANGED | IMAGE_CHANGED)) != 0) {
							cropped = cropBitmap(printableArea, bitmap);
							cropped.setBounds(imageRect);
						} else {
							cropped = null;
						}
						// Sized to the view; a zero width or height makes createBitmap throw,
						// which the catch below reports as a failure.
						Bitmap bitmapDrawableBmp = Bitmap.createBitmap(getWidth(), getHeight(),
								Bitmap.Config.ARGB_8888);
						Logger.info(TAG,
								"bitmap Measures: width=" + bitmapDrawableBmp.getWidth() + ", height="
										+ bitmapDrawableBmp.getHeight());
						Canvas canvas = new Canvas(bitmapDrawableBmp);
						Paint paint = new Paint();
						paint.setColor(getResources().getColor(R.color.unified_background_light_gray));
						paint.setStyle(Paint.Style.FILL);
						//drawing the whole space
						if (cropped != null && cropped.getBitmap() != null) {
							canvas.drawRect(borderRect, paint);
							canvas.drawRect(mediaRect, mediaPaint);
							cropped.draw(canvas);
							renderedDrawable = new BitmapDrawable(bitmapDrawableBmp);
							renderedDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
							// The cropped pixels are already copied into bitmapDrawableBmp, so
							// both it and the source are freed here.
							cropped.getBitmap().recycle();
							//the original bitmap is no longer needed.
							bitmap.recycle();
							bitmap = null; // reset it again

							// With no flags and bitmap null, later onDraw calls just redraw
							// renderedDrawable until a new bitmap arrives.
							dirtyFlags = 0;
						} else {
							Logger.warning(TAG, "The image bitmap drawable is still null for unknown reasons.");
							handleLoadFailure();
						}
					}
				}
			}
		} catch (final OutOfMemoryError e) {
			Logger.warning(TAG, "Failed to allocate sample! Preview will not be shown!");
			handleLoadFailure();
		} catch (final Exception e) {
			Logger.warning(TAG, "Other exception", e);
			handleLoadFailure();
		}
	}

	/**
	 * Compute the location and size of the white rectangle that represents
	 * the media on which we are printing.
	 */
	private void computeMediaRect() {
		// Fits the media into the view keeping its aspect ratio, with a 3px border. Example:
		// 600x800 view, no padding, landscape 11x8.5 media: ratio 1.294 ≥ 0.75, so left 3, right
		// 597, height 594/1.294 = 459, top (800-459)/2 = 170, bottom 629; borderRect
		// (0,167,600,632).
		final float vw = getWidth();
		final float vh = getHeight();

		final float targetAspectRatio = vw / vh;

		float mediaAspectRatio;
		if (landscape) {
			mediaAspectRatio = mediaWidth / mediaHeight;
		} else {
			mediaAspectRatio = mediaHeight / mediaWidth;
		}

		// width is limitation -> use full width
		if (mediaAspectRatio >= targetAspectRatio) {
			mediaRect.left = getPaddingLeft() + 3; // 3px for border
			mediaRect.right = getWidth() - getPaddingRight() - 3;
			int mediaHeight = (int) (mediaRect.width() / mediaAspectRatio);
			mediaRect.top = (getHeight() - getPaddingTop() - getPaddingBottom() - mediaHeight) / 2;
			mediaRect.bottom = mediaHeight + mediaRect.top;
		}
		// height is limitation -> use full height
		else {
			mediaRect.top = getPaddingTop() + 3; // 3px for border
			mediaRect.bottom = getHeight() - getPaddingBottom() - 3;
			int mediaWidth = (int) (mediaAspectRatio * mediaRect.height());
			mediaRect.left = (getWidth() - getPaddingLeft() - getPaddingRight() - mediaWidth) / 2;
			mediaRect.right = mediaWidth + mediaRect.left;
		}

		borderRect = new Rect(mediaRect);
		borderRect.top -= 3;
		borderRect.left -= 3;
		borderRect.right += 3;
		borderRect.bottom += 3;

		int mediaWidth = mediaRect.right - mediaRect.left;
		if (observer != null) {
			observer.onMediaWidthChanged(mediaWidth);
		}
	}

	/**
	 * Compute the location and size of the white rectangle that represents
	 * the image on which we are printing.
	 */
	private void computeImageRect() {
		// The zero comparisons are always true, so the image rect equals the media rect exactly
		// when the image size equals the media size. Otherwise it is scaled by image/media and
		// centred, e.g. landscape, mediaRect 594x459, media 11x8.5, image 10x8: 540x432, offset 27
		// from the left.
		final boolean mediaSizeEqualPrintable = mediaWidth == imageWidth && mediaHeight == imageHeight;
		// the printable margins are all zero
		if (mediaSizeEqualPrintable && 0f == 0f && 0f == 0f && 0f == 0f && 0f == 0f) {
			imageRect.set(mediaRect);
		} else {
			int printableWidth;
			int printableHeight;
			if (landscape) {
				printableWidth = (int) (mediaRect.width() * imageWidth / mediaWidth);
				printableHeight = (int) (mediaRect.height() * imageHeight / mediaHeight);
			} else { // switch dimensions if portrait
				printableWidth = (int) (mediaRect.width() * imageHeight / mediaHeight);
				printableHeight = (int) (mediaRect.height() * imageWidth / mediaWidth);
			}

			float scale = mediaRect.width() / (landscape ? mediaWidth : mediaHeight);
			int printableLeftPadding = Math.round(0f * scale);
			int printableTopPadding = Math.round(0f * scale);
			int printableRightPadding = Math.round(0f * scale);
			int printableBottomPadding = Math.round(scale * 0f);

			imageRect.left = mediaRect.left + (mediaRect.width() - printableWidth) / 2;
			imageRect.right = imageRect.left + printableWidth;
			imageRect.top = mediaRect.top + (mediaRect.height() - printableHeight) / 2;
			imageRect.bottom = imageRect.top + printableHeight;

			if (mediaSizeEqualPrintable) {
				imageRect.left += printableLeftPadding;
				imageRect.top += printableTopPadding;
				imageRect.right -= printableRightPadding;
				imageRect.bottom -= printableBottomPadding;
			}
		}
	}

	/**
	 * Notify the listener that the image failed to load
	 */
	private void handleLoadFailure() {
		Logger.info(TAG, "callOnFailedToLoadImage");
		setFailedToLoadImage();
		if (observer != null) {
			observer.onImageLoadFailed();
		}
	}

	/**
	 * VIEW_RESIZED forces both rectangles to be recomputed later; a null printableArea keeps
	 * renderImage from drawing until a new crop is set.
	 */
	public void clearImage() {
		imageUri = null;
		printableArea = null;
		dirtyFlags |= VIEW_RESIZED;
	}

	/**
	 * In PDF mode the bitmap arrives through setPDFBitmap, so only a redraw is needed. Otherwise
	 * the media rect is computed now so the observer gets the width before decoding finishes;
	 * grayscale is read here, so setGrayscale must come first.
	 */
	public void loadImage(ProgressBar progressBar) {
		this.progressBar = progressBar;
		if (pdfMode) {
			postInvalidate();
		} else {
			computeMediaRect();
			loadTask = new BitmapLoadTask(getContext(), loadListener, grayscale);
			loadTask.executeOnExecutor(Executors.newCachedThreadPool(), imageUri);
		}
	}

	/**
	 * Recycle the resources held by the image display
	 */
	public void releaseResources() {
		Logger.info(TAG, "Recycling resources");
		if (!(pdfMode || loadTask == null)) {
			loadTask.cancel(true);
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (renderedDrawable != null && renderedDrawable.getBitmap() != null) {
			renderedDrawable.getBitmap().recycle();
		}
	}

	/**
	 * Get the rectangle describing the area on which we will print.
	 *
	 * @return rectangle describing area to print on.
	 */
	public Rect getMediaArea() {
		return mediaRect;
	}

	/**
	 * Horizontal gap between each view edge and the media, e.g. view 600, media 594 gives 3; 0
	 * while the media rect is empty.
	 */
	public int getMediaSizeDiff() {
		return this.mediaRect.isEmpty() ? 0 : (getWidth() - (mediaRect.right - mediaRect.left)) / 2;
	}

	/**
	 * Draw the print preview.
	 *
	 * @param canvas canvas on which the image is to be drawn.
	 */

	@Override
	public void onDraw(Canvas canvas) {
		// Rendering happens in onDraw so it uses the view's laid-out size.
		if (bitmap != null && !bitmap.isRecycled()) {
			if (progressBar != null && progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
			if (dirtyFlags != 0) {
				renderImage();
			}
		}
		if (renderedDrawable != null) {
			// ImageView.getColorFilter exists only from API 16; the view's filter is reapplied to
			// the composited drawable on each draw.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				renderedDrawable.setColorFilter(this.getColorFilter());
			}
			renderedDrawable.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requests the current size; before the first layout that is 0, so only EXACTLY specs give
		// the view a non-zero size.
		int width = getWidth();
		int height = getHeight();
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public void setFailedToLoadImage() {
		Logger.info(TAG, "setFailedToLoadImage");
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		// The error view is looked up among the parent's descendants, not this view's.
		View parent = (View) getParent();
		if (parent != null) {
			View preview_error = parent.findViewById(R.id.preview_error);
			if (preview_error != null) {
				preview_error.setVisibility(VISIBLE);
			}
		}
	}

	public void setGrayscale(boolean grayscale) {
		this.grayscale = grayscale;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Images come only through setImageURI or setPDFBitmap.
		throw new IllegalStateException("The image must be set via it's android.net.Uri");
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		throw new IllegalStateException("The image must be set via it's android.net.Uri");
	}

	@Override
    public void setImageResource(int resId) {
        throw new IllegalStateException("The image must be set via it's android.net.Uri");
    }

    /**
	 * Set the size of the image to be printed.
	 *
	 * @param width  the width of the image.
	 * @param height the height of the image.
	 */
	public void setImageSize(float width, float height) {
		if (width != imageWidth || height != imageHeight) {
			imageWidth = width;
			imageHeight = height;
			// Marks dirty only on an actual change and requests no redraw.
			dirtyFlags |= IMAGE_SIZE_CHANGED;
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		// Null and unchanged URIs are ignored; loading starts only in loadImage.
		if (uri != null && !uri.equals(imageUri)) {
			imageUri = uri;
			dirtyFlags |= IMAGE_CHANGED;
		}
	}

	/**
	 * Set the orientation of the print preview.
	 *
	 * @param landscape true if we are using landscape orientation.
	 */
	public void setLandscape(boolean landscape) {
		// Sets no dirty flag; the new orientation takes effect when another change triggers a
		// recompute.
		this.landscape = landscape;
	}

	/**
	 * Set the size of the media on which we are printing.
	 *
	 * @param width  the width of the media.
	 * @param height the height of the media.
	 */
	public void setMediaSize(float width, float height) {
		if (width != mediaWidth || height != mediaHeight) {
			mediaWidth = width;
			mediaHeight = height;
			dirtyFlags |= PAPER_SIZE_CHANGED;
		}
	}

	/**
	 * Set the observer notified of media width changes and preview failures.
	 */
	public void setObserver(PrintPreviewObserver observer) {
		Logger.info(TAG, "setObserver");
		this.observer = observer;
	}

	/**
	 * Switches to PDF mode; the view now owns bmp and recycles it after rendering. A null bitmap
	 * changes nothing.
	 */
	public void setPDFBitmap(final Bitmap bmp) {
		if (bmp != null) {
			this.pdfMode = true;
			bitmap = bmp;
			dirtyFlags |= IMAGE_CHANGED;
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			postInvalidate();
		}
	}

	public void setPDFMode(boolean pdfMode) {
		this.pdfMode = pdfMode;
	}

	/**
	 * Set the crop area from the provided rectangle
	 *
	 * @param cropBounds the RectF that defines the area to be cropped
	 */
	public void setPrintableAreaBounds(RectF cropBounds) {
		if (printableArea == null || !printableArea.equals(cropBounds)) {
			// Stored as a copy, so later changes to the caller's RectF do not affect the view.
			printableArea = new RectF(cropBounds);
			dirtyFlags |= CROP_AREA_CHANGED;
		}
	}
}
