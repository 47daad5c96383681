package com.hp.android.print.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ImageBucketThumbnail implements Comparable<ImageBucketThumbnail> {
	
	private BitmapDrawable      	mThumbnail;
	private final int      			mID;
	private final String           mName;
	private final ArrayList<ImageObjectThumbnail> mList;
	
	public ImageBucketThumbnail(int id, String name) {
		mID   = id;
		mName = name;
		mList = new ArrayList<ImageObjectThumbnail>();
	}
	
	public ImageBucketThumbnail(ImageBucket bucket, Context context) {
		this(bucket.getBucketId(), bucket.getBucketName());
		
		for(int i = 0; i < bucket.getItemCount(); i++)
			mList.add(new ImageObjectThumbnail(new ImageObject(bucket.getItem(i), context), context));
	}
	
	public int    getID() { return mID;   }
	public String getName() { return mName; }
	
	public boolean add(ImageObjectThumbnail io) {
		return mList.add(io);
	}
	
	public ImageObjectThumbnail get(int i) {
		return mList.get(i);
	}
	
	public void clear() {
		mList.clear();
	}
	
	public int size() {
		return mList.size();
	}
	
	public void setSelected(int i, boolean value) {
		mList.get(i).setSelected(value);
	}
	
	public int getAmmountSelected() {
		int n = 0;
		
		for(ImageObjectThumbnail io: mList) {
			if(io.isSelected()) n++;
		}
		
		return n;
	}

	/**
	 * Tries to create a BitmapDrawable for this Bucket. If it fails (because the thumbnail references point to unavailable images)
	 * it will try up to 5 times to create one, if it fails it will use a new Broken thumb icon.
	 * @return
	 */
	public Drawable getThumbnailDrawable() {
		if(mThumbnail == null) {
			genThumbnail();
		}
		
		return mThumbnail;
	}
	
	/**
	 * Tries up to the first 5 images and keeps the first one that is not broken. When all are
	 * broken, the last broken icon is kept. With an empty list, mThumbnail stays null.
	 */
	public void genThumbnail() {
		int maxAttempts = 5;
		Bitmap bmp;
		
		if(mList.size() < 5)
			maxAttempts = mList.size();
		
		for(int i = 0; i < maxAttempts; i++){
			
			ImageObjectThumbnail texture = mList.get(i);
			
			// No bitmap when the thumbnail could not be made (out of memory); the next image is tried.
			Bitmap source = texture.getThumbnailBitmap();
			if(source == null)
				continue;
			
			// Copies to RGB_565 because texture.clear() drops the source drawable right after.
			bmp = source.copy(Bitmap.Config.RGB_565, false);
			mThumbnail = new BitmapDrawable(bmp);
			
			if(texture.isBrokenThumb()){
				texture.clear();
				continue;
			}
			texture.clear();
			break;
		}
	}
	
	@Override
	public int compareTo(ImageBucketThumbnail another) {
		if(size() > another.size())
			return -1;
		else if(size() < another.size())
			return 1;
		else
			return 0;
	}
}
