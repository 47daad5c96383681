/*
 * Maps a font size position (0 small, 1 medium, anything else large) to a scale string and to a
 * map of header and body font sizes and line heights. getScale and getFontSizes apply the same
 * position rule, so one position selects matching values from both.
 */
package com.hp.android.print.utils;

import java.util.HashMap;

public class FontSizeConfig {

	public static final String SCALE_SMALL = "100";
	public static final String SCALE_MEDIUM = "250";
	public static final String SCALE_LARGE = "400";

	/**
	 * Header and body sizes with their line heights for the small position; the medium and large
	 * groups below follow the same layout.
	 */
	public static final int HEADER_FONT_SIZE_SMALL = 20;
	public static final int HEADER_LINE_HEIGHT_SMALL = 28;
	public static final int BODY_FONT_SIZE_SMALL = 12;
	public static final int BODY_LINE_HEIGHT_SMALL = 18;

	public static final int HEADER_FONT_SIZE_MEDIUM = 28;
	public static final int HEADER_LINE_HEIGHT_MEDIUM = 35;
	public static final int BODY_FONT_SIZE_MEDIUM = 18;
	public static final int BODY_LINE_HEIGHT_MEDIUM = 22;

	public static final int HEADER_FONT_SIZE_LARGE = 36;
	public static final int HEADER_LINE_HEIGHT_LARGE = 40;
	public static final int BODY_FONT_SIZE_LARGE = 24;
	public static final int BODY_LINE_HEIGHT_LARGE = 30;

	/**
	 * Keys of the map returned by getFontSizes, one per size value.
	 */
	public static final String HEADER_FONT_SIZE_KEY = "header_font_size";
	public static final String HEADER_LINE_HEIGHT_KEY = "header_line_height";
	public static final String BODY_FONT_SIZE_KEY = "body_font_size";
	public static final String BODY_LINE_HEIGHT_KEY = "body_line_height";

	public static String getScale(int fontSizePos) {
		// Any position other than 0 or 1, including negative or out-of-range ones, returns
		// SCALE_LARGE.
		if (0 == fontSizePos) {
			return SCALE_SMALL;
		} else if (1 == fontSizePos) {
			return SCALE_MEDIUM;
		} else {
			return SCALE_LARGE;
		}
	}

	/**
	 * Get font sizes based on the scaled percent.
	 *
	 * @param fontSizePos Position of the font size that you want to scale 0,1,2
	 *                    means small, medium, large
	 * @return A map from the given scaling nobs
	 */
	public static HashMap<String, Integer> getFontSizes(int fontSizePos) {
		// A new map with exactly four entries is built on each call; position 1, for example,
		// gives header 28 with line height 35 and body 18 with line height 22.
		HashMap<String, Integer> fontSizesMap = new HashMap<>();
		if (0 == fontSizePos) {
			fontSizesMap.put(HEADER_FONT_SIZE_KEY, HEADER_FONT_SIZE_SMALL);
			fontSizesMap.put(HEADER_LINE_HEIGHT_KEY, HEADER_LINE_HEIGHT_SMALL);
			fontSizesMap.put(BODY_FONT_SIZE_KEY, BODY_FONT_SIZE_SMALL);
			fontSizesMap.put(BODY_LINE_HEIGHT_KEY, BODY_LINE_HEIGHT_SMALL);
		} else if (1 == fontSizePos) {
			fontSizesMap.put(HEADER_FONT_SIZE_KEY, HEADER_FONT_SIZE_MEDIUM);
			fontSizesMap.put(HEADER_LINE_HEIGHT_KEY, HEADER_LINE_HEIGHT_MEDIUM);
			fontSizesMap.put(BODY_FONT_SIZE_KEY, BODY_FONT_SIZE_MEDIUM);
			fontSizesMap.put(BODY_LINE_HEIGHT_KEY, BODY_LINE_HEIGHT_MEDIUM);
		} else {
			fontSizesMap.put(HEADER_FONT_SIZE_KEY, HEADER_FONT_SIZE_LARGE);
			fontSizesMap.put(HEADER_LINE_HEIGHT_KEY, HEADER_LINE_HEIGHT_LARGE);
			fontSizesMap.put(BODY_FONT_SIZE_KEY, BODY_FONT_SIZE_LARGE);
			fontSizesMap.put(BODY_LINE_HEIGHT_KEY, BODY_LINE_HEIGHT_LARGE);
		}
		return fontSizesMap;
	}

}
