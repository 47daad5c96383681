/*
 * Supplies the grid cells for one bucket of images, generates their thumbnails off the UI thread,
 * and toggles selection when a thumbnail is tapped. getView binds a new or recycled cell through
 * an ImageViewHolder. A thumbnail already in mRecentStack is shown at once; otherwise generation
 * is posted to the shared thumbs thread, which posts back to mHandler to cache and show it.
 * Tapping an unselected image runs doValidations first, and only a VALID_FILE result selects it
 * and reports to the callback. Selection and broken state are kept on the bucket items, so they
 * outlive cell reuse.
 */
package com.hp.android.print.gallery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.services.analytics.AnalyticsAPI;

import java.util.Stack;

public class ImageAdapter extends BaseAdapter{
    /**
     * Result of doValidations; the click listener in getView handles every value, and only
     * VALID_FILE selects the image.
     */
    private enum ValidationCode {
		INVALID_SIZE, MAX_ALLOWED_SELECTED, CORRUPTED_OR_INVALID_FILE, STORAGE_UNAVAILBLE, VALID_FILE
	}
	
	public interface ImageAdapterCallback {
		void updateSelectedImagesCount(boolean isSelected, Uri fileUri, ImageObject imageObject);
		int getTotalSelectedCount();
	}
	
	
	/**
	 * Compared with == against the callback's total, so a new selection is refused once the total
	 * reaches exactly 10.
	 */
	private static final int MAX_SELECTION_ALLOWED = 10;
	private static final int THUMBS_MEMORY_LIMIT_BASE = 8;
	private static final int THUMBS_CACHE_LIMIT_BASE = 100;
	 
	private final LayoutInflater mInflater;
	private final ImageBucketThumbnail mBucket;
	/**
	 * Most-recently-used list of items that hold a generated thumbnail: index 0 is the newest and
	 * pop() takes the oldest from the end.
	 */
	private final Stack<ImageObjectThumbnail> mRecentStack;
	private final int mCacheSize;
	/**
	 * Bound to the looper of the thread that builds the adapter; updateUI touches views and
	 * mRecentStack there, so the adapter must be constructed on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private final Handler mThumbsHandler;
	private ImageAdapterCallback mCallbackListener;
	private Activity mActivity;
	public ImageAdapter(ImageBucket bucket, Activity context, ImageAdapterCallback callbackListener) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBucket   = new ImageBucketThumbnail(bucket, context);
		mRecentStack = new Stack<ImageObjectThumbnail>();
		// Integer division runs first, e.g. a memory class of 32 gives 32 / 8 * 100 = 400 cached
		// thumbnails, and 20 gives 2 * 100 = 200.
		mCacheSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / THUMBS_MEMORY_LIMIT_BASE * THUMBS_CACHE_LIMIT_BASE;
		
		// One thumbs thread is shared by all adapter instances and kept alive for reuse.
		HandlerThread handlerThread = PhotoGridAdapter.getThumbThread();
		 
		mThumbsHandler = new Handler(handlerThread.getLooper());
		mActivity = context;
		mCallbackListener = callbackListener;
	}
	
	/**
	 * Do all the validations needed to make sure the selected is a valid image for printing. 
	 * @param fileUri
	 * @return {@link com.hp.android.print.gallery.ImageAdapter.ValidationCode} enum value with the validation results.
	 */
	private ValidationCode doValidations(Uri fileUri){
		ValidationCode validationCode;
		
		// The count check comes first, so at the limit no file checks run and only the limit
		// dialog is shown.
		if (mCallbackListener.getTotalSelectedCount() == MAX_SELECTION_ALLOWED) {
			showInvalidSelectionDialog(R.string.cMaxNumberOfImagesSelected, AnalyticsAPI.AnalyticsURL.URL_PHOTOS_MAX_SELECTION, MAX_SELECTION_ALLOWED);
			validationCode = ValidationCode.MAX_ALLOWED_SELECTED;
		} else if (GalleryImageUtils.isWebp(fileUri)
				|| GalleryImageUtils.isGif(fileUri)
				|| GalleryImageUtils.isBmp(fileUri)) {
			// The file's extension is formatted into the unsupported-format message.
			showInvalidSelectionDialog(R.string.cFormatNotSupported, null,
					FileUtils.extractFileExtension(fileUri
							.getLastPathSegment()));
			validationCode = ValidationCode.CORRUPTED_OR_INVALID_FILE;
		} else if (!FileUtils.isValidFile(fileUri.getPath())) {
			showInvalidSelectionDialog(R.string.cErrorFileNotAvailable, null);
			validationCode = ValidationCode.CORRUPTED_OR_INVALID_FILE;
		} else if (!ExternalStorageStateOverseer.isExternalStorageMounted()) {
			// An unmounted card replaces the activity's whole layout and shows no dialog, so the
			// caller does nothing more for this case.
			mActivity.setContentView(R.layout.custom_gallery_no_photos);
			FileUtils.showGenericNoSdCardMessage(mActivity.getIntent(),
					mActivity);
			validationCode = ValidationCode.STORAGE_UNAVAILBLE;
		} else {
			boolean isSizedOk = GalleryImageUtils.isLargeEnough(fileUri
					.getPath());
			if (!isSizedOk) {
				showInvalidSelectionDialog(R.string.cSmallImage,
						AnalyticsAPI.AnalyticsURL.URL_ERROR_SMALLER_IMAGE);
				validationCode = ValidationCode.INVALID_SIZE;
			} else {
				validationCode = ValidationCode.VALID_FILE;
			}
		}
		return validationCode;
	}

