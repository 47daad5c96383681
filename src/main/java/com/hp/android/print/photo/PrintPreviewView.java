/*
 * An ImageView that shows a preview of an image given only by Uri: a cropped part of the decoded
 * bitmap is drawn over a white rectangle fitted inside the view. setImageURI, setContentSize,
 * setScaledSize, setDisplayRect and onSizeChanged each record what changed as a bit in dirtyFlags
 * and call invalidate. onDraw then decodes the image and computes imageRect and drawBounds from
 * those bits. It crops with clipBitmap, composes the result into a view-sized bitmap kept in
 * previewDrawable, and clears the bits. While no bit is set, onDraw only redraws the cached
 * preview, and each failure along the way is reported through the listener's onError.
 */
package com.hp.android.print.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hp.android.print.BitmapLoader;
import com.hp.android.print.DecodeOptions;

public class PrintPreviewView extends ImageView {

    /**
     * The composed, view-sized preview that every onDraw paints. Its bitmap is recycled before a
     * new preview is built.
     */
    private BitmapDrawable previewDrawable;
    /**
     * Content size from setContentSize. It sets the aspect ratio of imageRect and is the
     * denominator when scaled sizes and crop margins are converted to view pixels.
     */
    private float imageWidth = 0;
    private float imageHeight = 0;
    /**
     * Compared with the content size in onDraw: equal values mean full size.
     */
    private float scaledWidth = 0;
    private float scaledHeight = 0;
    private PreviewListener listener;
    private Paint paint;
    private Rect imageRect = new Rect();
    private Rect drawBounds = new Rect();
    /**
     * Crop region as fractions of the decoded bitmap's width and height, as used by clipBitmap.
     * While it is null, onDraw renders nothing new.
     */
    private RectF displayRect;
    private DecodeOptions decodeOptions = new DecodeOptions();
    /**
     * True when the decoded image is wider than it is tall. It decides whether the content width
     * or height runs horizontally in the view.
     */
    private boolean landscape = false;
    private Uri imageUri = null;
    /**
     * Bitmask of pending changes. Zero means previewDrawable is current and onDraw skips
     * rendering.
     */
    private int dirtyFlags = 0;
    private static final int DIRTY_FLAG_CONTENT_SIZE = 1 << 0;
    private static final int DIRTY_FLAG_SCALED_SIZE = 1 << 1;
    private static final int DIRTY_FLAG_CONTENT_OPTIONS = 1 << 2;
    private static final int DIRTY_FLAG_IMAGE = 1 << 3;
    /**
     * Set by onSizeChanged. onDraw expands it into both the content-size and the scaled-size bits.
     */
    private static final int DIRTY_FLAG_SIZE = 1 << 4;
    private float cropLeft = 0;
    private float cropRight = 0;
    private float cropTop = 0;
    private float cropBottom = 0;

