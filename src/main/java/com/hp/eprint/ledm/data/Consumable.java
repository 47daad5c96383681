package com.hp.eprint.ledm.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Defines the data to be captured for a Consumable.
 */
@Root(strict=false)
public class Consumable {
	/** Marker color <MarkerColor> in the printer response. */
	@Element(name = "MarkerColor", required=false)
    private String markerColor;

	/** Consumable raw percentage level remaining <ConsumableRawPercentageLevelRemaining> in the printer response. */
	@Element(name = "ConsumableRawPercentageLevelRemaining", required=false)
    private String consumableRawPercentageLevelRemaining;

	/** Consumable type such as ink / toner 
	 * <ConsumableTypeEnum> in the printer response. */
	@Element(name = "ConsumableTypeEnum", required=false)
	private String consumableTypeEnum;
	
	/** Low ink level indicator of the printer. */
	public static final int lOW_INK_LEVEL_THRESHOLD = 20;

	public static final String LEDM_MARKER_COLOR_BLACK = "Black";
	public static final String LEDM_MARKER_COLOR_MAGENTA = "Magenta";
	public static final String LEDM_MARKER_COLOR_CYAN = "Cyan";
	public static final String LEDM_MARKER_COLOR_LIGHT_MAGENTA = "Light Magenta";
	public static final String LEDM_MARKER_COLOR_LIGHT_CYAN = "Light Cyan";
	public static final String LEDM_MARKER_COLOR_YELLOW = "Yellow";
	public static final String LEDM_MARKER_COLOR_PHOTO_BLACK = "PhotoBlack";
	public static final String LEDM_MARKER_COLOR_TRICOLOR_A = "CyanMagentaYellow";
	public static final String LEDM_MARKER_COLOR_TRICOLOR_B = "Cyan+Magenta+Yellow";

	public static final String LEDM_CONSUMABLE_TYPE_INK = "ink";
	public static final String LEDM_CONSUMABLE_TYPE_TONER = "toner";
	public static final String LEDM_CONSUMABLE_TYPE_INK_CARTRIDGE = "inkCartridge";

	/**
	 * Returns the percentage of remaining consumables such as toner / ink.
	 * 
	 * @return Percentage of remaining consumables.
	 */
	public String getConsumableRawPercentageLevelRemaining() {
		return consumableRawPercentageLevelRemaining;
	}

	/**
	 * Provides consumable type such as toner / ink / ink_cartridge.
	 * 
	 * @return Consumable Type.
	 */
	public String getConsumableTypeEnum() {
		return consumableTypeEnum;
	}

	/**
	 * Provides the marker color name such as Black / Magenta / Cyan /.../, ...
	 * 
	 * @return Marker color name.
	 */
	public String getMarkerColor() {
		return markerColor;
	};

	/**
	 * Provides true if the ink is low in the printer.
	 * 
	 * @return True if ink level is low.
	 */
	public boolean isLowInkLevel() {
		// Boxed Integer, but Integer.valueOf never returns null, so the null check below always
		// passes.
		Integer level;
		
		// A missing level counts as not low.
		if (this.consumableRawPercentageLevelRemaining == null)
			return false;
		
		// Integer.valueOf throws NumberFormatException on non-numeric or decimal text such as
		// "25.5"; that exception is not caught here.
		level = Integer.valueOf(this.consumableRawPercentageLevelRemaining);		
		// The threshold is inclusive: "20" counts as low and "21" does not.
		if (level != null &&
			level <= lOW_INK_LEVEL_THRESHOLD)
			return true;
		
		return false;
	}
	
	/**
	 * Provides true if the consumable is Tricolor.
	 * 
	 * @return True if consumable is Tricolor.
	 */
	public boolean isTricolor() {
		// Both spellings of tricolor are accepted; matching is exact and case-sensitive.
		if (this.markerColor != null &&
			(this.markerColor.equals(LEDM_MARKER_COLOR_TRICOLOR_A) ||
			this.markerColor.equals(LEDM_MARKER_COLOR_TRICOLOR_B)))
			return true;
		else
			return false;
	}
	
	/**
	 * Checks that the marker color, consumable type enum and
	 * consumable raw percentage level remaining are present and
	 * that the consumable type is ink, toner or ink cartridge.
	 * 
	 * @return True if the consumable details are valid.
	 */
	public boolean isValid() {
		// All three fields must be present, and the type must exactly match "ink", "toner" or
		// "inkCartridge" (case-sensitive).
		if ((this.markerColor != null) &&
			(this.consumableTypeEnum != null) &&
			(this.consumableRawPercentageLevelRemaining != null) &&
			(this.consumableTypeEnum.equals(LEDM_CONSUMABLE_TYPE_INK) || 
			this.consumableTypeEnum.equals(LEDM_CONSUMABLE_TYPE_TONER) ||
			this.consumableTypeEnum.equals(LEDM_CONSUMABLE_TYPE_INK_CARTRIDGE)))
			return true;
		else
			return false;
	}
    
    /**
     * Converts the consumable object into a string format 
     * having all the available fields such as markerColor,
     * consumableTypeEnum, consumableRawPercentageLevelRemaining.
     * 
     * @return Consumable object in converted string form.
     */
    @Override
    public String toString() {
    	String value = "Consumable=[";
    	
    	// Output order is markerColor, consumableTypeEnum printed twice, then the raw level.
    	value += "" + (this.markerColor == null ? "null, " : this.markerColor +", ");
    	value += "" + (this.consumableTypeEnum == null ? "null, " : this.consumableTypeEnum+", ");
    	value += "" + (this.consumableTypeEnum == null ? "null, " : this.consumableTypeEnum+", ");
    	value += "" + (this.consumableRawPercentageLevelRemaining == null ? "null" : this.consumableRawPercentageLevelRemaining);
    	value += "]";
    	return value;
    }
}
