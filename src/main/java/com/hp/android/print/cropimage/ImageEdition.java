/*
 * Base for image-editing screens that load one page of a multi-image print job, replay its
 * recorded rotations and flips, and place the result on a scaled paper preview. The constructor
 * reads the current pager index and looks up or creates the matching ImageEditionTO in a list kept
 * on the activity's intent. It then decodes the original image, so subclasses and repeated
 * instances see the same edit records. setupPageSize sizes the page views from the media size and
 * fits the image to them. saveEdition and saveOutput then write PNG files to the cache directory,
 * named with the subclass's prefix.
 */
package com.hp.android.print.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.preview.WhiteCanvas;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.utils.UriException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class ImageEdition {

	protected View mLayoutView;
	protected Fragment mFragment;
	protected Activity mActivity;
	protected Intent mIntent;
	protected ContentResolver mContentResolver;
	protected CropImageView mCropImageView;
	protected ViewPager mImageViewPager;
	protected FrameLayout mPageContainer;
	protected RelativeLayout mPageBorders;
	protected ImageView mPageImageView;
	protected View mPageRect;
	protected View mPageRectAbove;
	protected ViewFlipper photoEditContainer;
	protected ViewGroup mPrinterPreview;
	protected boolean mHasStarted = false;

	public static final String FILE_CROPPED_PATH_KEY = "data-path";
	public static final String IMAGE_EDITION_LIST_KEY = "image_edition_list_key";

	private static final String TAG = ImageEdition.class.getName();
	private static final String EXTENSION = ".png";
	protected ArrayList<Uri> mFileUris;
	/**
	 * Edit record for the current pager page; the same object sits in the intent's edition list,
	 * so changes made to it are kept there.
	 */
	protected ImageEditionTO mLastEditedItem;

	/**
	 * Original image for the current page after the recorded rotate and flip actions have been
	 * replayed onto it.
	 */
	protected Bitmap mBitmap;
	protected Bitmap mOriginalCroppedBitmap;
	protected Uri mImageUri;
	/**
	 * Bitmap placed on the page and written by saveEdition: the edited image if there is one, else
	 * the cropped one, else mBitmap.
	 */
	protected Bitmap mEditedBitmap;
	/**
	 * Paper size used for all page geometry; the constructor always ends with a non-null value
	 * here.
	 */
	protected MediaSize mMediaSize;

	public ImageEdition(Fragment fragment, Activity ac, View view) {

		mLayoutView = view;
		mFragment = fragment;
		mActivity = ac;
		mIntent = mActivity.getIntent();
		mContentResolver = mActivity.getContentResolver();

		mCropImageView = (CropImageView) mLayoutView.findViewById(R.id.crop_image_view);
		mImageViewPager = (ViewPager) mLayoutView.findViewById(R.id.photos_preview_pager);
		mPageContainer = (FrameLayout) mLayoutView.findViewById(R.id.page_container);
		mPageBorders = (RelativeLayout) mLayoutView.findViewById(R.id.paper_borders);
		mPageImageView = (ImageView) mLayoutView.findViewById(R.id.image_on_page);
		mPageRect = mLayoutView.findViewById(R.id.page_rect);
		mPageRectAbove = mLayoutView.findViewById(R.id.second_page_rect);
		photoEditContainer = (ViewFlipper) mLayoutView.findViewById(R.id.photo_edit_container);
		mPrinterPreview = (ViewGroup) mLayoutView.findViewById(R.id.preview_ctn_controls);

		mFileUris = mIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
		// The pager's current item selects both the working URI here and the original file in
		// getOriginalBitmapUri, so both URI arrays must be indexed alike.
		mImageUri = mFileUris.get(mImageViewPager.getCurrentItem());
		// Must run before setCroppedOrOriginalBitmap, which reads this record's rotate actions.
		mLastEditedItem = getLastEditionItem();
		setCroppedOrOriginalBitmap();
		mMediaSize = MediaSize.fromInt(mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0));	
		
		// When the attribute extra maps to no MediaSize, the fallback picks a default based on
		// whether the intent's MIME type starts with "image".
		if(mMediaSize == null){

			Log.d(TAG, "Setting the default page size since the bundle don't contain any extra_attributes");
			boolean isImage = mActivity.getIntent().getType().startsWith("image");
			mMediaSize = IntelligentJobSetup.getMediaSize(0, isImage);
		}
	}

	private ImageEditionTO getLastEditionItem() {

		ImageEditionTO result = getItemByImageViewPagerIndex(mImageViewPager.getCurrentItem());

		// First visit to this page: a new record keyed by the pager index and the original URI is
		// appended to the shared list.
		if (result == null) {
			result = new ImageEditionTO(mImageViewPager.getCurrentItem(), getOriginalBitmapUri().toString(),
					getOriginalBitmapUri().getLastPathSegment());
			getEditionList().add(result);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<ImageEditionTO> getEditionList() {

		ArrayList<ImageEditionTO> list = (ArrayList<ImageEditionTO>) mIntent
				.getSerializableExtra(ImageEdition.IMAGE_EDITION_LIST_KEY);

		if (list == null) {
			list = new ArrayList<ImageEditionTO>();
		}

		// The list is put into the intent only when the key is absent; later calls on the same
		// intent get that list object back, so additions made by callers accumulate there.
		if (!mIntent.getExtras().containsKey(IMAGE_EDITION_LIST_KEY)) {
			mIntent.putExtra(IMAGE_EDITION_LIST_KEY, list);
		}

		return list;
	}

	protected void setCroppedOrOriginalBitmap() {
		try {
			mBitmap = getOriginalBitmap();
			applyLastRotateAndFlipSelected();
			// Priority is edited image, then cropped image, then the freshly decoded and
			// transformed original.
			if(mLastEditedItem.getEditedImage() != null){
				mEditedBitmap = mLastEditedItem.getEditedImage();
			}else if(mLastEditedItem.getCroppedImage() != null){
				mEditedBitmap = mLastEditedItem.getCroppedImage();
			}else{
				mEditedBitmap = mBitmap;
			}
			
		} catch (Exception e) {
			// Failures are only logged, which can leave mBitmap or mEditedBitmap null for later
			// code.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void applyLastRotateAndFlipSelected() {
		ArrayList<Integer> rotates = mLastEditedItem.getRotateActions();
		for (Integer integer : rotates) {
			// Actions are replayed in recorded order, each on the result of the previous one;
			// values matching no known action are skipped.
			if (integer == RotateImageManager.RotateActions.LEFT.getValue() || integer == RotateImageManager.RotateActions.RIGHT.getValue()) {
				mBitmap = Util.rotateImage(mBitmap, integer);
			} else if (integer == RotateImageManager.RotateActions.FLIP_H.getValue()) {
				mBitmap = Util.flipHorizontally(mBitmap);
			} else if (integer == RotateImageManager.RotateActions.FLIP_V.getValue()) {
				mBitmap = Util.flipVertically(mBitmap);
			}
		}
	}

	abstract protected String getSavedFilePrefix();
	
	protected Bitmap getOriginalBitmap() {
		return getBitmap(getOriginalBitmapUri());
	}

	protected Uri getOriginalBitmapUri() {
		ArrayList<Uri> mOriginalFileUris = mIntent
				.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
		return mOriginalFileUris.get(mImageViewPager.getCurrentItem());
	}

	protected Bitmap getBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = mContentResolver.openInputStream(uri);
			// Decode image size
			BitmapFactory.Options imageSizebitmapOptions = new BitmapFactory.Options();
			imageSizebitmapOptions.inJustDecodeBounds = true;
			// This first pass reads only the dimensions, so no pixel memory is allocated; the
			// stream is then reopened for the real decode.
			BitmapFactory.decodeStream(in, null, imageSizebitmapOptions);
			in.close();

			int scale = 1;
			// Doubles the sample size while both dimensions would stay at least 512 after another
			// halving: a 4000x3000 image stops at scale 4 (4000/4/2 = 500 < 512) and decodes to
			// about 1000x750.
			while ((imageSizebitmapOptions.outWidth / scale / 2 >= 512)
					&& imageSizebitmapOptions.outHeight / scale / 2 >= 512) {
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = scale;
			in = mContentResolver.openInputStream(uri);
			Bitmap decodedBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
			in.close();

			// Applies the orientation correction for this URI to the downsampled bitmap.
			bitmap = com.hp.eprint.utils.Util.rotateBitmapToCorrectOrientation(uri, decodedBitmap, mContentResolver);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File " + uri.getPath() + " not found ", e);
		} catch (IOException e) {
			Log.e(TAG, "File " + uri.getPath() + " not found ", e);
		} catch (UriException e) {
			Log.e(TAG, "UriException: File " + uri.getPath() + " not found ", e);
		}
		// Null when the file cannot be opened, read or oriented.
		return bitmap;
	}

	public String saveEdition() {
		String outputFile = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			mEditedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			// The timestamp keeps earlier saves from being overwritten; the returned value is the
			// bare file name, not its full path in the cache directory.
			outputFile = getSavedFilePrefix() + String.valueOf(System.currentTimeMillis()) + EXTENSION;
			String mediaPath = FileUtils.getAvailableStorageCacheDir();
			File file = new File(mediaPath, outputFile);
			Util.storeBmpOnCache(mActivity, null, bytes, file);
		} catch (Exception ex) {
			Log.e(TAG, "Cannot save file", ex);
		}
		return outputFile;
	}

	protected String saveOutput(Bitmap croppedImage) {
		String outputFile = null;
		ViewGroup.LayoutParams params = mPageRect.getLayoutParams();
		getPageRect(params);
		// Offset of the image view inside the page rect, e.g. image left 40 and page left 10 draw
		// the crop at x 30; anything outside the page bitmap is clipped.
		int leftPos = mPageImageView.getLeft() - mPageRect.getLeft();
		int topPos = mPageImageView.getTop() - mPageRect.getTop();
		// Page-sized bitmap built from the freshly computed params, so the saved file has the
		// paper's proportions.
		Bitmap imageOnpage = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.RGB_565);
		try {
			Canvas canvas = new WhiteCanvas(imageOnpage);
			canvas.drawBitmap(croppedImage, leftPos, topPos, null);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			imageOnpage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			outputFile = getSavedFilePrefix() + String.valueOf(System.currentTimeMillis()) + EXTENSION;
			String mediaPath = FileUtils.getAvailableStorageCacheDir();
			File file = new File(mediaPath, outputFile);
			Util.storeBmpOnCache(mActivity, null, bytes, file).toString();
		} catch (Exception ex) {
			Log.e(TAG, "Cannot save file", ex);
		}
		return outputFile;
	}

	protected ImageEditionTO getItemByImageViewPagerIndex(int imageViewPagerIndex) {
		ArrayList<ImageEditionTO> list = getEditionList();
		ImageEditionTO result = null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// The first record with a matching pager index wins; null when none matches.
				if (list.get(i).getIndex() == imageViewPagerIndex) {
					result = list.get(i);
					break;
				}
			}
		}
		return result;
	}

	protected void getPageRect(ViewGroup.LayoutParams params) {

		MediaSize paperSize = mMediaSize;
		// A landscape paper is limited by the container's width and a portrait or square one by
		// its height, each minus the margin; e.g. width 1000, margin 40 and a factor of 2 give
		// 960x480.
		if (paperSize.getWidth() > paperSize.getHeight()) {
			float pageFactor = (paperSize.getWidth() / paperSize.getHeight());
			params.width = mPageContainer.getWidth()
					- (int) (mFragment.getResources().getDimension(R.dimen.preview_crop_paper_margin));
			params.height = (int) (params.width / pageFactor);
		} else {
			float pageFactor = (paperSize.getHeight() / paperSize.getWidth());
			params.height = mPageContainer.getHeight()
					- (int) (mFragment.getResources().getDimension(R.dimen.preview_crop_paper_margin));
			params.width = (int) (params.height / pageFactor);
		}
	}

	public void setupPageSize() {

		mPageRect.setTag("Resized");
		ViewGroup.LayoutParams params = mPageRect.getLayoutParams();
		getPageRect(params);
		RelativeLayout.LayoutParams pageRectAboveParams = (RelativeLayout.LayoutParams) mPageRectAbove.getLayoutParams();
		pageRectAboveParams.width = params.width;
		pageRectAboveParams.height = params.height;
		mPageRect.setLayoutParams(params);
		mPageRectAbove.setLayoutParams(pageRectAboveParams);

		// Compares against the page rect's current on-screen size, which comes from the last
		// layout pass rather than from the params just set.
		Boolean isImageLargerThanPage = (mEditedBitmap.getWidth() > mPageRect.getWidth() || mEditedBitmap.getHeight() > mPageRect.getHeight());
		// Reference comparison: true when the edited bitmap is the cropped bitmap object itself,
		// or when both are null.
		Boolean isImageCropped = mLastEditedItem.getEditedImage() == mLastEditedItem.getCroppedImage();
		
		// Fits the image to the page when there is no edited image yet, or when an unscaled crop
		// is larger than the page. Storing the fitted bitmap as the edited image means later calls
		// skip this step.
		if (mLastEditedItem.getEditedImage() == null || (isImageCropped && isImageLargerThanPage)) {
	
			Rect page = new Rect(0, 0, params.width, params.height);
			mEditedBitmap = Util.fitToPage(mEditedBitmap, page);
			mLastEditedItem.setEditedImage(mEditedBitmap);
		}

		mPageImageView.setImageBitmap(mEditedBitmap);

	}

	public RectF calculateBounds(float imageWidth, float imageHeight, String orientation) {
		MediaSize size = mMediaSize;
		// Both ratios are height over width; the output ratio is inverted for any orientation
		// other than portrait.
		float imageRatio = imageHeight / imageWidth;
		float outputRatio;

		if (orientation.equalsIgnoreCase("PORTRAIT")) {
			outputRatio = size.getHeight() / size.getWidth();
		} else {
			outputRatio = size.getWidth() / size.getHeight();
		}
		float left;
		float top;
		float right;
		float bottom;

		// Returns a crop rectangle in fractions of the image, centred on the axis that must
		// shrink: with outputRatio 2 and a 1000x1000 image, outputWidth is 500 and ofs 250, giving
		// (0.25, 0, 0.75, 1).
		if (outputRatio > imageRatio) {
			float outputWidth = imageHeight / outputRatio;
			float ofs = (imageWidth - outputWidth) / 2.0f;
			left = ofs / imageWidth;
			top = 0.0f;
			right = (imageWidth - ofs) / imageWidth;
			bottom = 1.0f;
		} else {
			float outputHeight = imageWidth * outputRatio;
			float ofs = (imageHeight - outputHeight) / 2.0f;
			left = 0.0f;
			top = ofs / imageHeight;
			right = 1.0f;
			bottom = (imageHeight - ofs) / imageHeight;
		}
		return new RectF(left, top, right, bottom);
	}

	public void resetMove() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageImageView.getLayoutParams();

		// Zero margins and centre gravity put the image back in the middle of the page container.
		params.setMargins(0, 0, 0, 0);
		params.gravity = Gravity.CENTER;
		mPageImageView.setLayoutParams(params);
		mPageImageView.invalidate();
	}

}
