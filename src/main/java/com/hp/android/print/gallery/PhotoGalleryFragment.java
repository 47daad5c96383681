/*
 * Loads the device's photo albums into a list and tracks which image URIs the user has selected. A
 * footer shows the selected count. The host, which is the parent fragment or else the activity, is
 * told through Callbacks when an album is tapped, when the gallery is empty, and when loading or a
 * selection change is done. The state is built in onActivityCreated, and loading failures switch
 * to the empty page. Selection arrives through toggleSelection, which flags the image in the
 * loaded album, or through updateSelection alone.
 */
package com.hp.android.print.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsSource;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;
import com.hp.android.services.analytics.CustomDimension;

import java.text.MessageFormat;
import java.util.ArrayList;

public class PhotoGalleryFragment extends Fragment {

	public static final String TAG = PhotoGalleryFragment.class.getName();
	
	/**
	 * Child indices of the view flipper: 0 shows the album list and 1 shows the empty page.
	 */
	private static final int STATE_LOADED = 0;
	private static final int STATE_EMPTY = 1;
	
	private View rootView;
	/**
	 * Running count of selections, kept next to selectedUris. It never goes below zero.
	 */
	private int selectedCount = 0;
	private ViewFlipper flipper;
	private ListView albumList;
	private FrameLayout footer;
	private TextView footerLabel;
	private ArrayList<Uri> selectedUris;
	private MediaLoader albums;
	private AlbumRowAdapter adapter;
	private Context context;

    private Callbacks callbacks;
    
    /**
     * Highlights the tapped row, redraws the list, and hands that album to the host.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			adapter.setSelectedPosition(position);
			adapter.notifyDataSetChanged();
			callbacks.onAlbumSelected(albums.getAlbum(position));
		}
	};
	
	public PhotoGalleryFragment() {
		
	}

	public interface Callbacks {

		public void onEmpty();
		public void onAlbumSelected(ImageBucket bucket);
		public void onReady();
	}

    private void sendAnalyticsEvent(PageUrl pageUrl) {

        getActivity().startService(AnalyticsIntents.pageIntent(pageUrl));
    }

	private void bindViews() {

		flipper = (ViewFlipper)rootView.findViewById(R.id.gallery_flipper);
		albumList = (ListView)rootView.findViewById(R.id.list);
		footerLabel = (TextView)rootView.findViewById(R.id.photo_gallery_menu_lbl_footer);
		footer = (FrameLayout)rootView.findViewById(R.id.gallery_albums_footer);
	}
	
	/**
	 * Shows the footer when the count rises above zero and hides it when the count drops back to
	 * zero. Its label is the cAlbumGalleryFooter template filled with the count through
	 * MessageFormat.
	 */
	private void updateFooter() {

		int selected = selectedCount;
		if ((footer.getVisibility() == View.GONE) && (selected > 0))
			footer.setVisibility(View.VISIBLE);
		else if ((footer.getVisibility() == View.VISIBLE) && (selected == 0))
			footer.setVisibility(View.GONE);
		
		String template = getString(R.string.cAlbumGalleryFooter);
		MessageFormat messageFormat = new MessageFormat(template);
		Object[] valueArray = new Object[1];
		valueArray[0] = selected;
		
		String str = messageFormat.format(valueArray);
		footerLabel.setText(str);
	}
	
	/**
	 * Returns the live list, not a copy. Callers that change it also change this fragment's
	 * selection.
	 */
	public ArrayList<Uri> getSelectedUris() {
		
		return selectedUris;
	}
	
	/**
	 * The bucket and image passed in may be separate objects from the ones loaded here, so both
	 * are matched by id. Only a match sets the image's flag and updates the URI list and the rows.
	 * onReady runs whether or not a match is found.
	 */
	public void toggleSelection(ImageBucket bucket, GalleryImage img, boolean flag, Uri path) {
		
		ImageBucket loadedBucket = null;
		for (int i = 0; i < albums.getAlbumCount(); i++) {
			ImageBucket candidate = albums.getAlbum(i);
			if (candidate.getBucketId() == bucket.getBucketId()) {
				loadedBucket = candidate;
				break;
			}
		}
		if (loadedBucket != null) {
		    for (int j = 0; j < loadedBucket.getItemCount(); j++) {
		    	GalleryImage loadedImage = loadedBucket.getItem(j);
		    	if (loadedImage.getId() == img.getId()) {
		    		loadedImage.setSelected(flag);
		    		updateSelection(flag, path);
		    		adapter.notifyDataSetChanged();
		    		break;
		    	}
		    }
		}
    	callbacks.onReady();
	}
	
