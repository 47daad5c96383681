/*
 * Draws a supply level as a horizontal bar with one stripe per supply colour, taken from the dark
 * colour scheme. onMeasure sizes the height from the colour count. onDraw renders into a cached
 * offscreen bitmap through drawContent and then copies that bitmap to the screen. drawContent
 * fills a rounded dark grey background and clips to a shape rounded only on its left corners. Each
 * stripe then gets a solid fill up to the level fraction, a fade that ends it softly, and a gloss
 * overlay across the full width. Until setLevelInfo is called, nothing is drawn and the height
 * stays at 30 pixels.
 */
package com.hp.esupplies.supplyState.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.hp.esupplies.supplyState.SupplyLevelInfo;
import com.hp.esupplies.tools.debugSupport.Logger;

public class SupplyLevelBar extends View {
	/**
	 * Shown in place of the bar when the current level is negative.
	 */
	private static final String 	kUNKNOWN_LEVEL_LABEL = "?";
	/**
	 * Border width in pixels; onMeasure adds it twice to the height and drawContent insets the
	 * stripe area by it on each side.
	 */
	private static final int 		kBORDER_SIZE = 1;
	/**
	 * Stripe height in dp; onMeasure converts it to pixels with the screen density.
	 */
	private static final int 		kDEFAULT_COLOR_BAR_HEIGHT = 15;
	/**
	 * Passed straight to Paint.setTextSize, which takes pixels, so this size is not scaled by
	 * density.
	 */
	private static final float	 	kUNKNOWN_LABEL_FONT_SIZE = 18f;
	
	/**
	 * Stays null until setLevelInfo; while null, onMeasure uses a fixed height and drawContent
	 * returns without drawing.
	 */
	private SupplyLevelInfo 		fLevelInfo = null;
	/**
	 * Reused across frames and replaced together with fCanvas whenever the view size changes, so
	 * fCanvas always draws into the current bitmap.
	 */
	private Bitmap					fOffscreenBitmap = null;
	private Canvas					fCanvas = null;
	/**
	 * Shared by the bitmap copy in onDraw and the "?" label, so label settings stay on it
	 * afterwards.
	 */
	private Paint					fPaint = new Paint();
	
	public SupplyLevelBar(Context	aContext)	{
		super(aContext);
	}

	public SupplyLevelBar(Context aContext, AttributeSet anAttributes) {
		super(aContext, anAttributes);
	}
		