    public PrintPreviewView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PrintPreviewView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Returns a drawable of the part of bitmapIn that the fractional bounds select. Example:
     * bounds (0.25, 0, 0.75, 1) on an 800x600 bitmap gives left 200, top 0, width 600-200=400 and
     * height 600. A null argument yields null. When a separate bitmap is produced, the source is
     * recycled, so the caller must not use bitmapIn afterwards.
     */
    private static BitmapDrawable clipBitmap(final RectF bounds, final Bitmap bitmapIn) {
        BitmapDrawable drawableOut = null;
        if (bitmapIn != null && bounds != null) {
            if (bounds.width() == 0 || bounds.height() == 0) {
                // Zero-width or zero-height bounds mean no crop, so the whole bitmap is wrapped.
                drawableOut = new BitmapDrawable(bitmapIn);
            } else {
                Bitmap bitmap = null;
                // retry the crop when memory runs out
                for (int i = 5, fail;; i--) {
                    fail = 0;
                    try {
                        final int left = (int) (bounds.left * bitmapIn.getWidth());
                        final int top = (int) (bounds.top * bitmapIn.getHeight());
                        bitmap = Bitmap.createBitmap(bitmapIn, left, top,
                                (int) (bounds.right * bitmapIn.getWidth()) - left,
                                (int) (bounds.bottom * bitmapIn.getHeight()) - top);
                    } catch (OutOfMemoryError e) {
                        Log.e(PrintPreviewView.class.getSimpleName(), "Out of memory", e);
                        fail = 1;
                    }
                    // Stops on success or after the try made with i at 0, so at most six tries
                    // run. If all of them fail, bitmap stays null and the returned drawable holds
                    // no bitmap, which onDraw checks through getBitmap().
                    if (fail == 0 || i <= 0) {
                        break;
                    }
                }
                // Bitmap.createBitmap may return the source itself when the region covers all of
                // it. Only a distinct copy allows the source to be recycled.
                if (bitmapIn != bitmap) {
                    bitmapIn.recycle();
                }
                drawableOut = new BitmapDrawable(bitmap);
            }
        } else {
            drawableOut = null;
            final String message = "returning null on clipImage " + bounds + ", " + bitmapIn;
        }
        return drawableOut;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    /**
     * Returns the view's own copy rather than a new one, and changing it does not set any dirty
     * bit.
     */
    public final RectF getDisplayRect() {
        return displayRect;
    }

    public final void setContentSize(final float width, final float height) {
        if (width != imageWidth || height != imageHeight) {
            // if the width or height has changed we must update the rectangles
            // and scaledWidth, scaledHeight;
            imageWidth = width;
            imageHeight = height;
            // Only a real change reaches here, so repeated calls with equal values cause no
            // reload.
            dirtyFlags |= DIRTY_FLAG_CONTENT_SIZE;
            invalidate();
        }
    }

    public final void setDisplayRect(final RectF rectIn) {
        if (displayRect == null || !displayRect.equals(rectIn)) {
            // Copies rectIn so later changes by the caller cannot alter the stored region. The
            // first call is always accepted because displayRect starts null.
            displayRect = new RectF(rectIn);
            dirtyFlags |= DIRTY_FLAG_CONTENT_OPTIONS;
            invalidate();
        }
    }

    public final void setListener(final PreviewListener listenerIn) {
        listener = listenerIn;
    }

    public final void setScaledSize(final float width, final float height) {
        if (width != scaledWidth || height != scaledHeight) {
            // if the width or height has changed we must update the rectangles
            // and scaledWidth, scaledHeight;
            scaledWidth = width;
            scaledHeight = height;
            // Same pattern as setContentSize. Equal values are ignored and a change forces the
            // draw bounds to be recomputed.
            dirtyFlags |= DIRTY_FLAG_SCALED_SIZE;
            invalidate();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(final Canvas canvas) {
        // Renders only when something is dirty, a Uri is set, the view is not GONE and a display
        // rect exists. Each break render jumps to drawing whatever previewDrawable holds and
        // leaves dirtyFlags set, so the next onDraw tries again.
        render: if (dirtyFlags != 0 && imageUri != null && getVisibility() != View.GONE
                && displayRect != null) {
            // if we don't have an image or a display rect, we can't
            // scale the image properly
            try {
                final BitmapFactory.Options bitmapOptions = BitmapLoader.decodeBounds(imageUri, getContext()
                        .getContentResolver());
                // Only the decoded bounds are read here, to learn the orientation. A square image
                // counts as not landscape.
                landscape = Math.abs(bitmapOptions.outWidth) > Math.abs(bitmapOptions.outHeight);
            } catch (Exception e) {
                Log.e(PrintPreviewView.class.getSimpleName(),
                        "Unexpected error decoding image bounds.", e);
                if (listener != null) {
                    listener.onError();
                }
                break render;
            }

            // release the bitmap backing the previous preview
            Bitmap bitmap = null;
            // Frees the old preview before decoding to lower peak memory. previewDrawable is
            // nulled so that, if a later step fails, onDraw does not paint a recycled bitmap.
            if (previewDrawable != null) {
                bitmap = previewDrawable.getBitmap();
                previewDrawable = null;
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

            // load the image bitmap, retrying when memory runs out
            int attempts = 5;
            while (true) {
                boolean retry = false;
                try {
                    bitmap = BitmapLoader.decodeBitmap(imageUri, getContext().getContentResolver(),
                            decodeOptions);
                } catch (OutOfMemoryError e) {
                    Log.e(PrintPreviewView.class.getSimpleName(), "Out of memory", e);
                    System.gc();
                    retry = true;
                } catch (Exception e) {
                    Log.e(PrintPreviewView.class.getSimpleName(),
                            "Unexpected error making image bitmap.", e);
                    if (listener != null) {
                        listener.onError();
                    }
                    break render;
                }
                // attempts-- tests the value before decrementing, so up to six decodes run, each
                // out-of-memory failure followed by System.gc.
                if (!retry || attempts-- <= 0) {
                    break;
                }
            }
            if (attempts == 0 && listener != null) {
                listener.onError();
            }
            // Also catches a decoder that returns null without throwing.
            if (bitmap == null) {
                Log.e(PrintPreviewView.class.getSimpleName(),
                        "Bitmap is still null after all the retries.");
                if (listener != null) {
                    listener.onError();
                }
                break render;
            }

            // A new view size invalidates both the content rectangle and the draw bounds.
            if ((dirtyFlags & DIRTY_FLAG_SIZE) != 0) {
                dirtyFlags |= DIRTY_FLAG_CONTENT_SIZE | DIRTY_FLAG_SCALED_SIZE;
            }

            // recompute the rectangle the content occupies inside the view
            if ((dirtyFlags & DIRTY_FLAG_CONTENT_SIZE) != 0) {
                // For a portrait image contentAspect is height over width, so the content's long
                // side follows the image's orientation.
                final float viewAspect = (float) getWidth() / (float) getHeight();
                final float contentAspect;
                if (landscape) {
                    contentAspect = imageWidth / imageHeight;
                } else {
                    contentAspect = imageHeight / imageWidth;
                }
                int dim;
                // Example: a 400x300 view with no padding has viewAspect 1.333, and landscape
                // content 6x4 has contentAspect 1.5. The content fills the width: dim = 400/1.5 =
                // 266, top = (300-266)/2 = 17 and bottom = 283.
                if (contentAspect >= viewAspect) {
                    // the content is wider/flatter than the view
                    imageRect.left = getPaddingLeft();
                    imageRect.right = getWidth() - getPaddingRight();
                    dim = (int) ((float) imageRect.width() / contentAspect);
                    imageRect.top = (getHeight() - getPaddingTop() - getPaddingBottom() - dim) / 2;
                    imageRect.bottom = imageRect.top + dim;
                } else {
                    // the content is taller/skinnier than the view
                    imageRect.top = getPaddingTop();
                    imageRect.bottom = getHeight() - getPaddingBottom();
                    // Example: contentAspect 1.0 in the same 400x300 view fills the height: dim =
                    // 300 and left = (400-300)/2 = 50.
                    dim = (int) ((float) imageRect.height() * contentAspect);
                    imageRect.left = (getWidth() - getPaddingLeft() - getPaddingRight() - dim) / 2;
                    imageRect.right = imageRect.left + dim;
                }
                // A new imageRect makes the old drawBounds stale, so they are recomputed below.
                dirtyFlags |= DIRTY_FLAG_SCALED_SIZE;
            }
            if ((dirtyFlags & DIRTY_FLAG_SCALED_SIZE) != 0) {
                // When full size with no crop, the image fills imageRect exactly.
                final boolean fullSize = imageWidth == scaledWidth && imageHeight == scaledHeight;
                // if it's not a proportional scale/crop or we want it all
                final int scaledImageWidth;
                final int scaledImageHeight;
                if (fullSize && cropLeft == 0 && cropTop == 0 && cropRight == 0 && cropBottom == 0) {
                    drawBounds.set(imageRect);
                } else {
                    // Scaled sizes map onto the view axes with the same orientation swap as
                    // contentAspect. Example: landscape, imageRect 400x266, content 6x4 and scaled
                    // 3x2 give a 200x133 rectangle.
                    if (landscape) {
                        scaledImageWidth = (int) ((float) imageRect.width() * scaledWidth / imageWidth);
                        scaledImageHeight = (int) ((float) imageRect.height() * scaledHeight / imageHeight);
                    } else {
                        scaledImageWidth = (int) ((float) imageRect.width() * scaledHeight / imageHeight);
                        scaledImageHeight = (int) ((float) imageRect.height() * scaledWidth / imageWidth);
                    }
                    final float scale;
                    if (landscape) {
                        // View pixels per content unit along the horizontal axis, used to turn
                        // crop margins into pixels. Example: 400/6 ≈ 66.7, so a crop of 0.5
                        // becomes round(33.3) = 33.
                        scale = imageRect.width() / imageWidth;
                    } else {
                        scale = imageRect.width() / imageHeight;
                    }
                    final int cl = Math.round(cropLeft * scale);
                    final int cr = Math.round(cropRight * scale);
                    final int ct = Math.round(cropTop * scale);
                    final int cb = Math.round(cropBottom * scale);
                    // Centres the scaled rectangle inside imageRect. With the 200x133 example,
                    // left = 0 + (400-200)/2 = 100.
                    drawBounds.left = imageRect.left + (imageRect.width() - scaledImageWidth) / 2;
                    drawBounds.right = drawBounds.left + scaledImageWidth;
                    drawBounds.top = imageRect.top + (imageRect.height() - scaledImageHeight) / 2;
                    drawBounds.bottom = drawBounds.top + scaledImageHeight;
                    if (fullSize) {
                        // if it's a uniform scale (full size) we can apply the
                        // crop to the bounds
                        drawBounds.left += cl;
                        drawBounds.top += ct;
                        drawBounds.right -= cr;
                        drawBounds.bottom -= cb;
                    }
                }
            }

            // Every bit that can be set leads into this branch, because both size bits force
            // DIRTY_FLAG_SCALED_SIZE above. clipBitmap may recycle the decoded bitmap, so it is
            // not touched after this call.
            BitmapDrawable tileCrop = null;
            // if the display options have changed, or this is a brand new
            // image, the image needs to be recaptured
            if ((dirtyFlags & (DIRTY_FLAG_SCALED_SIZE
                    | DIRTY_FLAG_CONTENT_OPTIONS | DIRTY_FLAG_IMAGE)) != 0) {
                // make the small crop of the bitmap for draw
                tileCrop = clipBitmap(displayRect, bitmap);
                // The crop is stretched into drawBounds when drawn.
                tileCrop.setBounds(drawBounds);
            }

            Bitmap retVal = null;
            // bitmap covering the whole view, retried when memory runs out
            int mediaAttempts = 5;
            // Full-view ARGB_8888 target for the composed preview, with the same six-try,
            // gc-between-tries loop as the decode.
            while (true) {
                boolean retry = false;
                try {
                    retVal = Bitmap
                            .createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    Log.e(PrintPreviewView.class.getSimpleName(), "Out of memory", e);
                    System.gc();
                    retry = true;
                } catch (Exception e) {
                    Log.e(PrintPreviewView.class.getSimpleName(),
                            "Unexpected error creating media bitmap.", e);
                    if (listener != null) {
                        listener.onError();
                    }
                    break render;
                }
                if (!retry || mediaAttempts-- <= 0) {
                    break;
                }
            }
            if (mediaAttempts == 0 || retVal == null) {
                Log.e(PrintPreviewView.class.getSimpleName(),
                        "Media bitmap is still null after all the retries.");
                if (listener != null) {
                    listener.onError();
                }
                break render;
            }

            final Canvas bitmapCanvas = new Canvas(retVal);
            // paint is white, so imageRect is painted as a white page behind the image.
            bitmapCanvas.drawRect(imageRect, paint);

            if (tileCrop == null || tileCrop.getBitmap() == null) {
                Log.e(PrintPreviewView.class.getSimpleName(),
                        "The image bitmap drawable is still null for unknown reasons.");
                if (listener != null) {
                    listener.onError();
                }
                break render;
            }

            // Draws the crop on top of the white page, inside drawBounds.
            tileCrop.draw(bitmapCanvas);
            previewDrawable = new BitmapDrawable(retVal);
            // Sized to the whole view, so the preview is drawn one to one in later onDraw calls.
            previewDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
            // The crop's pixels now live in retVal, so its bitmap can be freed. Clearing
            // dirtyFlags marks the preview current.
            tileCrop.getBitmap().recycle();

            dirtyFlags = 0;
        }

        // Runs on every draw, including when rendering was skipped or stopped early.
        if (previewDrawable != null) {
            previewDrawable.draw(canvas);
        }
        System.gc();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ImageView#onMeasure(int, int) Determine the control size.
     * We take the best available size of the pre-requisites we need.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Uses the current size as the wanted size. Before the first layout that is 0, so with
        // AT_MOST or UNSPECIFIED specs the view measures as 0, and only EXACTLY specs give it a
        // size.
        final int heightMeasure = resolveSize(getHeight(), heightMeasureSpec);
        final int widthMeasure = resolveSize(getWidth(), widthMeasureSpec);
        setMeasuredDimension(widthMeasure, heightMeasure);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(final int width, final int height, final int oldw, final int oldh) {
        // Only marks the change. The layout work happens in the next onDraw, which invalidate
        // schedules.
        dirtyFlags |= DIRTY_FLAG_SIZE;
        invalidate();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ImageView#setImageBitmap(android.graphics.Bitmap) only
     * supporting image as a URI, so throw an exception
     */
    @Override
    public void setImageBitmap(final Bitmap bm) {
        // ImageView's own bitmap, drawable and resource paths all throw, because onDraw paints
        // only what it builds from imageUri.
        throw new IllegalStateException("The image must be set via it's android.net.Uri");
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.
     * Drawable) only supporting image as a URI, so throw an exception
     */
    @Override
    public void setImageDrawable(final Drawable drawable) {
        throw new IllegalStateException("The image must be set via it's android.net.Uri");
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ImageView#setImageResource(int) only supporting image as a
     * URI, so throw an exception
     */
    @Override
    public void setImageResource(final int resId) {
        throw new IllegalStateException("The image must be set via it's android.net.Uri");
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ImageView#setImageURI(android.net.Uri
     * ) only stores the URI and marks the image dirty
     */
    @Override
    public void setImageURI(final Uri uri) {
        // A null or unchanged Uri is ignored, so setting the same Uri again does not reload the
        // image.
        if (uri != null && !uri.equals(imageUri)) {
            imageUri = uri;
            dirtyFlags |= DIRTY_FLAG_IMAGE;
            invalidate();
        }
    }

}
