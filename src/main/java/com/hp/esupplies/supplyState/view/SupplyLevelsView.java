/*
 * Lists supplies in a table with one row per supply: a name label in column 0 and a
 * SupplyLevelFlatBar in column 1. A disclaimer line is added under the rows. setSuppliesState
 * builds everything in one pass from the current style fields. Those fields therefore take effect
 * only if set before that call, and later changes need another setSuppliesState.
 */
package com.hp.esupplies.supplyState.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.util.Collection;

public class SupplyLevelsView extends TableLayout {
	/**
	 * These style values are applied only while setSuppliesState builds its views.
	 */
	private int							fTitleTextSize = 14;
	private int							fTitleTextColor = Color.BLACK;
	private Typeface					fTitleFont = Typeface.DEFAULT;
	private int							fLabelTextSize = 12;
	private int							fLabelTextColor = Color.GRAY;
	private Typeface					fLabelFont = Typeface.DEFAULT;
	/**
	 * Disclaimer text shown under the rows; null until setEstimationTitle is called.
	 */
	private String						fEstimationTitle;

	/**
	 * Collection from the last setSuppliesState call, null before the first.
	 */
	private Collection<? extends SupplyLevelInfo> fSupplyLevelInfos;
	
	public SupplyLevelsView(Context aContext) {
		super(aContext);
	}

	public SupplyLevelsView(Context aContext, AttributeSet anAttributes) {
		super(aContext, anAttributes);
	}
	
	public void setTitleTextSize(int aTitleTextSize)	{
		fTitleTextSize = aTitleTextSize;
	}
	
	public void setTitleTextColor(int aTitleTextColor)	{
		fTitleTextColor = aTitleTextColor;
	}

	public void setTitleTextFont(Typeface aTitleFont)	{
		fTitleFont = aTitleFont;
	}
	
	public void setLabelTextSize(int aLabelTextSize)	{
		fLabelTextSize = aLabelTextSize;
	}
	
	public void setLabelTextColor(int aLabelTextColor)	{
		fLabelTextColor = aLabelTextColor;
	}

	public void setLabelTextFont(Typeface aLabelFont)	{
		fLabelFont = aLabelFont;
	}
	
	public void setEstimationTitle(String aEstimationTitle)	{
		fEstimationTitle = aEstimationTitle;
	}
	
	public Collection<? extends SupplyLevelInfo> getSupplyLevelInfos()	{
		return fSupplyLevelInfos;
	}
	
	public void setSuppliesState(SuppliesState aState)	{
		fSupplyLevelInfos = aState.getLevelsInfo();
		
		// Removing every child first, disclaimer included, means repeated calls replace the rows
		// instead of adding to them.
		removeAllViews();

		for(SupplyLevelInfo theSupplyLevelInfo : fSupplyLevelInfos){
			TableRow theRow = new TableRow(getContext());
			theRow.setPadding(0, 0, 0, 2);

			TextView theTitleView = new TextView(getContext());
			theTitleView.setTypeface(fTitleFont);
			// TextView.setTextSize with a single argument uses scaled pixels (sp), so 14 means 14
			// sp.
			theTitleView.setTextSize(fTitleTextSize);
			theTitleView.setTextColor(fTitleTextColor);
			// The localizer comes from getColorNameLocalizer, which subclasses can override.
			theTitleView.setText(
					theSupplyLevelInfo.getHumanReadableName(getColorNameLocalizer())
				);
			// The column index 0 places the title in the first column.
			TableRow.LayoutParams theTextParams = new TableRow.LayoutParams(0);
			theTitleView.setLayoutParams(theTextParams);
			theTitleView.setPadding(0, 0, 20, 0);
			theTitleView.setGravity(Gravity.LEFT);
			
			SupplyLevelFlatBar theLevelBar = new SupplyLevelFlatBar(getContext());
			theLevelBar.setLevelInfo(theSupplyLevelInfo);
			// Column 1 is made stretchable below, so each bar takes the remaining width; the bar's
			// onMeasure uses the width it is given.
			TableRow.LayoutParams theParams = new TableRow.LayoutParams(1);
			theParams.gravity = Gravity.CENTER;
			theLevelBar.setLayoutParams(theParams);
			
			theRow.addView(theTitleView);
			theRow.addView(theLevelBar);

			addView(theRow);
		}
		
		// Added after the loop so the disclaimer appears beneath all supply rows.
		TextView theDisclaimerView = new TextView(getContext());
		theDisclaimerView.setTypeface(fLabelFont);
		theDisclaimerView.setText(fEstimationTitle);
		theDisclaimerView.setTextSize(fLabelTextSize);
		theDisclaimerView.setTextColor(fLabelTextColor);
		TableRow.LayoutParams theTextParams = new TableRow.LayoutParams(0);
		theDisclaimerView.setLayoutParams(theTextParams);
		theDisclaimerView.setPadding(3, 10, 3, 3);
		theDisclaimerView.setGravity(Gravity.CENTER);
		addView(theDisclaimerView);
		
		// Stretching column 1 gives the level bars all the width the titles do not need.
		setColumnStretchable(1, true);
		invalidate();
	}
	
	/**
	 * Returns null here; subclasses can override it to provide a localizer for supply names.
	 */
	protected SupplyLevelInfo.ColorNameLocalizer getColorNameLocalizer()	{
		return null;
	}
}
