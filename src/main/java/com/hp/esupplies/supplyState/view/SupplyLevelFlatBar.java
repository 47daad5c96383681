/*
 * Draws a supply level as a single flat bar on a white field, using the light colour scheme. When
 * a supply has several colours, they appear as horizontal bands inside one vertical gradient
 * rather than as separate stripes. Colours and gradient drawables are built lazily and cached, and
 * setLevelInfo clears these caches. As in the glossy bar, onDraw renders into an offscreen bitmap
 * that is recreated only when the size changes, and a negative level shows a centred "?".
 */
package com.hp.esupplies.supplyState.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.hp.esupplies.supplyState.SupplyLevelInfo;

public class SupplyLevelFlatBar extends View {
	private static final String 	kUNKNOWN_LEVEL_LABEL = "?";
	private static final int 		kBORDER_SIZE = 1;
	/**
	 * Bar height in dp for a single colour; onMeasure multiplies it by 1.5 when there are several
	 * colours.
	 */
	private static final int 		kDEFAULT_COLOR_BAR_HEIGHT = 12;
	private static final float	 	kUNKNOWN_LABEL_FONT_SIZE = 14f;
	
	private SupplyLevelInfo 		fLevelInfo = null;
	/**
	 * Cached result of getColors, never empty once set; cleared by setLevelInfo.
	 */
	private int[]					fColors = null;
	private Bitmap					fOffscreenBitmap = null;
	private Canvas					fCanvas = null;
	/**
	 * The edge and band drawables are created once per level info and only have their bounds
	 * updated on each draw.
	 */
	private GradientDrawable		fEdgeDrawable = null;
	private GradientDrawable		fMultipleColorsDrawable = null;
	private Paint					fPaint = new Paint();
	/**
	 * Screen density read once in the constructor, falling back to 1 without a context; onMeasure
	 * uses it, while drawContent reads the density from the context again.
	 */
	private final float fDencity;
	
	public SupplyLevelFlatBar(Context	aContext)	{
		super(aContext);
		fDencity = aContext != null
			? aContext.getResources().getDisplayMetrics().density
			: 1;
	}

	public SupplyLevelFlatBar(Context aContext, AttributeSet anAttributes) {
		super(aContext, anAttributes);
		fDencity = aContext != null
			? aContext.getResources().getDisplayMetrics().density
			: 1;
	}
		
