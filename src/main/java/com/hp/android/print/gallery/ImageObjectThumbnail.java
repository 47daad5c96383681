/*
 * Wraps one ImageObject with a 150-pixel square thumbnail made on demand and a broken flag.
 * genThumbnail uses the MediaStore mini thumbnail, cropped and rotated, for supported images, and
 * the broken-thumbnail icon otherwise. Both getters generate the thumbnail when none is held, and
 * clear drops it so the next request regenerates. Selection and path are delegated to the wrapped
 * ImageObject.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.eprint.utils.UriException;
import com.hp.eprint.utils.Util;

import java.io.File;

public class ImageObjectThumbnail {

    private static final String TAG = ImageObjectThumbnail.class.getName();
    private static final int THUMB_SIZE = 150;

	private BitmapDrawable 	mDThumbnail;
	private ImageObject      mImageObject;
	private Context          mContext;
	/**
	 * Set by genThumbnail or setBrokenThumb; clear() leaves it unchanged.
	 */
	private boolean 			isBrokenThumb;

	public ImageObjectThumbnail(ImageObject imageObject, Context context) {
		mContext = context;
		mImageObject = imageObject;
		mDThumbnail = null;
		isBrokenThumb = false;
	}

	public File getFile() {
		return new File(getPath());
	}

	public long getSize() {
		File f = getFile();
		// File.length returns 0 when the file does not exist.
		return f != null ? f.length() : 0;
	}

	public void clear() {
		if (mDThumbnail != null) {
			mDThumbnail = null;
		}
	}

	public Drawable getThumbnailDrawable() {
		if (mDThumbnail == null) {
			genThumbnail();
		}

		return mDThumbnail;
	}

	public ImageObject getImageObject() {
		return mImageObject;
	}

	public Bitmap getThumbnailBitmap() {
		if (mDThumbnail == null) {
			genThumbnail();
		}
		// Null when generation returned early after an error.
		Bitmap thumb = mDThumbnail != null ? mDThumbnail.getBitmap() : null;
		return thumb;

	}

	public void genThumbnail() {
		// Does nothing once a thumbnail is held.
		if (mDThumbnail == null) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			
			boolean isSupported = false;
			// Any exception from the format or size checks, e.g. a deleted file, counts as
			// unsupported.
			try{
				isSupported = isSupported();
			}catch(Exception e){
				isSupported = false;
				Log.e(TAG, "ImageObject::Something went wrong (maybe user deleted the image using the gallery?? Noticing image as non supported", e);
			}
			Bitmap thumb = null;
			// Unsupported also covers JPEG or PNG files that are too small, which get the broken
			// icon too.
			if (!isSupported) {
				Log.i(TAG, "ImageObject::format is not supported by the app");
				isBrokenThumb = true;
				try {
					thumb = getBrokenThumbnail(-1);
					
				} catch (OutOfMemoryError mem) {
					Log.e(TAG, "ImageObject::genThumbnail OutOfMemoryError ", mem);
					System.gc();
					// Leaves mDThumbnail null, so the next getter call tries again.
					return;
				}
			} else {
				try {
					thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
									mImageObject.getItem().getId(),
									MediaStore.Images.Thumbnails.MINI_KIND,
									options);
					
					// Scales and crops the mini thumbnail to 150 x 150.
					thumb = ThumbnailUtils.extractThumbnail(thumb, THUMB_SIZE, THUMB_SIZE);
					
			        Uri imageURI = Uri.fromFile(new File(mImageObject.getPath()));
			        
			        thumb = Util.rotateBitmapToCorrectOrientation(imageURI, thumb, mContext.getContentResolver());
					
				} catch (OutOfMemoryError mem) {
					Log.e(TAG, "ImageObject::genThumbnail OutOfMemoryError ", mem);
					System.gc();
					return;
				}catch(UriException ue){
					Log.e(TAG, "ImageObject::genThumbnail UriException ", ue);
					System.gc();
					return;
				}
				
				// Oops, looks like something happen, we need to return the broken thumbnail
				if (thumb == null) {
					Log.e(TAG, "ImageObject::gen could not load mDThumbnail");
					isBrokenThumb = true;
					try {
						thumb = getBrokenThumbnail(-1);
						
					} catch (OutOfMemoryError mem) {
						Log.e(TAG, "ImageObject::genThumbnail OutOfMemoryError ", mem);
						System.gc();
						return;
					}	
				} 
			}
			
			mDThumbnail = new BitmapDrawable(thumb);
		}	
	}

	@SuppressWarnings("deprecation")
	private boolean isSupported() throws Exception{
		
		Uri uri = Uri.fromFile(this.getFile());
		return (GalleryImageUtils.isJpeg(uri) || GalleryImageUtils.isPng(uri))
				&& GalleryImageUtils.isLargeEnough(uri.getPath());
	}

	/**
	 * 
	 * @param backgroundColor not used, the icon is returned as it is.
	 * @return
	 */
	public Bitmap getBrokenThumbnail(int backgroundColor) {
		// Decodes the icon anew on every call.
		Bitmap icon = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.broken_thumbnail);
		
		return icon;	
	  
	}

	public void setBrokenThumb(boolean isBrokenThumb) {
		this.isBrokenThumb = isBrokenThumb;
	}

	public boolean isBrokenThumb() {
		return isBrokenThumb;
	}

	public void setSelected(boolean value) {
		mImageObject.setSelected(value);
	}

	public boolean isSelected() {
		return mImageObject.isSelected();
	}

	public String getPath() {
		return mImageObject.getPath();
	}
}
