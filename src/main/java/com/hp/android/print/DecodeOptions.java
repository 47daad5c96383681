package com.hp.android.print;

/**
 * How an image is decoded: the largest pixel count kept, and after decoding the sample size used.
 */
public class DecodeOptions {

	/** The most pixels a decoded image keeps. */
	public int maxPixels = 2048 * 2048;

	/** The sample size the last decode used (1 = full size). */
	public int sampleSize = 1;
}
