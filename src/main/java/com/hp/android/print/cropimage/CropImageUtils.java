/*
 * Static bitmap helpers for the photo crop and print flow. They decode images at reduced sample
 * sizes, rotate, flip and scale bitmaps, draw them on a white paper-shaped canvas and write the
 * result as a PNG in the storage cache directory. Paper sizes become on-screen pixel sizes through
 * computePaperSize, which reads container dimensions from app resources; fitToPaper, scaleToCover
 * and saveCentered all build on it. applyEditsToOriginals, reached through
 * JobDetailsListener.deliver, re-decodes each original image by region, applies its stored crop,
 * rotation, scale and move, and points the matching PrintFile at the new file.
 */
package com.hp.android.print.cropimage;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;

import com.google.android.gms.common.images.Size;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.job.JobDetailsCallback;
import com.hp.android.print.preview.WhiteBackgroundCanvas;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.photo.JobDetailsPhoto;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.ScaleType;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.AtomicCondition;
import com.hp.eprint.utils.Condition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CropImageUtils {
	
	private static final String PNG_SUFFIX = ".png";
	/**
	 * Slack allowed by isCropFilled when the scaled image overshoots the paper edge, in the same
	 * units as PaperSize width and height.
	 */
	private static final float TOLERANCE = 0.15f;
	private static final String TAG = CropImageUtils.class.getName();
	/**
	 * Paths whose EXIF read threw once. readExif skips them from then on and returns null, so a
	 * bad file is not retried while this class stays loaded.
	 */
	private static final Set<String> failedExifPaths = new ArraySet<>();

	private CropImageUtils() {
		// no object of this class
	}

	/**
	 * Return horizontally flipped bitmap
	 * 
	 * @param src
	 *            source
	 * @return new bitmap with flip effect
	 */
	static Bitmap flipHorizontal(Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(src.getWidth() + 10, src.getHeight() + 10);
		matrix.preScale(-1, 1); // mirror effect
		// createBitmap offsets its output by the bounds of the mapped rectangle, so in the result
		// only the -1 horizontal scale shows.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

    /**
     * Rotates by any angle; for angles that are not multiples of 90 the result grows to the
     * bounding box of the rotated image.
     */
    static Bitmap rotateByFloat(final Bitmap src, final float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
    }

    /**
     * Rotates about the centre and, on success, recycles src, so callers must use only the
     * returned bitmap afterwards. With degrees 0, a null src or an OutOfMemoryError, src itself
     * comes back unrecycled.
     */
    public static Bitmap rotateBitmap(final Bitmap src, final int degrees) {
        Bitmap toReturn = src;
        if (degrees != 0 && src != null) {
            final Matrix matrix = new Matrix();
            matrix.setRotate(degrees, src.getWidth() / 2f, src.getHeight() / 2f);
            try {
                final Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                        src.getHeight(), matrix, true);
                // createBitmap can hand back the same instance when the matrix leaves it
                // unchanged, and that instance must not be recycled.
                if (src != rotated) {
                    src.recycle();
                    toReturn = rotated;
                }
            } catch (final OutOfMemoryError oom) {
                // ignore rotation
            }
        }
        return toReturn;
    }

	/**
	 * Returns bitmap transformed by given matrix
	 */
	static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scaled image will fit paper and maintain its original ratio
	 */
	static Bitmap fitToPaper(Bitmap bitmap, PaperSize paperSize,
			Orientation orientation) {

		Rect sourceRect;
		Rect targetRect;

		// AUTO is resolved from the bitmap's own shape: portrait when height is at least width.
		if (orientation == Orientation.AUTO) {
			orientation = getOrientation(bitmap);
		}
		// size is the preview paper size in screen pixels from computePaperSize, not print pixels.
		Size size = getPaperSizeForOrientation(paperSize, orientation);
		sourceRect = new Rect(0, 0, size.getWidth(), size.getHeight());

		// ratio_h is the height the image would have at paper width, and ratio_w is its width at
		// paper height; both products are int arithmetic and truncate before becoming float. E.g.
		// paper 400x600 and bitmap 1000x500 give ratio_h 200 and ratio_w 1200.
		float ratio_h = sourceRect.width() * bitmap.getHeight()
				/ bitmap.getWidth();
		float ratio_w = sourceRect.height() * bitmap.getWidth()
				/ bitmap.getHeight();

		// In that example 600 > 200, so the target is 400x200: the image fits by width.
		if (sourceRect.height() > ratio_h) {
			targetRect = new Rect(0, 0, sourceRect.width(), (int) ratio_h);
		} else {
			targetRect = new Rect(0, 0, (int) ratio_w, sourceRect.height());
		}

		Bitmap scaledBitmap = Bitmap.createBitmap(targetRect.width(), targetRect.height(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new WhiteBackgroundCanvas(
				scaledBitmap);

		// A null source rect draws the whole bitmap scaled into targetRect, which exactly fills
		// scaledBitmap.
		canvas.drawBitmap(bitmap, null, targetRect, null);
		return scaledBitmap;
	}

	/**
	 * Scale image to have original DPI according to given rectangle
	 * 
	 * @param bitmap
	 *            image to scale
	 * @param paperSize
	 *            paper size
	 * @param orientation
	 *            paper orientation
	 * @param previewRect
	 *            rectangle on screen in which image is displayed
	 */
	static Bitmap scaleToRect(Bitmap bitmap, PaperSize paperSize,
			Orientation orientation, Rect previewRect) {
		Size size = getPaperSizeForOrientation(paperSize, orientation);

		// paperPixels is the shorter paper side times 300, and paperWidth is the shorter side of
		// the on-screen paper; their quotient converts print pixels into preview pixels.
		float paperPixels = Math.min(paperSize.getWidth(), paperSize.getHeight()) * 300;
		float paperWidth = Math.min(size.getWidth(), size.getHeight());

		int imageWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int previewWidth = Math.min(previewRect.width(), previewRect.height());

		// A preview rect with no size yet falls back to the image's own shorter side, so ratio
		// reduces to paperWidth / paperPixels.
		if (previewWidth <= 0) {
			previewWidth = imageWidth;
		}

		// E.g. previewWidth 800, paperWidth 400, paperPixels 1200 and imageWidth 1000 give ratio
		// 800*(1/3)/1000 ≈ 0.267, so a 1000x1500 bitmap becomes 266x400.
		float ratio = previewWidth * (paperWidth / paperPixels) / imageWidth;
		return Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() * ratio),
				(int) (ratio * bitmap.getHeight()), true);
	}

	/**
	 * Decode large bitmap
	 * 
	 * @return <code>Bitmap</code>
	 */
	public static Bitmap decodeSampledBitmap(Uri uri) {
		int sampleSize = 1;
		Bitmap bmp = null;

		ContentResolver resolver = EprintApplication.getAppContext()
				.getContentResolver();

		try {

			InputStream stream = resolver.openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions; it consumes the stream, which is why the
			// stream is reopened for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, options);
			AndroidUtils.closeStream(stream);

			// Doubles sampleSize while both halved dimensions stay at least 512. E.g. 4000x3000:
			// at 1 the halves are 2000 and 1500, giving 2; at 2 they are 1000 and 750, giving 4;
			// at 4 they are 500 and 375, so decoding uses 4 and yields about 1000x750.
			while (options.outWidth / sampleSize / 2 >= 512
					&& options.outHeight / sampleSize / 2 >= 512) {
				sampleSize *= 2;
			}

			BitmapFactory.Options toDecode = new BitmapFactory.Options();
			toDecode.inSampleSize = sampleSize;
			stream = resolver.openInputStream(uri);
			Bitmap initialBitmap = BitmapFactory.decodeStream(stream, null,
					toDecode);
			AndroidUtils.closeStream(stream);
            bmp = AndroidUtils.rotateAndRecycle(uri, initialBitmap, resolver);
		} catch (IOException e) {
            // Only IOException is caught here; the method then returns null.
            Logger.warning(TAG, "File " + uri.getPath() + " not found ", e);
		}
		return bmp;
	}

	/**
	 * creates thumb nail bitmap from path to original bitmap
	 * 
	 * @param minSize
	 *            size of shortest image edge
	 * @return thumb nail or null on error
	 */
	@Nullable
	public static Bitmap createThumbnail(@NonNull
                                         String imagePath, int minSize) {
		Bitmap thumb = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, opts);
			// scale is the integer part of the smaller side divided by minSize, plus one, so it is
			// at least 1. E.g. 3000x2000 with minSize 200 gives min(15, 10) + 1 = 11.
			int scale = (int) (Math.min((float) opts.outWidth / minSize,
					(float) opts.outHeight / minSize) + 1);
			Rect region = new Rect();
			// region is the centred square whose side is the shorter dimension, so the thumbnail
			// is centre-cropped. For 3000x2000 that is left 500, right 2500, full height.
			if (opts.outWidth > opts.outHeight) {
				region.top = 0;
				region.left = (opts.outWidth - opts.outHeight) / 2;
				region.right = region.left + opts.outHeight;
				region.bottom = opts.outHeight;
			} else {
				region.top = (opts.outHeight - opts.outWidth) / 2;
				region.left = 0;
				region.right = opts.outWidth;
				region.bottom = region.top + opts.outWidth;
			}
			BitmapFactory.Options vOpts = new BitmapFactory.Options();
			vOpts.inSampleSize = scale;
			BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder
					.newInstance(imagePath, true);
			thumb = bitmapRegionDecoder.decodeRegion(region, vOpts);
		} catch (Exception e) {
			Logger.error(TAG, "Can't generate thumbnail", e);
		}
		return thumb;
	}

    @Nullable
	public static BitmapFactory.Options readBitmapBounds(@NonNull final File file) {
		BitmapFactory.Options options;
		try {
			InputStream bStream = new FileInputStream(file);
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bStream, null, options);
			bStream.close();
		} catch (Exception e) {
            Logger.error(TAG, "Error getting bitmap options", e);
			options = null;
		}
		return options;
	}

    @Nullable
    public static ExifInterface readExif(@NonNull final String path) {
        ExifInterface exif = null;
        // A path already in failedExifPaths returns null at once without touching the file.
        if (!failedExifPaths.contains(path)) {
            try {
                exif = new ExifInterface(path);
            } catch (final Throwable e) {
                Logger.verbose(TAG, "Error reading exif data for " + path, e);
                failedExifPaths.add(path);
            }
        }
        return exif;
    }

	/**
	 * Returns paper dimension in pixels.
	 * 
	 * @return {@link Size} with width and height of paper.
	 */
	private static Size computePaperSize(final float widthDpi, final float heightDpi) {
		int displayWidth;
		int displayHeight;
		Resources res = EprintApplication.getAppContext().getResources();
		// The longer paper side is pinned to the container dimension minus the margin, and the
		// other side follows the paper's aspect ratio; square paper takes the height branch. E.g.
		// container width 600, margin 40 and paper 11x8.5 give 560 and 560/(11/8.5) ≈ 432.
		if (widthDpi > heightDpi) {
			displayWidth = (int) (res
					.getDimension(R.dimen.photo_edit_container_width) - res
					.getDimension(R.dimen.preview_crop_paper_margin));
			displayHeight = (int) (displayWidth / (widthDpi / heightDpi));
		} else {
			displayHeight = (int) (res
					.getDimension(R.dimen.photo_edit_container_height) - res
					.getDimension(R.dimen.preview_crop_paper_margin));
			displayWidth = (int) (displayHeight / (heightDpi / widthDpi));
		}
		return new Size(displayWidth, displayHeight);
	}

	static Size getPaperSize(PaperSize paperSize) {
		return computePaperSize(paperSize.getWidth(), paperSize.getHeight());
	}

	static Size getPaperSizeForOrientation(@NonNull  PaperSize paperSize,@NonNull Orientation orientation) {

		// LANDSCAPE swaps width and height before sizing, while PORTRAIT and AUTO both keep the
		// paper's own order.
		return orientation == Orientation.LANDSCAPE ? computePaperSize(
				paperSize.getHeight(), paperSize.getWidth()) : computePaperSize(
				paperSize.getWidth(), paperSize.getHeight());
	}

	/**
	 * Center given image on paper of defined size.
	 * 
	 * @param bitmap
	 *            image to center
	 * @param paperSize
	 *            size of paper
	 * @param startX
	 *            how much pixels left to center image on paper
	 * @param startY
	 *            how much pixels top to center image on paper
	 * @return path to bitmap saved in temporary folder
	 */
    @NonNull
	static String renderOnPaper(Bitmap bitmap, Size paperSize, int startX,
			int startY) throws IOException {
		// Negative offsets clip whatever part of the bitmap lies left of or above the paper.
		Bitmap paper = Bitmap.createBitmap(paperSize.getWidth(), paperSize.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new WhiteBackgroundCanvas(paper);
		canvas.drawBitmap(bitmap, startX, startY, null);
		return saveToTempFile(paper);
	}

	/**
	 * Fit image to paper size and save it as png to temporary folder.
	 * 
	 * @param source
	 *            image
	 * @return path to saved image
	 * @throws IOException
	 *             if cant write to file
	 */
	public static String fitAndSave(Bitmap source, PaperSize paperSize)
			throws IOException {

		// Paper orientation follows the photo's shape, and the fitted bitmap is then centred on a
		// paper canvas of the same screen-pixel size.
		Orientation orientation = getOrientation(source);
		Bitmap bitmap = fitToPaper(source, paperSize, orientation);
		return saveCentered(bitmap, paperSize, orientation);
	}

	/**
	 * Performs edits for each original image in printFiles.
	 * 
	 * @param job {@link JobDetailsPhoto} with set of printFiles
	 * @param condition {@link com.hp.eprint.utils.Condition} to break task
	 */
	static void applyEditsToOriginals(@NonNull JobDetailsPhoto job,@Nullable Condition condition) {

		ContentResolver resolver = EprintApplication.getAppContext()
				.getContentResolver();
		List<PrintFile> printFiles = job.getPrintableList();
		Collection<? extends ImageEditionTO> edits = job.getListEditionTO();

		// Keyed by Uri.fromFile of each original file, so an edit's original Uri must equal that
		// key for its result to be attached.
		Map<Uri, PrintFile> originalsMap = new HashMap<>();

		for (PrintFile printFile : printFiles) {
			originalsMap.put(Uri.fromFile(printFile.getOriginalFile()),
					printFile);
		}

		for (ImageEditionTO edit : edits) {
			// Checked before each edit: once the condition reports true the remaining edits are
			// skipped, but an edit already started runs to completion.
			if (AtomicCondition.check(condition)) {
				break;
			}
			Uri originalUri = edit.getOriginalFile();
			BitmapFactory.Options options = null;
			// Null options, from an unreadable uri, make this edit be skipped without any output.
			options = readBitmapOptionsFromUri(originalUri);

			if (options != null) {
				int imageRotation = AndroidUtils.getImageRotation(resolver,
						originalUri);
				// Operator precedence makes this (width > height) XOR a sideways rotation, so it
				// is true when the image, once its stored rotation is applied, is wider than tall.
				boolean imageSideways = options.outWidth > options.outHeight
						^ AndroidUtils
								.isOrientationSideways(imageRotation);

				float actualWidth;
				float actualHeight;

                // With a paper size, the target canvas is the paper width and height times 300,
                // swapped when the image is sideways; without one, the canvas matches the image's
                // own upright dimensions. E.g. 4x6 paper with a sideways image gives 1800x1200.
                PaperSize paperSize = job.getJobSetupData().getPaperSize();
                if (paperSize != null) {
					actualWidth = paperSize.getWidth() * 300;
					actualHeight = paperSize.getHeight() * 300;

					if (imageSideways) {
						actualWidth = paperSize.getHeight()
								* 300;
						actualHeight = paperSize.getWidth()
								* 300;
					}
				} else {
					if (imageSideways) {
						actualWidth = options.outHeight;
						actualHeight = options.outWidth;
					} else {
						actualWidth = options.outWidth;
						actualHeight = options.outHeight;
					}

                }

				ScaleType scaleType = edit.getPageOccupy();
				// A per-edit scale type of null or AUTO defers to the job setup's scale type.
				if (null == scaleType || scaleType == ScaleType.AUTO) {
                    scaleType = job.getJobSetupData().getScaleType();
				}
				int samplingRate = 1;
				// For any type but ORIGINAL, doubles samplingRate while both dimensions still
				// exceed 1.5 times the canvas. E.g. 6000x4000 onto 1800x1200: 6000 > 2700 and 4000
				// > 1800 give 2; 3000 and 2000 still pass, giving 4; at 1500 the check fails, so
				// the rate is 4.
				if (scaleType != ScaleType.ORIGINAL) {
					while (options.outWidth / samplingRate > actualWidth * 1.5f
							&& options.outHeight / samplingRate > actualHeight * 1.5f) {
						samplingRate *= 2;
					}
				}
				// The crop rect is in full-resolution original pixels; a zero-width or zero-height
				// crop means the whole image is used.
				Rect cropRect = edit.getScaledOriginalCropRect(options.outWidth,
						options.outHeight);

				if (cropRect.width() == 0 || cropRect.height() == 0)
					cropRect.set(0, 0, options.outWidth, options.outHeight);

				// width and height are the decoded region's size after subsampling; bounds then
				// maps them through the edit's rotation to get the upright printed size.
				int width = cropRect.width() / samplingRate;
				int height = cropRect.height() / samplingRate;

				Matrix m = edit.getRotateMatrixForOriginalImage();
				RectF bounds = new RectF(0, 0, width, height);
				m.mapRect(bounds);

				float scale = 1f;

				int printWidth = (int) bounds.width();
				int printHeight = (int) bounds.height();

				// ORIGINAL keeps decoded pixels one to one, FILL takes the larger ratio so the
				// canvas is covered and the overflow clipped, and any other type takes the smaller
				// ratio so the whole image fits. E.g. 1500x1200 onto 1800x1200 gives 1.2 for FILL
				// and 1.0 otherwise.
				if (scaleType == ScaleType.ORIGINAL) {
					scale = 1;
				} else if (scaleType == ScaleType.FILL) {
					scale = Math.max(actualWidth / printWidth, actualHeight
							/ printHeight);
				} else {
					scale = Math.min(actualWidth / printWidth, actualHeight
							/ printHeight);
				}

				// By default the scaled image is centred. A moved edit instead uses its stored
				// fractions of the canvas, as recorded by PhotoCropView.getCroppedPath; e.g. moveX
				// 0.1 on an 1800-wide canvas gives 180.
				float moveX = (actualWidth - scale * printWidth) / 2;
				float moveY = (actualHeight - scale * printHeight) / 2;

				if(edit.isMoved()){ 
					moveX = edit.getMoveX() * actualWidth;
					moveY = edit.getMoveY() * actualHeight;

                    Logger.info(TAG, "Image is moved to" + moveX + ", " + moveY );
					
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = samplingRate;

				try {
					InputStream stream = resolver.openInputStream(originalUri);
					Bitmap src;
					try {
						// Decodes only cropRect, subsampled by samplingRate, so the full original
						// is not loaded; the stream is closed even if decoding throws.
						BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
						src = decoder.decodeRegion(cropRect, options);
						decoder.recycle();
					} finally {
						AndroidUtils.closeStream(stream);
					}
					Bitmap paper = Bitmap.createBitmap((int) actualWidth,
							(int) actualHeight, Bitmap.Config.ARGB_8888);

					Canvas canvas = new WhiteBackgroundCanvas(
							paper);
					// Order matters: the scale is appended after the rotation, bounds are
					// re-mapped through the combined matrix, and the final translate cancels the
					// rotated bounds' offset so the image's top-left lands at moveX, moveY.
					m.postScale(scale, scale);
					bounds.set(0, 0, width, height);
					m.mapRect(bounds);
					m.postTranslate(moveX - bounds.left, moveY - bounds.top);
					canvas.drawBitmap(src, m, null);
					// The PrintFile for this original now points at the rendered PNG instead of
					// the original file.
					String path = saveToTempFile(paper);
					originalsMap.get(originalUri).setFile(new File(path));
				} catch (IOException e) {
                    Logger.warning(TAG,
                            "Failed to process original image.", e);
				}
			}
		}
	}

    public static void writeStreamToFile(ByteArrayOutputStream stream, File file)
            throws IOException {
		FileOutputStream fos = null;
		try {
            Logger.info(TAG, "Writing file " + file.getPath());
			fos = new FileOutputStream(file);
			fos.write(stream.toByteArray());
			fos.close();
		} finally {
			// Closes the stream again in finally so it is released even when write throws.
			AndroidUtils.closeStream(fos);
		}
	}

	/**
	 * True when red, green and blue are equal, whatever the alpha.
	 */
	private static boolean isGrayPixel(int p) {
		return Color.red(p) == Color.green(p)
				&& Color.green(p) == Color.blue(p);
	}

	/**
	 * Scales the image so its shorter side matches paper width (r1) or its longer side matches
	 * paper height (r2), uses the larger ratio, and reports filled when the other scaled side
	 * overshoots the paper by at most TOLERANCE. E.g. on 4x6 paper, 400x600 gives 0 and is filled,
	 * while 400x500 gives 0.8 and is not. Non-croppable paper gives false.
	 */
	public static boolean isCropFilled(int w, int h,@NonNull PaperSize paper) {
		boolean filled = false;
		if (paper.isCroppable()) {
			boolean isPortrait = h >= w;
			int small, big;
			if (isPortrait) {
				small = w;
				big = h;
			} else {
				small = h;
				big = w;
			}
			float pW = paper.getWidth();
			float pH = paper.getHeight();

			float r1 = pW / small;
			float r2 = pH / big;

			if (r1 > r2) {
				if (big * r1 - pH <= TOLERANCE) {
					filled = true;
				}
			} else {
				if (small * r2 - pW <= TOLERANCE) {
					filled = true;
				}
			}
		}

		return filled;
	}

	/**
	 * Return vertically flipped bitmap
	 * 
	 * @param src
	 *            source
	 * @return new bitmap with flip effect
	 */
	static Bitmap flipVertical(Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(10, src.getHeight() * 2 + 10 + src.getHeight());
		matrix.preScale(1, -1); // mirror effect
		// As in flipHorizontal, createBitmap offsets the output by the mapped bounds, so in the
		// result only the -1 vertical scale shows.
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

    @Nullable
	static BitmapFactory.Options readBitmapOptionsFromUri(@NonNull Uri originalUri) {
		BitmapFactory.Options options;
		ContentResolver resolver = EprintApplication.getAppContext()
				.getContentResolver();
		try {
			InputStream bStream = resolver.openInputStream(originalUri);
			// openInputStream can return null for some providers; that case and any exception both
			// yield null options.
			if (bStream != null) {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(bStream, null, options);
				bStream.close();
			} else {
				options = null;
			}
		} catch (Exception e) {
            Logger.error(TAG, "Error getting bitmap options", e);
			options = null;
		}
		return options;
	}

	static String saveCentered(Bitmap bitmap, PaperSize paperSize,
			Orientation orientation) throws IOException {
		Size orientedPaperSize = getPaperSizeForOrientation(paperSize, orientation);

		// The offsets split the leftover space evenly. For a cover-scaled bitmap larger than the
		// paper they are negative and the overflow is cropped equally on both sides; e.g. paper
		// 432x560 and bitmap 432x700 give startY -70.
		int startX = (orientedPaperSize.getWidth() - bitmap
				.getWidth()) / 2;
		int startY = (orientedPaperSize.getHeight() - bitmap
				.getHeight()) / 2;

		String imagePath = renderOnPaper(bitmap, orientedPaperSize, startX, startY);
		return imagePath;
	}

    /**
     * The bitmap's pixel dimensions matter here only for their aspect ratio against the paper
     * size.
     */
    public static boolean fitsPaper(@NonNull Bitmap image,@NonNull PaperSize paperSize) {
		return isCropFilled(image.getWidth(), image.getHeight(), paperSize);
	}

	/**
	 * Scaled image will fill paper and maintain its original ratio
	 */
	static Bitmap scaleToCover(Bitmap bitmap, PaperSize paperSize,
			Orientation orientation) {

		Size size = getPaperSizeForOrientation(paperSize, orientation);

		// These are the same ratios as in fitToPaper, but the branch picks the larger result so
		// both sides reach at least the paper size. E.g. paper 400x600 and bitmap 1000x500 give
		// ratioH 200 < 600, so the result is 1200x600.
		float ratioH = (size.getWidth()
				* bitmap.getHeight() / bitmap.getWidth());
		float ratioW = (size.getHeight()
				* bitmap.getWidth() / bitmap.getHeight());

		float height;
		float width;

		if (size.getHeight() > ratioH) {
			height = size.getHeight();
			width = ratioW;
		} else {
			height = ratioH;
			width = size.getWidth();
		}

		Bitmap scaledBitmap = Bitmap.createBitmap(Math.round(width), Math.round(height),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new WhiteBackgroundCanvas(
				scaledBitmap);
		// The clip bounds cover the whole new bitmap, so the source is stretched to exactly its
		// rounded width and height.
		canvas.drawBitmap(bitmap, null, canvas.getClipBounds(), null);
		return scaledBitmap;
	}

	/**
	 * Scale image to cover paper size and save it as png to temporary folder.
	 * 
	 * @param source
	 *            image
	 * @return path to cropped image
	 * @throws IOException
	 *             if cant write to file
	 */
	public static String cropAndSave(Bitmap source, PaperSize paperSize) throws IOException {
		// Orientation follows the source's shape; the cover-scaled bitmap is then centred, so its
		// overflow is cropped evenly.
		Orientation orientation = getOrientation(source);
		Bitmap bitmap = scaleToCover(source, paperSize, orientation);
		return saveCentered(bitmap, paperSize, orientation);
	}

	/**
	 * Callback hook: photo jobs get their edits applied, and other job types are ignored.
	 */
	public static class JobDetailsListener implements JobDetailsCallback {

		@Override
		public void deliver(@NonNull JobDetails jobDetails, @NonNull Condition condition) {
			if (jobDetails instanceof JobDetailsPhoto) {
				applyEditsToOriginals((JobDetailsPhoto) jobDetails, condition);
			}
		}

	}

	/**
	 * Scans column by column with getPixel and returns on the first non-gray pixel, so any
	 * all-gray image, whether white, black or one shade of gray, counts as blank, and a zero-size
	 * bitmap returns true.
	 */
	public static boolean isBlankImage(Bitmap src) {
		int height = src.getHeight();
		int width = src.getWidth();
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (!isGrayPixel(src.getPixel(i, j))) {
					return false;
				}
			}
		}
		return true;
	}


	@NonNull
    private static Orientation getOrientation(Bitmap bitmap) {
		Orientation orientation;
		if (bitmap.getHeight() >= bitmap.getWidth()) {
			orientation = Orientation.PORTRAIT;
		} else {
			orientation = Orientation.LANDSCAPE;
		}
		return orientation;
	}

	/**
	 * Saves bitmap to temporary folder
	 * @return absolute path to saved file
	 */
	private static String saveToTempFile(Bitmap bitmap) throws IOException {
		// Compresses to PNG in memory, where the quality value of 100 has no effect because PNG is
		// lossless, then writes it to the cache directory under a name taken from the current
		// millisecond time.
		String imageName = String.valueOf(System.currentTimeMillis()) + PNG_SUFFIX;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

		String printPath = FileUtils.getAvailableStorageCacheDir();
		File newFile = new File(printPath, imageName);
		writeStreamToFile(out, newFile);

		return newFile.getAbsolutePath();
	}

}
