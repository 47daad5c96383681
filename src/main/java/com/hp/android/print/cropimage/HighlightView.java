/*
 * Models one crop rectangle drawn over an image view: it keeps the rectangle in image coordinates,
 * maps it through a display matrix to screen pixels for drawing and hit tests, and applies drag
 * distances either as a move or as an edge resize. setup must be called before any other method,
 * as it supplies the matrix, the bounds the rectangle is clamped to, the maximum rectangle, the
 * aspect lock and the paints. hitTest turns a touch point into an edge mask or MOVE, and
 * resizeOrMove takes such a value and a drag distance in screen pixels and converts it to image
 * space. Each change recomputes displayRect and invalidates the view, so draw shows the shaded
 * outside area, the outline and the handles.
 */
package com.hp.android.print.cropimage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;

import com.hp.android.print.R;

class HighlightView {

	@SuppressWarnings("unused")
	private static final String TAG = "HighlightView";
	/**
	 * hitTest ORs edge bits onto GROW_NONE, so a left-edge hit returns GROW_NONE|GROW_LEFT_EDGE;
	 * resizeOrMove tests edges by mask and compares whole values only against GROW_NONE and MOVE.
	 */
	public static final int GROW_NONE = (1 << 0);
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_RIGHT_EDGE = (1 << 2);
	public static final int GROW_TOP_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	public static final int MOVE = (1 << 5);

	/**
	 * View the highlight draws into and invalidates; also the source of resources and padding.
	 */
	View view;

	enum ModifyMode {
		None, Move, Grow, Fixed, Scale, PageMove
	};
	
	private final Paint insideFill = new Paint();
	private final Paint outsideFill = new Paint();
	boolean hidden;
	boolean focused;
	/**
	 * Copy of the matrix given to setup, mapping cropRect in image space to displayRect in screen
	 * pixels.
	 */
	Matrix displayMatrix;
	private int outlineColor;
	private final Paint outlinePaint = new Paint();
	private final Paint handlePaint = new Paint();
	RectF cropCopy;
	Rect displayRect;
	RectF cropRect;
	private boolean showGuides = false;
	/**
	 * Limit read by adjustCropRect: its right and bottom are compared against the resized
	 * rectangle's width and height.
	 */
	RectF maxCropRect;
	RectF initialRect;
	private ModifyMode mode = ModifyMode.None;
	/**
	 * Rectangle, in the same space as cropRect, that moves and resizes are kept inside.
	 */
	private RectF imageBounds;
	/**
	 * Ratio from setAspectRatio; it is only applied while fixedAspect is on.
	 */
	private float aspectRatio;
	private boolean fixedAspect = false;
	private boolean circular = false;
	private Drawable indicator;

	public HighlightView(View ctx) {
		view = ctx;
	}

	/**
	 * Shrinks r by the view's padding, scaling the padding on the longer axis by the view's
	 * aspect; padding 10 on a 300x200 view trims 10 from top and bottom and 15 from left and
	 * right.
	 */
	private void adjustForPadding(Rect r) {
		if (view.getWidth() > view.getHeight()) {
			float ratio = (float) view.getWidth() / (float) view.getHeight();
			r.top += view.getPaddingTop();
			r.bottom -= view.getPaddingBottom();
			r.right -= view.getPaddingRight() * ratio;
			r.left += view.getPaddingLeft() * ratio;
		} else {
			float ratio = (float) view.getHeight() / (float) view.getWidth();
			r.right -= view.getPaddingRight();
			r.left += view.getPaddingLeft();
			r.top += view.getPaddingTop() * ratio;
			r.bottom -= view.getPaddingBottom() * ratio;
		}
	}

