package com.hp.android.print.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.hp.android.mars.CMarsProcessor;
import com.hp.android.print.BitmapLoader;
import com.hp.android.print.DebugLog;
import com.hp.android.print.PrintException;
import com.hp.android.print.PrinterService;
import com.hp.android.print.RasterProviderService;
import com.hp.android.print.RasterStatus;
import com.hp.eprint.job.ColorMode;
import com.hp.eprint.job.Orientation;
import com.hp.eprint.job.PrintJob;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Print raster source that feeds a job one RGB row at a time from a decoded, cropped photo.
 * beginJob() decodes and sets up the crop and padding, provideRaster() fills each row buffer,
 * getStatus() rewinds, and onUnbound() frees the bitmap.
 */
public final class BitmapRasterProvider extends RasterProviderService {
	@SuppressWarnings("unused")
	static final String TAG = BitmapRasterProvider.class.getSimpleName();
	private static final boolean DEBUG = DebugLog.isLoggable(TAG, Log.DEBUG);

	// state

	/**
	 * 0-based index of the first raster row from the source bitmap to be
	 * retrieved. Rows before it are sent as blank padding by provideRaster().
	 * Set by beginJob().
	 */
	private int startRow;

	/**
	 * 0-based index of the last raster row from the source bitmap to be
	 * retrieved. Rows after it end the job in provideRaster(). Set by
	 * beginJob().
	 */
	private int endRow;

	/**
	 * 0-based index of the next raster row returned by provideRaster().
	 */
	private int currentRow;

	/**
	 * Number of column pixels in a raster row sent out by provideRaster().
	 */
	private int outputWidth;

	/**
	 * Number of bytes in a raster row sent out by provideRaster().
	 */
	private int rowBytes;

	/**
	 * Number of blank padding rows sent out before the first row of the
	 * source image.
	 */
	private int leftPadding;

	/**
	 * Number of left padding bytes inserted at the beginning of a raster row.
	 * Set in beginJob().
	 */
	private int leftPaddingBytes;

	/**
	 * Width in pixels of the source image. Set in beginJob().
	 */
	private int imageWidth;

	/**
	 * 0-based index of the first raster row from the source image which should
	 * be included in the output bitmap.
	 */
	private int cropTop;

	/**
	 * 0-based index of the first raster column for the source image which
	 * should be included in the output bitmap.
	 */
	private int cropLeft;

	/**
	 * Total number of columns from the source image included in the output
	 * bitmap.
	 */
	private int cropWidth;

	/**
	 * Pixel buffer used to read the next row of the bitmap. Only used when no
	 * raster processor is used.
	 */
	private int[] rowPixels;

	/**
	 * Source bitmap.
	 */
	private Bitmap croppedBitmap;

	/**
	 * Raster processor that produces the rows at twice the crop size; null
	 * when the rows are read directly from the bitmap.
	 */
	private CMarsProcessor marsProcessor;