	/**
	 * When the launching intent carries FILE_ORIGINAL_ARRAY, selectedUris is replaced by that
	 * extra on every call before the change is applied.
	 */
	public void updateSelection(boolean isSelected, Uri uri) {
		
		ArrayList<Uri> tempUris = getActivity().getIntent().getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
		if (tempUris != null)
			selectedUris = getActivity().getIntent().getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
		
		// The count goes up on select. It goes down on deselect only while it is above zero. For
		// example, selecting A sets it to 1, deselecting A sets it to 0 and removes A, and a
		// second deselect leaves it at 0.
		if (isSelected) {
			selectedCount++;
			selectedUris.add(uri);
		} else if (selectedCount > 0) {
			selectedCount--;
			selectedUris.remove(uri);
		}
		
		// When the count ends at zero, the URI is removed once more. This also covers a deselect
		// that arrived with the count already at zero.
		if (selectedCount==0)
			selectedUris.remove(uri);


		updateFooter();
	}
	
	public boolean hasSelection() {
		
		return selectedUris != null && !selectedUris.isEmpty();
	}
	
	/**
	 * Resets the selection and loader on every creation of the activity, so earlier selections are
	 * not kept.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		selectedUris = new ArrayList<Uri>();
		albums = new MediaLoader(context);
		selectedCount = 0;

        Intent intent = AnalyticsIntents.dimensionsIntent(CustomDimension.SOURCE, AnalyticsSource.PHOTOS.toString());
        getActivity().startService(intent);

        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_PRINT_SOURCE, JobCategory.PHOTOS.name()));
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.SELECT_DOCUMENT_SOURCE, JobCategory.PHOTOS.name()));

        // A load failure is treated as missing storage. The user is told, the empty page is shown,
        // and the method returns before the adapter is set.
        try {
			
			albums.load();
		}
		catch (Exception e) {
			Logger.warning(TAG, "#### Custom Gallery", e);
			FileUtils.showSdcardNotAvailable(getActivity().getIntent(), context);
			flipper.setDisplayedChild(STATE_EMPTY);
			return;
		}
		adapter = new AlbumRowAdapter(context, albums);
		
		albumList.setAdapter(adapter);
		
		// An empty-photos event is sent when no images were found at all. Choosing the empty page
		// depends separately on whether the loader holds any albums.
		if (albums.getTotalImageCount() == 0) {
			sendAnalyticsEvent(PageUrl.URL_PHOTOS_EMPTY);
		}

		if (albums.isEmpty()) {
			flipper.setDisplayedChild(STATE_EMPTY);
			callbacks.onEmpty();
		} else {
			flipper.setDisplayedChild(STATE_LOADED);
            Intent albumsNumberIntent = AnalyticsIntents.pageIntent(PageUrl.URL_ALBUMS_NUMBER.getUrl(), albums.getAlbumCount());
            getActivity().startService(albumsNumberIntent);
        }
		callbacks.onReady();
		updateFooter();
		
		albumList.requestFocus();
	}
	
	/**
	 * A parent fragment takes priority over the activity as the callback target. A target that
	 * does not implement Callbacks causes a ClassCastException that names the offending object.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		context = activity;

		if (getParentFragment() != null)
			try {
				callbacks = (Callbacks) getParentFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString()
						+ " must implement " + Callbacks.class.getName());
			}
		else
			try {
				callbacks = (Callbacks) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement " + Callbacks.class.getName());
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.album_gallery_fragment, container, false);
		bindViews();
		return rootView;
	}

	/**
	 * Album taps are ignored while the fragment is paused. The listener is attached again in
	 * onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		albumList.setOnItemClickListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		albumList.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Detaches the tap listener once the state is saved, so no album can be opened after that
	 * point.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		albumList.setOnItemClickListener(null);
	}
}