	/**
	 * Clearing the caches makes the next draw rebuild colours and drawables from the new info.
	 */
	public void setLevelInfo(SupplyLevelInfo aLevelInfo)	{
		fLevelInfo = aLevelInfo;
		fColors = null;
		fMultipleColorsDrawable = null;
		fEdgeDrawable = null;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		if(fLevelInfo == null)	{
			setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), 20);
		}	else	{
			int[] theColors = fLevelInfo.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeLight);
			int theColorsCount = (theColors != null && theColors.length > 0) ? theColors.length : 1;
			
			int theDefaultBarHeight = (int)(kDEFAULT_COLOR_BAR_HEIGHT * fDencity + 0.5f);
			
			// Example at density 2: 12 dp becomes 24 pixels, several colours raise it to 36, and
			// the border makes 37; a single colour gives 25.
			theDefaultBarHeight =
				theColorsCount > 1
					? (int) (1.5 * theDefaultBarHeight)
					: theDefaultBarHeight;
			
			final int theHeight = theDefaultBarHeight + kBORDER_SIZE; 
			setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), theHeight);
		}
	}
	/**
	 * Falls back to one grey entry when there is no level info or the scheme returns null or an
	 * empty array, so callers can index element 0.
	 */
	private int[] getColors() {
		if(fColors == null) {
			if(null != fLevelInfo) {
				fColors = fLevelInfo.getSupplyColors(SupplyLevelInfo.ColorScheme.kColorSchemeLight);
			} 			
			if(fColors == null || fColors.length == 0) {
				fColors = new int[] {Color.GRAY};				
			}
		}
		return fColors;
	}


	/**
	 * Each colour is written twice in a row, so [A, B] becomes [A, A, B, B], and the evenly spaced
	 * gradient holds each colour as a band before blending into the next. The colours given on the
	 * first call stay in use until setLevelInfo clears the cache.
	 */
	private GradientDrawable getMultipleColorsDrawable(int[] aColors, Rect aBounds) {
		if(fMultipleColorsDrawable == null)	{
			int theGradientColors[] = new int[aColors.length*2];
			for (int i=0; i<aColors.length; i++) {
				int theColor = aColors[i];
				theGradientColors[1 + i*2] = theColor;
				theGradientColors[i*2] = theColor;
			}
			
			fMultipleColorsDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				theGradientColors
			);
			
		}
		fMultipleColorsDrawable.setBounds(aBounds);
		return fMultipleColorsDrawable;
	}
	
	/**
	 * Horizontal gradient ending in white, built once and then only repositioned; it blends the
	 * end of the fill into the white background.
	 */
	private GradientDrawable getEdgeDrawable(Rect aBounds)	{
		if(fEdgeDrawable == null) {
			fEdgeDrawable = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] {
								16777215,
								Color.WHITE
							}
					);
		}

		fEdgeDrawable.setBounds(aBounds);

		return fEdgeDrawable;
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		
		final int theViewWidth = getWidth();
		final int theViewHeight = getHeight();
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

		// Moving the top up by 2 leaves the clip starting at the view's top edge. For a 200 x 37
		// view, the clip becomes (0, 0, 198, 37), which is then filled dark grey.
		RectF theRect = (new RectF(0, 0, getWidth(), getHeight()));
		theRect.top -= 2.f;
		theRect.right -= 2.f;
		aCanvas.clipRect(theRect);
		aCanvas.drawColor(Color.DKGRAY);

		// draw white background
		theRect.top += 2.f;
		theRect.left += 1.f;
		theRect.bottom -= 1.f;
		theRect.right += 2.f;

		aCanvas.clipRect(theRect);
		aCanvas.drawColor(Color.WHITE);
		
		// draw our level
		final int theLevel = fLevelInfo.getCurrentLevel();
		final int theHighLevel = fLevelInfo.getHighLevel();
		final int[] theColors = getColors();
		
		// The whole inner height forms one bar; multiple colours become bands inside it rather
		// than stripes.
		final float theSupplyBarHeight = theRect.height();

		PointF theBarOrigin = new PointF(theRect.left, theRect.top);
		
		// if there is no level just show unknown level at center
		if(theLevel < 0)	{
			fPaint.setColor(Color.LTGRAY);
			fPaint.setTextSize(kUNKNOWN_LABEL_FONT_SIZE);
			fPaint.setAntiAlias(true);
			fPaint.setTextAlign(Paint.Align.CENTER);
			
			Rect theBounds = new Rect(0, 0, 0, 0);
			fPaint.getTextBounds(kUNKNOWN_LEVEL_LABEL, 0, kUNKNOWN_LEVEL_LABEL.length(), theBounds);
			
			aCanvas.drawText(kUNKNOWN_LEVEL_LABEL, theRect.width() / 2.0f, theRect.centerY() + theBounds.height() / 2.0f, fPaint);
		}	else	{
			// Level as a fraction of the high level, for example 50 / 100 = 0.5.
			final float theLevelInPercents = (float)theLevel / (float)theHighLevel;
			
			final float theDensity = getContext().getResources().getDisplayMetrics().density;
			final float theEdgeMaskWidth = 40f * theDensity;
	
			final float theSupplyBarWidth =
					(theRect.width() * theLevelInPercents);

			Rect theSolidBarRect =
					new Rect(
							(int)theBarOrigin.x,
							(int)theBarOrigin.y,
							(int)(theBarOrigin.x + theSupplyBarWidth),
							(int)(theBarOrigin.y + theSupplyBarHeight)
						);
			
			// Unlike the glossy bar, the solid part extends half a fade width past the level
			// point. Example: width 199 * 0.5 = 99.5, origin 1 gives a right edge of 100, and
			// adding 40 at density 2 gives 140; at level 0 it still spans 1 to 41.
			theSolidBarRect.right += theEdgeMaskWidth / 2;
			
			if(theSolidBarRect.width() > 0) {
				aCanvas.save(Canvas.CLIP_SAVE_FLAG);
				aCanvas.clipRect(theSolidBarRect, Region.Op.INTERSECT);
				
				// One colour is a plain fill; several go through the band gradient, sized to the
				// solid rect so the bands divide the bar height.
				if(theColors.length == 1) {
					aCanvas.drawColor(theColors[0]);
				} else {
					GradientDrawable theGradientDrawable = getMultipleColorsDrawable(theColors, theSolidBarRect);
					theGradientDrawable.draw(aCanvas);
				}
				
				aCanvas.restore();
			}
			
			// The fade covers the last fade width of the solid part, 60 to 140 in the example, and
			// is drawn over its tail.
			Rect theEdgeRect = new Rect(
						(int)(theSolidBarRect.right - theEdgeMaskWidth),
						theSolidBarRect.top,
						theSolidBarRect.right,
						theSolidBarRect.bottom
					);

			aCanvas.save(Canvas.CLIP_SAVE_FLAG);
			aCanvas.clipRect(theEdgeRect, Region.Op.INTERSECT);
			GradientDrawable theEdgeDrawable = getEdgeDrawable(theEdgeRect);
			theEdgeDrawable.draw(aCanvas);
			aCanvas.restore();
				
			Rect theGlossBarRect = new Rect(
					(int)theBarOrigin.x,
					(int)theBarOrigin.y,
					(int)theRect.right,
					(int)(theBarOrigin.y + theSupplyBarHeight)
				);
			 aCanvas.save(Canvas.CLIP_SAVE_FLAG);
			 aCanvas.clipRect(theGlossBarRect, Region.Op.INTERSECT);
			 aCanvas.restore();
		}
    }
}