	/**
	 * Maps a copy of cropRect through displayMatrix and rounds each edge, leaving cropRect itself
	 * unchanged.
	 */
	private Rect computeDisplayRect() {
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right,
				cropRect.bottom);
		displayMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top),
				Math.round(r.right), Math.round(r.bottom));
	}

	private void loadIndicator() {
		indicator = view.getResources().getDrawable(
				R.drawable.indicator_autocrop);
	}

	// Determines which edges are hit by the point at the specified
	// coords. Returns a mask of the GROW_* edges that are hit, MOVE when the
	// point is inside, or GROW_NONE.
	public int hitTest(float x, float y) {
		int retval = GROW_NONE;

		Rect r = computeDisplayRect();

		if (this.mode == ModifyMode.Fixed) {
			return GROW_NONE;
		}

		if (this.circular) {
			float dX = x - r.centerX();
			float dY = y - r.centerY();
			int d = (int) Math.sqrt(dX * dX + dY * dY);

			// The radius comes from the stored displayRect while the centre comes from the freshly
			// computed r; a point within 20 px of the circle's edge grows the edge on its dominant
			// axis.
			int radius = displayRect.width() / 2;

			if (Math.abs(d - radius) <= 20) {

				if (Math.abs(dY) > Math.abs(dX)) {

					retval = dY < 0 ? GROW_TOP_EDGE : GROW_BOTTOM_EDGE;
				} else {
					retval = dX < 0 ? GROW_LEFT_EDGE : GROW_RIGHT_EDGE;
				}

			} else if (d < radius) {
				retval = MOVE;
			}
		} else {
			// Check whether the cursor is around one of the 4 edges (within
			// a tolerance)
			final int DELTA = 20;

			// The edge bands reach 20 px past the corners so one touch can set two edge bits: a
			// touch at (r.left + 5, r.top - 5) sets both LEFT and TOP.
			boolean verticalCheck = (y >= r.top - DELTA && y < r.bottom + DELTA);
			boolean horizCheck = (x >= r.left - DELTA && x < r.right + DELTA);

			if ((Math.abs(r.left - x) < DELTA) && verticalCheck) {
				retval |= GROW_LEFT_EDGE;
			}

			if ((Math.abs(r.right - x) < DELTA) && verticalCheck) {
				retval |= GROW_RIGHT_EDGE;
			}

			if ((Math.abs(r.top - y) < DELTA) && horizCheck) {
				retval |= GROW_TOP_EDGE;
			}

			if ((Math.abs(r.bottom - y) < DELTA) && horizCheck) {
				retval |= GROW_BOTTOM_EDGE;
			}

			// Check that the point is in the inside of the crop rectangle
			// in order to move it.
			if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
				retval = MOVE;
			}
		}

		return retval;
	}

	public void setAspectRatio(float x) {
		this.aspectRatio = x;
	}

	/**
	 * dx and dy arrive in screen pixels and are scaled by cropRect size over display size, so a
	 * 200-wide crop shown 100 px wide turns a 10 px drag into 20 image units. Edge drags zero the
	 * axis not hit and negate left and top deltas, so dragging any edge outward grows the
	 * rectangle, because adjustCropRect resizes about the centre.
	 */
	void resizeOrMove(int edge, float dx, float dy) {

		Rect r = computeDisplayRect();
		if (edge == GROW_NONE) {
			return;
		}

		if (edge == MOVE) {
			// Convert to image space before sending to moveBy()
			moveBy(dx * (cropRect.width() / r.width()),
					dy * (cropRect.height() / r.height()));
		} else {

			if (((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) != 0)) {
				dx = dx * (cropRect.width() / r.width());
			} else {
				dx = 0;
			}

			if (((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) != 0)) {
				dy = dy * (cropRect.height() / r.height());
			} else {
				dy = 0;
			}

			dx *= ((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1;
			dy *= ((edge & GROW_TOP_EDGE) != 0) ? -1 : 1;
			adjustCropRect(dx, dy);
		}
	}

	/**
	 * Draws nothing while hidden or in Fixed, Scale or PageMove mode. Unfocused, only a black
	 * outline is drawn. Focused, the padded view area outside the crop shape is shaded, then the
	 * outline and either the circular indicator or the handles go on top.
	 */
	protected void draw(Canvas canvas) {
		if (this.hidden) {
			return;
		}
		if (this.mode == ModifyMode.Fixed || this.mode == ModifyMode.Scale || this.mode == ModifyMode.PageMove) {
			return;
		}

		canvas.save();

		Path path = new Path();
		if (!isFocused()) {
			outlinePaint.setColor(Color.BLACK);
			canvas.drawRect(displayRect, outlinePaint);
		} else {
			Rect viewDrawingRect = new Rect();
			view.getDrawingRect(viewDrawingRect);

			adjustForPadding(viewDrawingRect);
			if (this.circular) {
				float width = displayRect.width();
				float height = displayRect.height();

				path.addCircle(displayRect.left + width / 2f,
						displayRect.top + height / 2f, width / 2f,
						Path.Direction.CW);
				outlinePaint.setColor(0xFFEF04D6);
			} else {
				path.addRect(new RectF(this.displayRect), Path.Direction.CW);
				outlinePaint.setColor(outlineColor);
			}
			// The DIFFERENCE clip keeps only the area outside the crop shape, so the fill darkens
			// everything but the selection.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewDrawingRect, isFocused() ? insideFill
					: outsideFill);

			// Restoring before stroking lets the full outline draw, including the half of the
			// stroke that falls inside the clipped shape.
			canvas.restore();

			canvas.drawPath(path, outlinePaint);

			if (this.circular) {
				int w = indicator.getIntrinsicWidth();
				int h = indicator.getIntrinsicHeight();

				// Puts the indicator on the circle at 45 degrees up and to the right: x is radius
				// times cos 45°, so a 200 px wide circle gives x 71, and the indicator is centred
				// on that point.
				int x = (int) Math.round(displayRect.width() / 2.0 * Math.cos(Math.PI / 4D));
				int left = displayRect.left + displayRect.width() / 2 + x - w / 2;
				int top = displayRect.top + displayRect.height() / 2 - x - h / 2;

				indicator.setBounds(left, top, left
						+ indicator.getIntrinsicWidth(), top
						+ indicator.getIntrinsicHeight());
				indicator.draw(canvas);
			} else {
				if (this.mode == ModifyMode.None || this.mode == ModifyMode.Grow || this.mode == ModifyMode.Move) {
					final int d = 20;
					int centerX = displayRect.left + (displayRect.right - displayRect.left) / 2;
					int centerY = displayRect.top + (displayRect.bottom - displayRect.top) / 2;
					// Edge-midpoint dots appear only with showGuides, which setup turns on for
					// free-form crops; the four corner dots are drawn in all three of these modes.
					if (this.showGuides) {
						canvas.drawCircle(centerX, displayRect.top, d / 3,
								handlePaint);

						canvas.drawCircle(centerX, displayRect.bottom, d / 3,
								handlePaint);

						canvas.drawCircle(displayRect.left, centerY, d / 3,
								handlePaint);

						canvas.drawCircle(displayRect.right, centerY, d / 3,
								handlePaint);					
					}
					
					canvas.drawCircle(displayRect.left, displayRect.top, d / 2,
							handlePaint);

					canvas.drawCircle(displayRect.right, displayRect.top, d / 2,
							handlePaint);

					canvas.drawCircle(displayRect.left, displayRect.bottom,
							d / 2, handlePaint);

					canvas.drawCircle(displayRect.right, displayRect.bottom,
							d / 2, handlePaint);
				}
			}
		}
	}

	/**
	 * A circular crop forces the aspect lock. The caller's cropRect object is kept and edited in
	 * place, while imageRect is copied into imageBounds; guides are shown only when the aspect is
	 * free.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, RectF maxRect,
			boolean circle, boolean fixedAspect) {
		if (circle) {
			fixedAspect = true;
		}

		displayMatrix = new Matrix(m);

		initialRect = new RectF(cropRect);
		this.cropRect = cropRect;
		this.imageBounds = new RectF(imageRect);
		this.fixedAspect = fixedAspect;
		this.circular = circle;

		displayRect = computeDisplayRect();

		insideFill.setARGB(125, 50, 50, 50);
		outsideFill.setARGB(125, 50, 50, 50);

		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		this.outlineColor = view.getResources().getColor(R.color.unified_background_blue);
		handlePaint.setColor(this.outlineColor);
		handlePaint.setAntiAlias(true);
		this.mode = ModifyMode.None;
		this.maxCropRect = maxRect;

		setShowGuides(!fixedAspect);

		loadIndicator();
	}

	public void updateCropRect(RectF rect) {
		// Copies rect in without clamping it to imageBounds, then refreshes the display.
		cropRect.set(rect);
		displayRect = computeDisplayRect();
		view.invalidate();
	}

	public void setMode(ModifyMode mode) {

		// Invalidates only on a real change, so draw picks up a mode that hides or shows the
		// overlay.
		if (mode != this.mode) {
			this.mode = mode;
			view.invalidate();
		}
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isFocused() {
		return this.focused;
	}

	public ModifyMode getMode() {
		return mode;
	}

	/**
	 * Offsets cropRect and then pushes it back inside imageBounds, first from the left and top,
	 * then from the right and bottom. E.g. in bounds 0..300 wide, a 100-wide rect moved to left
	 * 250 is shifted by -50 to left 200.
	 */
	void moveBy(float dx, float dy) {
		Rect invalRect = new Rect(this.displayRect);

		cropRect.offset(dx, dy);

		// Put the cropping rectangle inside image rectangle
		cropRect.offset(
				Math.max(0, this.imageBounds.left - this.cropRect.left),
				Math.max(0, this.imageBounds.top - this.cropRect.top));

		cropRect
				.offset(Math.min(0,
						this.imageBounds.right - this.cropRect.right), Math
						.min(0,
								this.imageBounds.bottom - this.cropRect.bottom));

		this.displayRect = computeDisplayRect();
		invalRect.union(this.displayRect);
		invalRect.inset(-10, -10);

		view.invalidate();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Truncates each edge to whole pixels and returns a new Rect on every call, so callers may
	 * change it freely.
	 */
	@NonNull Rect getCropRect() {
		return new Rect((int) this.cropRect.left, (int) this.cropRect.top,
				(int) this.cropRect.right, (int) this.cropRect.bottom);
	}

	/**
	 * Grows or shrinks cropRect about its centre by deltaX on each side horizontally and deltaY
	 * vertically. With the aspect lock, the ratio is forced to at most 1 for portrait bounds and
	 * at least 1 for landscape bounds, and the dragged axis sets the other; e.g. aspect 1.5 in
	 * landscape with deltaX 30 gives newY 20.
	 */
	void adjustCropRect(float deltaX, float deltaY) {

		float newY = 0;
		float newX = 0;

		float aspect = this.aspectRatio;

		if (fixedAspect) {
			if(this.imageBounds.width() <= this.imageBounds.height()){
				// Portrait
				aspect = Math.min(aspect, 1/aspect);
			}else{
			// Landscape
				aspect = Math.max(aspect, 1/aspect);
			}

			if (deltaX != 0) {
				newY = deltaX / aspect;
				newX = deltaX;
			} else if (deltaY != 0) {
				newX = deltaY * aspect;
				newY = deltaY;
			}
		} else {
			newX = deltaX;
			newY = deltaY;
		}

		RectF adjRect = new RectF(this.cropRect);

		// Crop rect can't be off-image.
		// If the result goes off-image, cap the crop window
		if (newX > 0) {
			if (adjRect.width() + 2 * newX > this.imageBounds.width()) {
				newX = (this.imageBounds.width() - adjRect.width()) / 2F;
				if (fixedAspect) {
					newY = newX / aspect;
				}
			}
		}

		if (newY > 0) {
			if (adjRect.height() + 2 * newY > this.imageBounds.height()) {
				newY = (this.imageBounds.height() - adjRect.height()) / 2F;
				if (fixedAspect) {
					newX = newY * aspect;
				}
			}
		}

		adjRect.inset(-newX, -newY);

		// The change is applied only when each axis that moves ends up larger than maxCropRect's
		// right or bottom value; otherwise cropRect stays as it was, so with a 150x150 maximum at
		// the origin a resize leaving the width at 150 or less is dropped.
		if ((newX == 0 || !(adjRect.right - adjRect.left <= maxCropRect.right))
				&& (newY == 0 || !(adjRect.bottom - adjRect.top <= maxCropRect.bottom))) {

			// Don't let the cropping window shrink too small
			float MIN_WIDTH = 25f;
			// Widens symmetrically to MIN_WIDTH 25 and, with the lock, raises the height to 25 /
			// aspect.
			if (adjRect.width() < MIN_WIDTH) {
				adjRect.inset(-(MIN_WIDTH - adjRect.width()) / 2F, 0);
			}

			float MIN_HEIGHT = MIN_WIDTH;
			if (fixedAspect) {
				MIN_HEIGHT = MIN_WIDTH / aspect;
			}
			if (adjRect.height() < MIN_HEIGHT) {
				adjRect.inset(0, -(MIN_HEIGHT - adjRect.height()) / 2F);
			}

			// Tweak the position if we hit the edge of the image

			if (adjRect.left < this.imageBounds.left) {
				adjRect.offset(this.imageBounds.left - adjRect.left, 0);
			} else if (adjRect.right > this.imageBounds.right) {
				adjRect.offset(-(adjRect.right - this.imageBounds.right), 0);
			}

			if (adjRect.top < this.imageBounds.top) {
				adjRect.offset(0, this.imageBounds.top - adjRect.top);
			} else if (adjRect.bottom > this.imageBounds.bottom) {
				adjRect.offset(0, -(adjRect.bottom - this.imageBounds.bottom));
			}

			this.cropRect.set(adjRect);
			this.displayRect = computeDisplayRect();
			view.invalidate();
		}
	}

	public void setShowGuides(boolean b) {
		showGuides = b;
	}

	/**
	 * Returns a copy in image space, so changes to it do not touch the live rectangle.
	 */
	public RectF getCropRectF() {
		return new RectF(cropRect.left, cropRect.top, cropRect.right,
				cropRect.bottom);
	}

	/**
	 * Recomputes displayRect from cropRect through the matrix given at setup, without invalidating
	 * the view.
	 */
	public void refreshDisplayRect() {
		this.displayRect = computeDisplayRect();
	}

}