	/**
	 * Decodes the bitmap from the given content Uri, sub-sampled to about
	 * maxSize pixels, and applies a corrective transformation, if needed. A
	 * return value is one of SUCCESS, FAILURE_CONTENT_NOT_FOUND,
	 * FAILURE_CONTENT_DECODE or FAILURE_MEMORY.
	 */
	private static RasterStatus makeBitmap(ImageSource imageSource, int maxSize) {
		// Every early return and catch still reaches the finally block, so the descriptor is
		// closed on all paths.
		RasterStatus status = RasterStatus.SUCCESS;
		Bitmap newBitmap = null;
		ParcelFileDescriptor pfd = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			pfd = imageSource.resolver.openFileDescriptor(imageSource.uri, "r");
			if (pfd == null) {
				Log.e(TAG, "makeBitmap: openFileDescriptor() failed");
				return RasterStatus.FAILURE_CONTENT_NOT_FOUND;
			}
			FileDescriptor fd = pfd.getFileDescriptor();

			// First pass reads only the bounds, without sub-sampling.
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);
			// BitmapFactory reports a failed bounds decode as -1 dimensions, so nothing is
			// sub-sampled from an unreadable source.
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1) {
				Log.e(TAG, "makeBitmap: invalid outWidth or outHeight");
				return RasterStatus.FAILURE_CONTENT_DECODE;
			}

			if (DEBUG) {
				String message = "With inJustDecodeBounds = true: outWidth = "
						+ options.outWidth + "; outHeight = "
						+ options.outHeight;
			}

			// Linear reduction needed to bring the pixel count down to maxSize. Example: 4000x3000
			// with maxSize 1536*1536 gives sqrt(12000000 / 2359296) ≈ 2.26, rounded up to 3.
			int scale = (int) Math.ceil(Math.sqrt((options.outWidth * options.outHeight)
					/ (double) maxSize));
			/*
			 * Small factors are rounded up to a power of two, larger ones up
			 * to a multiple of 8.
			 */
			int sampleSize;
			if (scale <= 8) {
				// Smallest power of two not below scale. 3 gives 4, and a scale of 0 or 1 gives 1.
				for (sampleSize = 1; sampleSize < scale; sampleSize <<= 1) {
				}
			} else {
				// Rounds up to the next multiple of 8. 9 through 16 all give 16.
				sampleSize = (scale + 7) / 8 * 8;
			}
			options.inSampleSize = sampleSize;

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			newBitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
			Bitmap bmp = BitmapLoader.applyTransform(newBitmap,
					BitmapLoader.readTransform(imageSource.resolver, imageSource.uri));
			// applyTransform may hand back the same bitmap. The original is recycled only when a
			// new one replaced it.
			if (bmp != newBitmap) {
				newBitmap.recycle();
				newBitmap = bmp;
			}

			if (DEBUG) {
				String message = "With inJustDecodeBounds = false: inSampleSize = "
						+ options.inSampleSize + "; outWidth = "
						+ options.outWidth + "; outHeight = "
						+ options.outHeight;
			}

			if (newBitmap == null) {
				status = RasterStatus.FAILURE_CONTENT_DECODE;
			} else {
				imageSource.bitmap = newBitmap;
				imageSource.height = newBitmap.getHeight();
				imageSource.width = newBitmap.getWidth();
			}
		} catch (OutOfMemoryError err) {
			Log.e(TAG, "makeBitmap: got OutOfMemoryError ", err);
			status = RasterStatus.FAILURE_MEMORY;
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, "makeBitmap: got FileNotFoundException: "
					+ imageSource.uri);
			status = RasterStatus.FAILURE_CONTENT_NOT_FOUND;
		} catch (PrintException PE) {
			status = RasterStatus.FAILURE_CONTENT_DECODE;
		} finally {
			closeQuietly(pfd);
		}

		return status;
	}

	/**
	 * Close errors are ignored because the decoded bitmap or the status is already settled.
	 */
	private static void closeQuietly(ParcelFileDescriptor pfd) {
		if (pfd != null) {
			try {
				pfd.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Packs a row of pixels into 24-bit RGB bytes, with padding bytes 0xff
	 * before the pixels and after them up to the end of the row.
	 *
	 * @param colorComponentPairs
	 *            - row pixels as packed RGB ints
	 * @param rowBytes
	 *            - raster row array of bytes
	 * @param leftMargin
	 *            - left margin in bytes
	 */
	private static void packRowBytes(int[] colorComponentPairs, byte[] rowBytes,
			int leftMargin) {
		// Writes leftMargin bytes, then three bytes per pixel, then fills to the end of the whole
		// array, not just to the row width. Alpha is dropped, and 0xff bytes print as white.
		int index;

		// Pack out the beginning pixels
		for (index = 0; index < leftMargin; index++) {
			rowBytes[index] = (byte) 0xff;
		}

		// Pack colorComponentPairs into rowBytes
		for (int p = 0; p < colorComponentPairs.length; p++) {
			int pixel = colorComponentPairs[p];
			rowBytes[index++] = (byte) ((pixel >> 16) & 0xff);
			rowBytes[index++] = (byte) ((pixel >> 8) & 0xff);
			rowBytes[index++] = (byte) (pixel & 0xff);
		}

		// Pack out the ending pixels
		for (; index < rowBytes.length; index++) {
			rowBytes[index] = (byte) 0xff;
		}
	}

	// ---------------------------------------------------------
	// The following methods are part of the RasterProvider API.
	// ---------------------------------------------------------

	@Override
	public final RasterStatus beginJob(PrintJob job, float ppw, float pph,
			int maxCopies, int maxpph) {
		// Every missing job, intent, data Uri or orientation ends in FAILURE_MISSING_ARGS at the
		// bottom.
		RasterStatus decodeStatus;
		if (job != null) {
			Intent intent = job.getRasterIntent();
			if (intent != null) {
				Uri data = intent.getData();
				if (data != null) {
					Orientation orientation = job.getOrientation();
					if (orientation != null) {
						ImageSource imageSource = new ImageSource(
								data, getContentResolver());

						// Try smaller decode sizes until one succeeds
						int side = 1536;
						do {
							decodeStatus = BitmapRasterProvider.makeBitmap(
									imageSource, side * side);
							side -= 512;
						} while (decodeStatus != RasterStatus.SUCCESS
								&& side >= 512);

						if (decodeStatus != RasterStatus.SUCCESS) {
							PrinterService.reportEvent("bitmapRasterProviderLoadFailure", decodeStatus.name());
							return decodeStatus;
						}

						if (DEBUG) {
							String message = "Orientation = " + orientation;
						}

						float t;
						float b;
						float l;
						float r;
						// Landscape redraws the bitmap rotated, so the crop fractions are rotated
						// too. Example: _L=0.1, _R=0.6 become t=0.4, b=0.9.
						if (orientation == Orientation.PORTRAIT) {
							imageSource.redraw(false);
							t = intent.getFloatExtra("_T", 0.0f);
							b = intent.getFloatExtra("_B", 1.0f);
							l = intent.getFloatExtra("_L", 0.0f);
							r = intent.getFloatExtra("_R", 1.0f);
						} else {
							decodeStatus = imageSource.redraw(true);
							if (decodeStatus != RasterStatus.SUCCESS) {
								PrinterService.reportEvent("bitmapRasterProviderRedrawOpaqueFailure", decodeStatus.name());
								return decodeStatus;
							}
							t = 1.0f - intent.getFloatExtra("_R", 1.0f);
							b = 1.0f - intent.getFloatExtra("_L", 0.0f);
							l = intent.getFloatExtra("_T", 0.0f);
							r = intent.getFloatExtra("_B", 1.0f);
						}

						if (DEBUG) {
							String message = "Got fractions: " + "t = " + t + "; " + "b = "
									+ b + "; " + "l = " + l + "; " + "r = " + r;
						}

						float h = b - t;
						float w = r - l;
						// Rejects a negative top or left and inverted bounds. A zero-width crop
						// passes here but fails the checks below.
						if (!(t < 0.0f) && !(h < 0.0f) && !(l < 0.0f) && !(w < 0.0f)) {
							float cHeight = imageSource.height * h;
							float cWidth = imageSource.width * w;
							float aspectRatio = cHeight / cWidth;
							float aspectRatioJP = job.getPageAspectRatio();
							float aspectDelta = Math.abs(aspectRatio - aspectRatioJP);

							if (DEBUG) {
								String message = "Image: " + imageSource.width + "x"
										+ imageSource.height + "\n" + "Crop: "
										+ cWidth + "x" + cHeight + "\n"
										+ "Crop aspect ratio: " + aspectRatio + "\n"
										+ "Job aspect ratio: " + aspectRatioJP
										+ "\n" + "Delta: " + aspectDelta;
							}

							// Crop height/width must match the job's aspect ratio within 0.015.
							// Otherwise the bitmap is recycled before returning.
							if (aspectDelta > 0.015f) {
								Log.e(TAG, "Ratio delta: " + aspectDelta);
								imageSource.bitmap.recycle();
								PrinterService.reportEvent("bitmapRasterProviderRatioMismatch",
										RasterStatus.FAILURE_RATIO_MISMATCH.name());
								return RasterStatus.FAILURE_RATIO_MISMATCH;
							}

							int imgBulb = (int) cHeight;
							int imgPad = (int) cWidth;
							// Crops narrower than 70 source pixels are refused.
							if (imgPad < 70) {
								imageSource.bitmap.recycle();
								PrinterService.reportEvent("bitmapRasterProviderSizeMismatch",
										RasterStatus.FAILURE_SIZE_MISMATCH.name());
								return RasterStatus.FAILURE_SIZE_MISMATCH;
							}

							cropWidth = imgPad;
							float jobWidth = job.getPageWidth();
							if (DEBUG) {
								String message = "cWidth = " + imgPad + ", jpw = "
										+ jobWidth;
							}
							// The raster processor is used when the rounded maxCopies * job width
							// reaches twice the crop width. All output sizes and row indices are
							// then doubled.
							if ((int) (maxCopies * jobWidth + 0.5) >= imgPad * 2) {
								DebugLog.trace();
								marsProcessor = new CMarsProcessor();
								imgBulb *= 2;
								imgPad *= 2;
							} else {
								DebugLog.trace();
								try {
									// Sized to one crop row, which getPixels() fills in
									// provideRaster().
									rowPixels = new int[imgPad];
								} catch (OutOfMemoryError err) {
									Log.e(TAG,
											"allocation of RGBA buffer failed", err);
									imageSource.bitmap.recycle();
									imageSource.bitmap = null;
									PrinterService.reportEvent("bitmapRasterProviderInsufficientMemory",
											RasterStatus.FAILURE_MEMORY.name());
									return RasterStatus.FAILURE_MEMORY;
								}
							}
							imageWidth = imageSource.width;
							// crop bounds in source pixels
							cropTop = (int) (t * imageSource.height * 1.0f);
							int non = (int) (imageSource.height * b) - 1;
							cropLeft = (int) (l * imageSource.width * 1.0f);
							int mar = (int) (imageSource.width * r) - 1;
							// pad to the page when the job is narrower
							if (jobWidth < ppw && !job.isFullMedia()) {
								outputWidth = (int) (imgPad * ppw / jobWidth + 0.5);
								rowBytes = outputWidth * 3;
								leftPadding = ((int) (imgBulb * pph / job.getPageHeight()) - imgBulb)
										/ 2;
								leftPaddingBytes = (outputWidth - imgPad) / 2 * 3;
							} else {
								outputWidth = imgPad;
								rowBytes = imgPad * 3;
								leftPadding = 0;
								leftPaddingBytes = 0;
							}

							if (DEBUG) {
								String message = "Image: " + imageSource.width + "x"
										+ imageSource.height;
							}
							if (DEBUG) {
								String message = "Crop: " + cropLeft + "," + cropTop
										+ ":" + mar + "," + non;
							}
							if (DEBUG) {
								String message = "Crop size: " + (mar - cropLeft + 1)
										+ "x" + (non - cropTop + 1);
							}

							// Row indices here are in the processor's doubled output space. The
							// processor is configured with the undoubled source crop.
							if (marsProcessor != null) {
								startRow = cropTop * 2;
								endRow = non * 2;
								boolean configuredMars = marsProcessor.configure(
										imageSource.bitmap, imageWidth, cropTop,
										cropLeft, cropWidth, non - cropTop + 1);
								if (!configuredMars) {
									Log.e(TAG, "MARS failed to initialized");
									imageSource.bitmap.recycle();
									imageSource.bitmap = null;
									PrinterService.reportEvent("bitmapRasterProviderMarsDecodeError", RasterStatus.FAILURE_CONTENT_DECODE.name());
									return RasterStatus.FAILURE_CONTENT_DECODE;
								}
							} else {
								startRow = cropTop;
								endRow = non;
							}
							// Starts leftPadding rows early so provideRaster() emits that many
							// blank rows before the image.
							currentRow = startRow - leftPadding;
							croppedBitmap = imageSource.bitmap;
							decodeStatus = RasterStatus.SUCCESS;
							return decodeStatus;
						} else {
							Log.e(TAG, "Invalid fractions: " + "t = " + t + "; "
									+ "h = " + h + "; " + "l = " + l + "; " + "w = "
									+ w);
							PrinterService.reportEvent("bitmapRasterProviderCropFailure", RasterStatus.FAILURE_INVALID_ARGS.name());
							return RasterStatus.FAILURE_INVALID_ARGS;
						}
					}
				}
			}
		}
		return RasterStatus.FAILURE_MISSING_ARGS;
	}

	@Override
	public final RasterStatus nextRaster(boolean fakeRaster) {
		return RasterStatus.SUCCESS;
	}

	@Override
	@SuppressWarnings("null")
	public final RasterStatus provideRaster(byte[] raster) {
		RasterStatus status = null;

		// The buffer must hold a full output row, including both horizontal paddings.
		if (raster.length < rowBytes) {
			Log.e(TAG, "raster.length: " + raster.length + " < rasterWidth: "
					+ rowBytes);
			PrinterService.reportEvent("bitmapRasterProviderRowTooShortFailure", RasterStatus.FAILURE_INVALID_ARGS.name());
			status = RasterStatus.FAILURE_INVALID_ARGS;
		} else {
			// Top padding rows are all white.
			if (currentRow < startRow)
				Arrays.fill(raster, (byte) 0xff);
			else if (currentRow > endRow) {
				return RasterStatus.END_OF_JOB;
			} else if (marsProcessor != null) {
				boolean fetchedRaster = marsProcessor.fetchOutputRaster(
						currentRow, raster, leftPaddingBytes);
				if (!fetchedRaster) {
					Log.e(TAG, "MARS GetOutputRaster failed");
					PrinterService.reportEvent("bitmapRasterProviderMarsGetOutputRowFailure", RasterStatus.FAILURE_INVALID_ARGS.name());
					return RasterStatus.FAILURE_INVALID_ARGS;
				}
			} else {
				// Stride is the full image width. cropWidth pixels are read from cropLeft of the
				// current source row into rowPixels, whose length is the same cropWidth.
				croppedBitmap.getPixels(rowPixels, 0, imageWidth, cropLeft,
						currentRow, cropWidth, 1);
				BitmapRasterProvider.packRowBytes(rowPixels, raster,
						leftPaddingBytes);
			}

			++currentRow;
			status = RasterStatus.SUCCESS;
		}

		return status;
	}

	@Override
	public final ColorMode getColorMode() {
		return ColorMode.COLOR;
	}

	@Override
	public final int getRasterWidth() {
		return outputWidth;
	}

	@Override
	public final int getRasterRowBytes() {
		return rowBytes;
	}

	/**
	 * Rewinds to the first padding row and clears the processor's previous-row state so the rows
	 * can be produced again from the top.
	 */
	@Override
	public final RasterStatus getStatus() {
		if (marsProcessor != null) {
			marsProcessor.resetPreviousRow();
		}
		currentRow = startRow - leftPadding;
		return RasterStatus.SUCCESS;
	}

	@Override
	public final void onUnbound() {
		if (marsProcessor != null) {
			marsProcessor.release();
		}

		// Nulled so a repeated call does not recycle again.
		if (croppedBitmap != null) {
			croppedBitmap.recycle();
			croppedBitmap = null;
		}
	}
}