	/**
	 * requestLayout is needed because a different colour count changes the measured height;
	 * invalidate then schedules the redraw.
	 */
	public void setLevelInfo(SupplyLevelInfo aLevelInfo)	{
		fLevelInfo = aLevelInfo;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		if(fLevelInfo == null)	{
			setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), 30);
		}	else	{
			int[] theColors = fLevelInfo.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeDark);
			// A null or empty colour array counts as one stripe, matching the single grey stripe
			// drawContent uses in that case.
			int theColorsCount = (theColors != null && theColors.length > 0) ? theColors.length : 1;
			
			float theDensity = getContext().getResources().getDisplayMetrics().density; 
			// Adding 0.5 before the int cast rounds to the nearest pixel: density 1.5 gives 22.5 +
			// 0.5 = 23, density 2 gives 30.
			int theDefaultBarHeight = (int)(kDEFAULT_COLOR_BAR_HEIGHT * theDensity + 0.5f);
			
			// Example: three colours at density 2 give 3 * 30 + 2 = 92 pixels; the width is taken
			// from the spec size whatever its mode.
			final int theHeight = theColorsCount * theDefaultBarHeight + kBORDER_SIZE * 2; 
			setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), theHeight);
		}
	}
	
	/**
	 * 2 dp in pixels, for example 4 at density 2; used for the background and for the clip shape's
	 * left corners.
	 */
	private float cornerRadius()	{
		float theDensity = getContext().getResources().getDisplayMetrics().density;
		return 2f * theDensity;
	}
	
	/**
	 * Vertical overlay running from fully transparent at the top to translucent black lower down,
	 * which darkens each stripe toward its bottom.
	 */
	private GradientDrawable glossDrawable(Rect aBounds)	{
		GradientDrawable theGlossDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0x00FFFFFF, 0x30000000, 0x20000000}
			);
		
		theGlossDrawable.setGradientCenter(0, 0.5f);
		theGlossDrawable.setCornerRadius(cornerRadius());
		theGlossDrawable.setBounds(aBounds);
		return theGlossDrawable;
	}
	
	/**
	 * The fade keeps the supply colour's RGB and drops alpha from opaque on the left to zero on
	 * the right, so the stripe's end blends into whatever lies beneath.
	 */
	private GradientDrawable edgeDrawable(int aSupplyColor, Rect aBounds)	{
		int theEndColor = 
				Color.argb(
						0,
						Color.red(aSupplyColor),
						Color.green(aSupplyColor),
						Color.blue(aSupplyColor)
					);
		
		int[] theColors = {aSupplyColor, theEndColor};
		GradientDrawable theEdgeDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT,
				theColors
			);
			
		theEdgeDrawable.setBounds(aBounds);
		return theEdgeDrawable;
	}
	
	/**
	 * Both gradient colours are identical, so the fill is plain dark grey; its rounded corners
	 * match the clip, and the 1 pixel stroke draws the border.
	 */
	private GradientDrawable backgroundDrawable(Rect aBounds)	{
		int theBackgroundColor = Color.DKGRAY;
		int[] theColors = {theBackgroundColor, theBackgroundColor};
		
		GradientDrawable theBackgroundDrawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				theColors
			);

		theBackgroundDrawable.setGradientCenter(0.0f, 0.0f);
		theBackgroundDrawable.setGradientRadius(0);
		theBackgroundDrawable.setCornerRadius(cornerRadius());
		theBackgroundDrawable.setBounds(aBounds);
		theBackgroundDrawable.setStroke(kBORDER_SIZE, Color.DKGRAY);
		return theBackgroundDrawable;
	}
	
	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);

		final int theViewWidth = getWidth();
		final int theViewHeight = getHeight();
		// A new bitmap is allocated only on the first draw or after a size change; otherwise the
		// same one is redrawn.
		if(fOffscreenBitmap == null ||
				fOffscreenBitmap.getWidth() != theViewWidth ||
				fOffscreenBitmap.getHeight() != theViewHeight)	{
			fOffscreenBitmap = 
				Bitmap.createBitmap(
						theViewWidth,
						theViewHeight,
						Bitmap.Config.ARGB_8888
					);

			fCanvas = new Canvas(fOffscreenBitmap);
		}
		
		drawContent(fCanvas);
		aCanvas.drawBitmap(fOffscreenBitmap, 0, 0, fPaint);
	}

	
	private void drawContent(Canvas aCanvas)    {
		if(fLevelInfo == null)	{
			return;
		}

		// Example: a 200 x 92 view gives an inset rect of (1, 1, 199, 91), so the stripes sit
		// inside the border stroke.
		RectF theRect = (new RectF(0, 0, getWidth(), getHeight()));
		theRect.inset(kBORDER_SIZE, kBORDER_SIZE);
		
		
		// The background uses the full view bounds rather than the inset rect, so its stroke lies
		// on the outer edge.
		GradientDrawable theBackgroundDrawable = backgroundDrawable(new Rect(0, 0, getWidth(), getHeight()));
		theBackgroundDrawable.draw(aCanvas);
		
	    Path thePath = new Path();
	    // Radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left corners;
	    // only the left pair is rounded.
	    float[] theRadii = new float[8];
	    theRadii[0] = cornerRadius(); theRadii[1] = cornerRadius();
	    theRadii[2] = 0; theRadii[3] = 0;
	    theRadii[4] = 0; theRadii[5] = 0;
	    theRadii[6] = cornerRadius(); theRadii[7] = cornerRadius();
	    
	    thePath.addRoundRect(theRect, theRadii, Path.Direction.CW);
	    // REPLACE discards any clip still set on the reused offscreen canvas from an earlier
	    // frame, rather than intersecting with it.
	    aCanvas.clipPath(thePath, Region.Op.REPLACE);		
		Logger.trace("SupplyLevelBar - clipping to "+theRect);
		
		// draw our level
		final int theLevel = fLevelInfo.getCurrentLevel();
		final int theHighLevel = fLevelInfo.getHighLevel();
		final int[] theInfoColors = fLevelInfo.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeDark);
		final int[] theColors = 
				theInfoColors != null && theInfoColors.length > 0 ?
						theInfoColors :
						new int[]{Color.GRAY};
		
		// Each colour gets an equal share of the inset height, for example 90 / 3 = 30 pixels per
		// stripe.
		final float theSupplyBarHeight = theRect.height() / theColors.length;

		PointF theBarOrigin = new PointF(theRect.left, theRect.top);
		// if there is no level just show unknown level at center
		if(theLevel < 0)	{
			fPaint.setColor(Color.LTGRAY);
			fPaint.setTextSize(kUNKNOWN_LABEL_FONT_SIZE);
			fPaint.setAntiAlias(true);
			fPaint.setTextAlign(Paint.Align.CENTER);
			
			Rect theBounds = new Rect(0, 0, 0, 0);
			fPaint.getTextBounds(kUNKNOWN_LEVEL_LABEL, 0, kUNKNOWN_LEVEL_LABEL.length(), theBounds);
			
			// The x position is half the inset width. Adding half the text height to the centre
			// line places the glyph baseline so that the "?" appears vertically centred.
			aCanvas.drawText(kUNKNOWN_LEVEL_LABEL, theRect.width() / 2.0f, theRect.centerY() + theBounds.height() / 2.0f, fPaint);
		}	else	{
			// Level as a fraction of the high level, for example 30 / 100 = 0.3.
			final float theLevelInPercents = (float)theLevel / (float)theHighLevel;
			
			final float theDensity = getContext().getResources().getDisplayMetrics().density;
			// Width of the fade at the end of each stripe: 40 dp, or 80 pixels at density 2.
			final float theEdgeMaskWidth = 40f * theDensity;
	
			// Example: inset width 198 * 0.3 = 59.4 pixels of fill.
			final float theSupplyBarWidth =
					(theRect.width() * theLevelInPercents);

			
			for(int theColor : theColors)	{
				Rect theSolidBarRect = 
							new Rect(
									(int)theBarOrigin.x,
									(int)theBarOrigin.y,
									(int)(theBarOrigin.x + theSupplyBarWidth),
									(int)(theBarOrigin.y + theSupplyBarHeight)
								);
				
				// The solid part stops half a fade width before the level point. Continuing the
				// example, origin 1 + 59.4 truncates to 60, and subtracting 40 gives a right edge
				// of 20.
				theSolidBarRect.right -= theEdgeMaskWidth / 2;
				
				// At low levels the solid part's width can be zero or negative; then only the fade
				// is drawn.
				if(theSolidBarRect.width() > 0) {
					// save/restore limits the stripe clip to this fill, leaving the rounded clip
					// path in place for the next step.
					aCanvas.save(Canvas.CLIP_SAVE_FLAG);
					aCanvas.clipRect(theSolidBarRect, Region.Op.INTERSECT);
					aCanvas.drawColor(theColor);
					aCanvas.restore();
				}
				
				// The fade starts where the solid part ends and spans the full fade width (20 to
				// 100 in the example), so it is centred on the level point at 60.
				Rect theEdgeRect = new Rect(
							theSolidBarRect.right,
							theSolidBarRect.top,
							(int)(theSolidBarRect.right + theEdgeMaskWidth),
							theSolidBarRect.bottom
						);

				aCanvas.save(Canvas.CLIP_SAVE_FLAG);
				aCanvas.clipRect(theEdgeRect, Region.Op.INTERSECT);
				GradientDrawable theEdgeDrawable = edgeDrawable(theColor, theEdgeRect);
				theEdgeDrawable.draw(aCanvas);
				aCanvas.restore();
				
				// The gloss spans the whole stripe width regardless of level, shading the empty
				// part as well.
				Rect theGlossBarRect = new Rect(
						(int)theBarOrigin.x,
						(int)theBarOrigin.y,
						(int)theRect.right,
						(int)(theBarOrigin.y + theSupplyBarHeight)
					);
				 aCanvas.save(Canvas.CLIP_SAVE_FLAG);
				 aCanvas.clipRect(theGlossBarRect, Region.Op.INTERSECT);
				 GradientDrawable theGlossDrawable = glossDrawable(theGlossBarRect); 
				 theGlossDrawable.draw(aCanvas);
				 aCanvas.restore();
	
				 // Moves down one stripe height so the next colour is drawn below this one.
				 theBarOrigin.y += theSupplyBarHeight;
			}
		}
    }
}
