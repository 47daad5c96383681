/*
 * Shows a print preview for a list of photo Uris passed in through the fragment arguments. When
 * the environment changes, onEnvironmentChanged locks the files through the
 * IntelligentFileDeletion service and checks storage and each file before it builds the pager and
 * sets up the print job on the shared mIntent. Crop results come back through onActivityResult,
 * which swaps the Uri at the current pager position and republishes the list to mIntent. A
 * rotation tears down the pager, and the next pre-draw pass rebuilds it. Every failure goes
 * through setErrorState, which hides the preview and shows a dialog whose dismissal pops the back
 * stack or finishes the activity.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cropimage.Util;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.preview.menu.MenuManagerPhoto;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.printer.data.MediaSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;

public class PhotoPreviewFragment extends ImagePreviewFragment {
	
	private static final String TAG = PhotoPreviewFragment.class.getName();
	public static final String SHOW_COACHMARK_SCREEN_PHOTO = "SHOW_COACHMARK_PHOTO";
	public static final String PREVIEW_TAG = "PreviewTag";

	private LinearLayout mPreviewContent;
	private static final MediaSize DEFAULT_PHOTO_SIZE = MediaSize.SIZE_4x6;
	/**
	 * Set by onConfigurationChanged and cleared by the pre-draw listener once it has rebuilt the
	 * controls, so the rebuild happens after the new layout exists.
	 */
	private boolean mReloadEnvironmentAfterRotate = false;	
	/**
	 * Static, so every instance shares it; onEnvironmentChanged writes it and onResume reads it to
	 * decide whether unmounted external storage is an error.
	 */
	private static boolean sExternalFiles = false;
	
	/**
	 * Clean up all the resources allocated by our image gallery and disconnect
	 * its adapters.
	 */
	private void cleanUpInstance() {
		Log.d( TAG, "cleanUpInstance" );
		if ( mImageViewPager != null ) {
			PagerAdapter pagerAdapter = mImageViewPager.getAdapter();
			if ( pagerAdapter != null ) {
				// Views are removed while the adapter is still attached; the adapter is then
				// detached and notified so it drops its pages.
				mImageViewPager.removeAllViews();
				mImageViewPager.setAdapter( null );
				pagerAdapter.notifyDataSetChanged();
			}
		}
		
		// Cleared even when there was no adapter; setErrorState and update test mImageViewPager
		// for null before using it.
		mImageViewPager = null;
	}

	/**
	 * Creates a new instance of PhotoPreviewFragment.
	 * 
	 * @param photos - List of photos to show on the preview screen
	 * @return PhotoPreviewFragment new instance with files loaded
	 */
	public static PhotoPreviewFragment newInstance( final ArrayList<Uri> photos ){
		Log.d( TAG, "PhotoPreviewFragment newInstance" );
		
		//Work on a copy of the received list
		ArrayList<Uri> clonedList = new ArrayList<Uri>();
		for ( Uri uri : photos ) {
			// Re-parsing each Uri from its string builds new Uri objects in a new list, so later
			// edits to the argument list do not touch the caller's list.
			clonedList.add( Uri.parse( uri.toString() ) );
		}
		
		Bundle argument = new Bundle();
		argument.putParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY", clonedList );

		PhotoPreviewFragment fragment = new PhotoPreviewFragment();
		fragment.setArguments( argument );

		return fragment;
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		mLayoutView = inflater.inflate( R.layout.photo_preview, container, false );
		
		if ( customLayoutParams != null ) {
			mLayoutView.setLayoutParams( customLayoutParams );
		}
		
		if(UiUtils.isPhone()) {
			TextView btnTitle = (TextView) mLayoutView.findViewById( R.id.txt_app_title );
			ImageView ic_arrow = (ImageView) mLayoutView.findViewById( R.id.ic_arrow );
			btnTitle.setOnClickListener(onTitleClick);
			ic_arrow.setOnClickListener(onTitleClick);
		}
		
		// Runs before every frame, but only does work once after a rotation: it rebuilds the
		// controls and then clears the flag.
		mLayoutView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if ( mReloadEnvironmentAfterRotate ) {
							setupViewControls();
							mReloadEnvironmentAfterRotate = false;
						}

						// Returning true lets the current frame draw.
						return true;
					}
				});
		
		scrollRight();
		
		return mLayoutView;
	}

	
	@Override
	protected void onEnvironmentChanged( boolean resetJobAttributes ) {
		Log.d( TAG, "onEnvironmentChanged" );
		Activity activity = getActivity();
		
		super.setViews();
		if ( activity == null ) {
			Log.e( TAG, "Unable to get the activity instance" );
		}
		
		ArrayList< Uri > uriPath = getArguments().getParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY" );
		
		// The clone carries the image list to the service with its own action and class, leaving
		// mIntent's action and component unchanged.
		mIntent.putParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY", uriPath );
		Intent pdfIntent = (Intent)mIntent.clone();
		pdfIntent.setAction( IntelligentFileDeletion.ACTION_LOCK_FILES );
		pdfIntent.setClass( mContext, IntelligentFileDeletion.class );
		mContext.startService( pdfIntent );
		
		//We need to verify if this files are from the SDCard or from the cache...
		String cachePath = mContext.getCacheDir().getPath();
		if ( uriPath != null ) {
			for( Uri uri : uriPath ){
				// Stops at the first path that does not contain the cache directory path, so the
				// flag is true if any photo lives outside the cache; with every photo under the
				// cache it ends false.
				sExternalFiles = !uri.getPath().contains( cachePath );
				if ( sExternalFiles ) {
					break;
				}
			}
			
			if ( sExternalFiles && !ExternalStorageStateOverseer.isExternalStorageMounted() ) {
				setErrorState( ErrorState.SDCARD_UNMOUNTED );
				return;
			}
		}else{
			// A missing argument list is reported as unmounted storage.
			setErrorState( ErrorState.SDCARD_UNMOUNTED );
			return;
		}

		mImages = uriPath;
		if ( mImages == null || mImages.isEmpty() ) {
			setErrorState( ErrorState.UNABLE_TO_LOAD_IMAGE );
			return;
		}
		// Metadata comes from the original files when that extra is present, otherwise from the
		// images shown, one bundle per Uri in list order.
		ArrayList< Uri > fileArrayUri = mIntent.getParcelableArrayListExtra( "com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY" );
		ArrayList< Bundle > imageMetadata = new ArrayList<Bundle>();
		
		if(fileArrayUri != null){
			for ( Uri uri : fileArrayUri ) {
				
				Bundle imageData = UriUtils.loadImageMetadata( uri );
				imageMetadata.add( imageData );
			}
		}
		else{
			for ( Uri uri : mImages ) {
				
				Bundle imageData = UriUtils.loadImageMetadata( uri );
				imageMetadata.add( imageData );
			}
		}

		mIntent.putParcelableArrayListExtra( "com.hpeprint.intent.extra.FILE_METADATA_ARRAY", imageMetadata );
		
		//Validate if the images could be read from the SDcard...
		for( Uri uri : mImages ){
			
			// Checks run in order (readable file, decodable image, large enough), and the first
			// failing photo sets its error and ends setup, so later photos are not checked.
			if ( uri != null ) {
				if( !FileUtils.isValidFile( uri.getPath() ) ) {
					setErrorState( ErrorState.UNABLE_TO_LOAD_IMAGE );
 					return;
				}
				
				if ( !FileUtils.isValidImage( uri.getPath() ) ) {
					setErrorState( ErrorState.IMAGE_CORRUPTED );
					return;
				}
				
				if ( !GalleryImageUtils.isLargeEnough( uri.getPath() ) ) {
					setErrorState( ErrorState.IMAGE_TOO_SMALL );
					return;
				}
				
			} else {
				setErrorState( ErrorState.UNABLE_TO_LOAD_IMAGE );
				return;
			}
		}

		// Reached only when every photo has passed all three checks.
		setupViewControls();
		showCoachmarksOnFirstRun();

		if(UiUtils.isOrientationPortrait()){
			showThumbnailPager();
		}else{
			hideThumbnailPager();
		}
		
		// Set the type of the image, so all the activities that handle our data
		// intent can check for it.
		mIntent.setType( MimeType.ALL_IMAGES.toString() );

		IntelligentJobSetup.setup( mIntent, resetJobAttributes );
		// Remembered so onActivityResult can tell when a returned intent carries different
		// attributes.
		lastExtraAttributes = mIntent.getIntExtra( "org.ralvino.intent.extra.ATTRIBUTES", 0 );
		mImagePagerAdapter.notifyDataSetChanged();
		
		togglePrintButton();
		
	}

	@Override
	protected void printIt(){
		
		if( validatePhotos() ){
			super.printIt();
		}
	}
	
	/**
	 * Returns false when the argument list is missing or a file fails FileUtils.isValidFile; in
	 * that case it also tracks the error page and shows the SD-card dialog. Only the first invalid
	 * file triggers this, because the loop breaks there.
	 */
	private boolean validatePhotos(){
		
		ArrayList< Uri > uriPath = getArguments().getParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY" );
		if ( uriPath == null ) {
			return false;
		}
		
		Boolean isFileInvalid = false;
		for( Uri uri : uriPath ) {
			
			isFileInvalid = !FileUtils.isValidFile( uri.getPath() );
			if ( isFileInvalid ) {
				Intent trackPage = AnalyticsAPI.getNewAnalyticsTrackPage( AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_SDCARD );
				mContext.startService( trackPage );
				UiUtils.showSimpleDialog( mContext, R.string.cOops, getString( R.string.cErrorSdcard ), mDismissErrorDialog);
				break;
			}
		}
		
		if( isFileInvalid ){
			return false;
		}
		
		
		return true;		
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent  data ) {
		super.onActivityResult( requestCode, resultCode, data );
		
		Bundle argument = getArguments();
		
		String bmpPath = null;
		// The data-path extra is read from the result and removed from mIntent so an old path is
		// not reused.
		if ( data != null && data.getExtras() != null ) {
			Bundle extras = data.getExtras();
			bmpPath = extras.getString( "data-path" );
			mIntent.removeExtra( "data-path" );
		}
				
		// The crop branch runs on RESULT_OK when the request code is 4 or the result names a
		// bitmap path.
		if ( (requestCode == 4 || bmpPath != null ) && resultCode == Activity.RESULT_OK ){
			try {
				int imagePagerPosition = mImageViewPager.getCurrentItem();
				
				if ( croppedFileUris == null ){
					croppedFileUris = new SparseArray<Uri>();
				}
				
				// Any crop already stored for this pager position is released before the new one
				// replaces it.
				if ( croppedFileUris != null && croppedFileUris.size() > 0 && croppedFileUris.get( imagePagerPosition ) != null ) {
					Util.releaseUri( croppedFileUris, imagePagerPosition );
				}
				
				if ( bmpPath != null ) {
					ArrayList< Uri > fileUris = argument.getParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY" );
					String mediaPath = FileUtils.getAvailableStorageCacheDir();
					
					File cachedFile = new File( mediaPath, bmpPath );
					Uri path;
					// A file with that name in the storage cache directory is reused as is;
					// otherwise the bitmap is decoded from the app's private file, re-encoded as
					// PNG at quality 100 in memory and stored through Util.storeBmpOnCache.
					if ( cachedFile.exists() ) {
						//We don't need to save it to the cache. It has already been created!					
						path = Uri.fromFile( cachedFile );
					}else{
						
						InputStream is = mContext.openFileInput( bmpPath );
						Bitmap bitmap = null;
						bitmap = BitmapFactory.decodeStream( is );
						File file = new File( mediaPath, bmpPath );
						
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();						
						bitmap.compress( Bitmap.CompressFormat.PNG, 100, bytes );
						
						path = Util.storeBmpOnCache( mContext, fileUris, bytes, file );
					}
					
					// The new Uri is recorded as the crop for this position and replaces the entry
					// in the argument list, so the preview shows the cropped image at the same
					// index.
					croppedFileUris.put( imagePagerPosition, path );
					fileUris.set( imagePagerPosition, path );
					data.putParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY", fileUris );					
				}
				
				
			} catch (Exception e) {
				// Any failure in the crop branch, including a missing private file, is only
				// logged; the list refresh below still runs.
				Log.e(TAG, "Cannot find crop image app", e);
			}
		}

		// The argument list is read again after the crop branch, so mImages and mIntent carry the
		// list as it stands after any swap.
		mImages = argument.getParcelableArrayList( "org.ralvino.intent.extra.DATA_ARRAY" );
		mIntent.putParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY", mImages );
		
		if ( data != null && lastExtraAttributes != data.getIntExtra( "org.ralvino.intent.extra.ATTRIBUTES", 0 ) ) {
			
			lastExtraAttributes = data.getIntExtra( "org.ralvino.intent.extra.ATTRIBUTES", 0 );
		}
		
		mImageViewPager.getAdapter().notifyDataSetChanged();

		if(mThumbnailPhotoAdapter != null){
 			mThumbnailPhotoPager.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		
		//Clean up the current instance of the image gallery components.
		cleanUpInstance();
		
		// The pager is not rebuilt here; the pre-draw listener rebuilds it once the rotated layout
		// is about to draw.
		mReloadEnvironmentAfterRotate = true;
		
		if(UiUtils.isOrientationPortrait()){
			showThumbnailPager();
		}else{
			hideThumbnailPager();
		}

		showCoachmarksOnFirstRun();
	}
	
	
	@Override
	protected void setupViewControls() {

		Log.d( TAG, "setupViewControls" );
		// mPreviewContent is needed by setErrorState to hide the preview area, so it is looked up
		// before the base class sets up the rest.
		mPreviewContent = (LinearLayout) getView().findViewById( R.id.photos_preview_content );

		super.setupViewControls();
	}


	@Override
	protected boolean getPrintButtonState(){

		// Printing is enabled only while no error is set.
		return currentErrorState == ErrorState.NONE;
	}

	@Override
	public void onFailedToLoadImage() {
		Log.e( TAG, "Failed to load image." );

		// The load failure may be reported off the UI thread, so the error state is posted to the
		// activity's UI thread.
		mContext.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						setErrorState( ErrorState.UNABLE_TO_LOAD_IMAGE );
					}
				}
				);
	}

	
	@Override
	protected void setErrorState( ErrorState errorState ) {
		logError( errorState );

		int errorString = R.string.cErrorLoadPreviewImage;
		switch ( errorState ) {
		// NONE only makes the preview visible again and shows no dialog.
		case NONE:
			mPrintPreviewView.setVisibility( View.VISIBLE );
			return;

		case UNABLE_TO_LOAD_IMAGE:
			errorString = R.string.cErrorLoadPreviewImage;
			break;

		case SDCARD_UNMOUNTED:
			errorString = R.string.cSDcardNotAvailable;
			break;

		case IMAGE_TOO_SMALL:
			Intent urlHelpVisibility = AnalyticsAPI.getNewAnalyticsTrackPage( AnalyticsAPI.AnalyticsURL.URL_ERROR_SMALLER_IMAGE );
			mContext.startService( urlHelpVisibility );
			errorString = R.string.cSmallImage;	
			break;
			
		// IMAGE_CORRUPTED falls into default, which only breaks, so it keeps the invalid-file
		// message.
		case IMAGE_CORRUPTED:
			errorString = R.string.cErrorFileInvalid;
			
		default:
			break;
		}

		if ( mImageViewPager != null ) {
			mImageViewPager.setVisibility( View.GONE );
		}

		if ( mPrintPreviewView != null ) {
			mPrintPreviewView.setVisibility( View.GONE );
		}

		if ( mPreviewContent != null ) {
			mPreviewContent.setVisibility( View.GONE );
		}

		AlertDialog errorDialog = UiUtils.showSimpleErrorDialog( mContext, errorString );    	
		errorDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss( DialogInterface dialog ) {
				Log.d( TAG, "::" + "mDismissErrorDialog" + ":" + "onDismiss" );

				boolean is3thApp = EprintApplication.getOppenedBy3thApp();

				// The fragment pops its parent's back stack when it was not opened by another app
				// and has a parent fragment; if it is no longer added, nothing happens. In every
				// other case the activity finishes.
				if( (!is3thApp  && getParentFragment() != null)  ||  !isAdded() ){
					if( isAdded() ){
						getParentFragment().getChildFragmentManager().popBackStackImmediate();
					}
				}
				else{
					getActivity().finish();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		cleanUpInstance();
		
		// On destroy, the edit list extra is dropped, and when original files were recorded the
		// data array in mIntent is set back to those originals, replacing any cropped copies.
		if ( mIntent.getSerializableExtra( "image_edition_list_key" ) != null ) {
			mIntent.removeExtra( "image_edition_list_key" );
		}

		ArrayList< Uri > fileArrayUri = mIntent.getParcelableArrayListExtra( "com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY" );
		if( fileArrayUri != null ){
			mIntent.putParcelableArrayListExtra( "org.ralvino.intent.extra.DATA_ARRAY", mIntent.getParcelableArrayListExtra( "com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY" ) );
		}

	}

	@Override
	public void update( Observable observable, Object data ) {
		// Updates are ignored while an error is set.
		if ( !( currentErrorState == ErrorState.NONE )) {
			return;
		}

		super.update( observable, data );
		// The pager is redrawn only when the printer traits differ from the last values seen, and
		// those traits are then remembered.
		if ( mImageViewPager != null && mIntent.getIntExtra( "org.ralvino.intent.extra.PRINTER_TRAITS", 0 ) != lastPrinterTraits ) {
			mImageViewPager.getAdapter().notifyDataSetChanged();
			mImageViewPager.invalidate();
			lastPrinterTraits = mIntent.getIntExtra( "org.ralvino.intent.extra.PRINTER_TRAITS", 0 );
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The external storage check runs only when every file is valid, because validatePhotos
		// already showed its own dialog otherwise.
		if( validatePhotos() ){
			if ( sExternalFiles && !ExternalStorageStateOverseer.isExternalStorageMounted() ) {
				setErrorState( ErrorState.SDCARD_UNMOUNTED );
				return;
			} else {			
				Intent trackPreviewPhoto = AnalyticsAPI.getNewAnalyticsTrackPage( AnalyticsAPI.AnalyticsURL.URL_PREVIEW_PHOTO );
    			mContext.startService( trackPreviewPhoto );
			}
		}
	}

	@Override
	protected String getCoachmarksKey() {

		return SHOW_COACHMARK_SCREEN_PHOTO;
	}

	@Override
	public void onPaperSizeChanged( int paperWidthInMillis ) {
		
	}

	@Override
	public int getThumbnailLayout() {

		return R.id.preview_pager_thumbnail;
	}
	

	@Override
	protected void setupMenu() {
		if ( mLayoutView != null && !UiUtils.isPhone() ) {
			mMenuManager = new MenuManagerPhoto( this, mContext, mLayoutView );
		}
	}

	@Override
	protected MediaSize getMediaSizeCalculated( Bundle intent ) {
		
		// Falls back to 4x6 when MediaSize.fromInt finds no size for the attributes value.
		MediaSize mediaSize = MediaSize.fromInt( intent.getInt( "org.ralvino.intent.extra.ATTRIBUTES" ) );
		if ( mediaSize == null ) {
			mediaSize = DEFAULT_PHOTO_SIZE;
		}

		return mediaSize;
	}

	@Override
	protected int getPreviewPager() {
		
		return R.id.photos_preview_pager;
	}
	
}
