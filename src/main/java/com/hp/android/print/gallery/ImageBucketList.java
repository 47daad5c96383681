/*
 * Reads the device's images from the MediaStore and groups them by folder bucket, keeping each
 * bucket twice. One copy is an ImageBucket of GalleryImage ids, and the other is an
 * ImageBucketThumbnail of thumbnail wrappers. retrieveAll fills both lists in step and then sorts
 * each list on its own, so the same index matches in both only if the two comparators order
 * buckets alike. get and getThumbnailObject read the results by index.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.hp.android.print.utils.ExternalStorageStateOverseer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This list stores the same images in 2 formats 1. as imageoObjects and 2. as thumbnailobjects.
 */
public class ImageBucketList {  

	private static final Uri    URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final String COLUMNS[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
	/**
	 * Newest images come first, so each bucket receives its images newest first.
	 */
	private static final String ORDER_BY = MediaStore.Images.Media.DATE_ADDED + " DESC";
	
	private final Context mContext;
	private final ArrayList<ImageBucket>  mBucketList;
	private final ArrayList<ImageBucketThumbnail>  mBucketListThumbail;
	
	public ImageBucketList(Context context) {
		mContext 			= context;
		mBucketList 		= new ArrayList<ImageBucket>();
		mBucketListThumbail = new ArrayList<ImageBucketThumbnail>();
	}
		
	/**
	 * Appends to any buckets already held; clear() must be called first to reload without
	 * duplicates.
	 */
	public void retrieveAll() throws IOException {
		String BucketName;
		
		int ID;
		int BucketID;
		
		if(ExternalStorageStateOverseer.isExternalStorageMounted()){
			Cursor cursor = mContext.getContentResolver().query(URI, COLUMNS, null, null, ORDER_BY);
			
			// An empty result skips the loop, and the cursor is closed in both cases.
			if(cursor.moveToFirst()) {
				for(int i = 0; i < cursor.getCount(); i++) {
					ID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					
					BucketID   = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
					BucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					
					// A linear scan by bucket id; a bucket is created the first time its id is
					// seen.
					ImageBucket bucket = getInstance(BucketID, BucketName);
					
					ImageBucketThumbnail bucketThumb = getInstanceThumbnail(BucketID, BucketName);
					
					GalleryImage image = new GalleryImage(ID);
					bucket.addItem(image);
					// The thumbnail side gets its own ImageObject, wrapping the same GalleryImage.
					bucketThumb.add(new ImageObjectThumbnail(new ImageObject(image, mContext), mContext));
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		else{
			// Nothing is added when the card is unmounted.
			throw new IOException("SD CArd not available, check if it is available for reading before proceed.");
		}
			
	
		sortBuckets();
	}
	
	/**
	 * Generates every thumbnail synchronously on the calling thread.
	 */
	public void generateAll() {
		for(ImageBucketThumbnail bucket : mBucketListThumbail) {
			for(int i = 0; i < bucket.size(); i++ )
				bucket.get(i).genThumbnail();
			}
	}
	
	public ImageBucket getInstance(int bucketId, String name) {
		for(ImageBucket bucket : mBucketList) {
			if(bucket.getBucketId() == bucketId)
				return bucket;
		}
		
		ImageBucket newBucket = new ImageBucket(bucketId, name);
		mBucketList.add(newBucket);
		return newBucket;
	}
	
	public ImageBucketThumbnail getInstanceThumbnail(int bucketId, String name) {
		for(ImageBucketThumbnail bucket : mBucketListThumbail) {
			if(bucket.getID() == bucketId)
				return bucket;
		}
		
		ImageBucketThumbnail newBucket = new ImageBucketThumbnail(bucketId, name);
		mBucketListThumbail.add(newBucket);
		return newBucket;
	}
	
	public ImageBucket get(int index) {
		return mBucketList.get(index);
	}
	
	public ImageBucketThumbnail getThumbnailObject(int index) {
		return mBucketListThumbail.get(index);
	}
	
	public void clear() {
		mBucketList.clear();
		mBucketListThumbail.clear();
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}
	
	/**
	 * Counts buckets, not images; imageObjectTotal counts the images.
	 */
	public int size() {
		return mBucketList.size();
	}
	
	public int imageObjectTotal() {
		int result = 0;
		
		for(ImageBucket ib : mBucketList) {
			result += ib.getItemCount();
		}
		
		return result;
	}
	
	private void sortBuckets() {
		Collections.sort(mBucketList);
		Collections.sort(mBucketListThumbail);
	}
}