	/**
	 * args are formatted into the msgId string. Analytics are sent only when url is non-null.
	 */
	private void showInvalidSelectionDialog(int msgId, AnalyticsAPI.AnalyticsURL url, Object... args){
		if(url != null){
			Intent trackPage = AnalyticsAPI.getNewAnalyticsTrackPage(url);
			mActivity.startService(trackPage);
		}
		
		final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setTitle(R.string.cOops);
		alertDialog.setMessage(mActivity.getResources().getString(msgId, args));
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@Override
	public int getCount() {
		return mBucket == null ? 0 : mBucket.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty bucket; otherwise an out-of-range position throws from the
		// list.
		return mBucket.size() > 0 ? mBucket.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageViewHolder holderRef;
		// A view that carries no holder tag is inflated again rather than reused.
		if (convertView == null || (ImageViewHolder) convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.image_gallery_images_grid, null);
			// Get some views.
			holderRef = new ImageViewHolder();
			holderRef.img = ((ImageView) convertView.findViewById(R.id.img_thumb));
			holderRef.checkbox = ((CheckBox) convertView.findViewById(R.id.img_checkbox));
			holderRef.loading = ((ProgressBar) convertView.findViewById(R.id.thumb_loading));
			holderRef.overlayInvalidResolution = ((ImageView) convertView.findViewById(R.id.img_overlay_invalid_resolution));
		} else {
			holderRef =(ImageViewHolder) convertView.getTag();
		}
		
		// Records which position the cell now shows, so queued thumbnail tasks can tell whether
		// the cell was rebound.
		holderRef.position = position;
		// A recycled cell keeps its previous visibility and checkbox state, so every state is
		// reset before binding.
		holderRef.loading.setVisibility(View.VISIBLE);
		holderRef.img.setVisibility(View.INVISIBLE);
		holderRef.overlayInvalidResolution.setVisibility(View.GONE);
		holderRef.checkbox.setVisibility(View.VISIBLE);
		
		// check the item if it was selected.
		if (mBucket.get(position).isSelected()) {
			holderRef.checkbox.setChecked(true);
			holderRef.checkbox.setButtonDrawable(R.drawable.checkbox_normal);
		} else {
			holderRef.checkbox.setButtonDrawable(R.drawable.checkbox_unchecked);
			holderRef.checkbox.setChecked(false);
		}
		
		// item not valid, we show the invalid icon and disable the click, also hide the checkbox to avoid confusions
		if (mBucket.get(position).isBrokenThumb()) {
			holderRef.overlayInvalidResolution.setClickable(true);
			holderRef.overlayInvalidResolution.setVisibility(View.VISIBLE);
			holderRef.checkbox.setVisibility(View.GONE);
		}
		
		// Try to get Thumbnail from the cache of thumbs.
		int stackIndex = mRecentStack.indexOf(mBucket.get(position));
		if (stackIndex >= 0) {  // If it was found show image and hide loading.
			// On a cache hit the item moves to the front, which keeps it from eviction.
			mRecentStack.removeElementAt(stackIndex);
			mRecentStack.insertElementAt(mBucket.get(position), 0);
			
			holderRef.img.setImageDrawable(mBucket.get(position).getThumbnailDrawable());
			holderRef.loading.setVisibility(ProgressBar.GONE);
			holderRef.img.setVisibility(ImageView.VISIBLE);
		} else { // If it was not found show Loading and generate Thumbnail.
			final int thumbPosition = position;
			Runnable thumbTask = new Runnable() {
				@Override
				public void run() {
					// Skips generation when the cell has been rebound before the task ran, e.g.
					// after fast scrolling.
					if (holderRef.position == thumbPosition) {
						final ImageObjectThumbnail item = mBucket.get(thumbPosition);
						// Runs on the background thread; only the view updates are posted back.
						item.genThumbnail(); // Generate Thumbnail.
						Runnable updateUI  = new Runnable() {
							@Override
							public void run() {
								// mRecentStack is only changed on the mHandler thread, here and on
								// the cache-hit path, so it needs no locking.
								mRecentStack.remove(item); // An item requested twice is cached once.
								mRecentStack.insertElementAt(item, 0); // Insert into cache.
								
								// Evicts the oldest entry and drops its drawable, so a later
								// request for it regenerates.
								if (mRecentStack.size() > mCacheSize) { // Remove elements from cache.
									mRecentStack.pop().clear();
								}
								
								// Checked again because the cell may have been rebound while the
								// thumbnail was generated; the item stays cached either way.
								if (holderRef.position == thumbPosition) { 
									holderRef.img.setImageDrawable(item.getThumbnailDrawable()); // Show thumb.
									holderRef.loading.setVisibility(ProgressBar.GONE); // Hide Loading.
									holderRef.img.setVisibility(ImageView.VISIBLE);	
									
									// the thumbnail could be broken for some cases, if thats the case we notice the UI to show
									if(item.isBrokenThumb()){
										holderRef.overlayInvalidResolution.setClickable(true);
										holderRef.overlayInvalidResolution.setVisibility(View.VISIBLE);
										holderRef.checkbox.setVisibility(View.GONE);
									}
								}
							}
						};
						mHandler.post(updateUI); // Post in message.	
					}
				}
			};

			mThumbsHandler.post(thumbTask); // Send thumbnail handling to a separate thread.	
		}
		
		convertView.setFocusable(false);
		convertView.setTag(holderRef);
		
		final ImageViewHolder holderRefReplica = holderRef;
		// The listener captures this bind's position, and each getView call replaces it.
		holderRef.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				final ImageObject imageObject = mBucket.get(position).getImageObject();
				final Uri fileUri = Uri.fromFile(mBucket.get(position).getFile());
				// Deselecting needs no validation; the callback learns of the removal.
				if (mBucket.get(position).isSelected()) {
					holderRefReplica.checkbox.setButtonDrawable(R.drawable.checkbox_unchecked);
					holderRefReplica.checkbox.setChecked(false);
					mBucket.get(position).setSelected(false);
					mCallbackListener.updateSelectedImagesCount(false, fileUri, imageObject);
				} else {
					ValidationCode validationResult = doValidations(Uri.fromFile(mBucket.get(position).getFile()));
					switch (validationResult) {
					case MAX_ALLOWED_SELECTED :
						break;
					// Marking the item broken makes later binds show the overlay and hide the
					// checkbox.
					case INVALID_SIZE : case CORRUPTED_OR_INVALID_FILE :
						// item not valid, we show the invalid icon and disable the click
						holderRefReplica.overlayInvalidResolution.setVisibility(View.VISIBLE);
						holderRefReplica.overlayInvalidResolution.setClickable(true);
						mBucket.get(position).setBrokenThumb(true);
						break;
					// doValidations has already replaced the layout and shown the no-card message.
					case STORAGE_UNAVAILBLE :
						break;
					case VALID_FILE :
						holderRefReplica.checkbox.setButtonDrawable(R.drawable.checkbox_normal);
						holderRefReplica.checkbox.setChecked(true);
						mBucket.get(position).setSelected(true);
						mCallbackListener.updateSelectedImagesCount(true, fileUri, imageObject);
						break;
					}
					
			    }
			}
		});

		return convertView;
	}
	
	/**
	 * Counts only this bucket's items, by walking each one, unlike the callback's total.
	 */
	public int getSelectedCount(){
		int selected = 0;
		for (int i = 0; i < mBucket.size();i++){
			if(mBucket.get(i).isSelected())
				selected++;
		}
		return selected;
	}
	
	
	/**
	 * Cached cell views; position is compared by the thumbnail tasks to detect reuse.
	 */
	class ImageViewHolder {
		int position;
		ImageView img;
		ImageView overlayInvalidResolution;
		CheckBox checkbox;
		ProgressBar loading;
	}
}
