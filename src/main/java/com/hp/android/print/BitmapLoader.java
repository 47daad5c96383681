/*
 * Loads an image in three reads of the same uri: one for the bounds, one for the sub-sampled
 * decode and one for the EXIF orientation, each closing its stream quietly. decodeBitmap picks a
 * power-of-two sample size from the bounds and writes it back into DecodeOptions. loadBitmap then
 * turns the result upright with the EXIF matrix, so the uri must be readable more than once.
 * deleteImage removes a content uri's row or a plain file path.
 */
package com.hp.android.print;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images to print: their size, the bitmap sub-sampled to fit a pixel budget, the rotation
 * their EXIF data asks for; and deletes a temporary image once nothing uses it.
 */
public final class BitmapLoader {

	private static final String TAG = BitmapLoader.class.getSimpleName();

	private BitmapLoader() {
	}

	/** Only the size of the image (outWidth, outHeight). */
	public static BitmapFactory.Options readBounds(Uri uri, ContentResolver resolver) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read; the returned options hold outWidth and outHeight, and no bitmap
		// is allocated.
		options.inJustDecodeBounds = true;
		InputStream in = resolver.openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
		return options;
	}

	public static BitmapFactory.Options decodeBounds(Uri uri, ContentResolver resolver) throws FileNotFoundException {
		return readBounds(uri, resolver);
	}

	/**
	 * The image, halved in size until it fits the options' pixel budget; the sample size used is
	 * left in the options.
	 */
	public static Bitmap decodeBitmap(Uri uri, ContentResolver resolver, DecodeOptions decodeOptions) throws FileNotFoundException {
		BitmapFactory.Options bounds = readBounds(uri, resolver);
		int sampleSize = 1;
		// Take 4000x3000 with the default budget of 2048*2048 = 4,194,304 pixels: 12,000,000 is
		// too many, and sample size 2 gives 2000*1500 = 3,000,000, so 2 is kept. The long cast
		// keeps the product from overflowing int.
		while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) > decodeOptions.maxPixels) {
			sampleSize <<= 1;
		}
		// Written before decoding, so the caller sees the sample size even when the decode returns
		// null.
		decodeOptions.sampleSize = sampleSize;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// A second stream is opened because the bounds pass used up the first.
		InputStream in = resolver.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			closeQuietly(in);
		}
	}

	/** The image, sub-sampled to fit and turned upright as its EXIF data says. */
	public static Bitmap loadBitmap(Uri uri, ContentResolver resolver, DecodeOptions decodeOptions) throws FileNotFoundException, PrintException {
		Bitmap bitmap = decodeBitmap(uri, resolver, decodeOptions);
		if (bitmap == null) {
			return null;
		}
		Bitmap transformed = applyTransform(bitmap, readTransform(resolver, uri));
		// applyTransform returns the input when there is nothing to apply, so the original is
		// recycled only when a new bitmap has replaced it.
		if (transformed != bitmap) {
			bitmap.recycle();
		}
		return transformed;
	}

	/** The rotation and mirroring the image's EXIF orientation asks for. */
	public static Matrix readTransform(ContentResolver resolver, Uri uri) throws PrintException {
		Matrix matrix = new Matrix();
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			// A missing orientation tag counts as normal, which leaves the identity matrix.
			int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				// postScale applies the mirror after the rotation.
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			// A read failure is wrapped in PrintException together with the uri; the finally block
			// still closes the stream.
			throw new PrintException("Cannot read the image orientation of " + uri, e);
		} finally {
			closeQuietly(in);
		}
		return matrix;
	}

	/** The bitmap with the transform applied; the same bitmap when there is nothing to apply. */
	public static Bitmap applyTransform(Bitmap bitmap, Matrix matrix) {
		if (bitmap == null || matrix == null || matrix.isIdentity()) {
			return bitmap;
		}
		// The true flag filters the pixels while rotating or mirroring.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Deletes the image: its file, or the content behind its content uri. */
	public static boolean deleteImage(Context context, Uri uri) {
		if (uri == null) {
			return false;
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// True only when the resolver reports at least one row deleted.
			return context.getContentResolver().delete(uri, null, null) > 0;
		}
		// Any other scheme, file included, is treated as a path on disk; a uri without a path
		// gives false.
		String path = uri.getPath();
		return path != null && new File(path).delete();
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// Close failures are only logged, so they never hide the result or the exception
				// of the read.
				android.util.Log.w(TAG, "Cannot close the image stream", e);
			}
		}
	}
}
