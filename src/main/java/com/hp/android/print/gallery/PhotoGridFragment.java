/*
 * Shows one ImageBucket's photos in a GridView and passes selection changes on to a host.
 * newInstance stores the bucket and a smartphone flag in the arguments. onCreate reads them back,
 * onCreateView inflates the layout (and on tablets sets its width), onAttach resolves the host,
 * and onActivityCreated sends an analytics page intent and attaches a PhotoGridAdapter. The
 * adapter calls back through SelectionListener; selection counts come from the host, and on
 * smartphones a footer shows the count.
 */
package com.hp.android.print.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.text.MessageFormat;

public class PhotoGridFragment extends Fragment implements PhotoGridAdapter.SelectionListener {

	public final static String TAG = PhotoGridFragment.class.getName();

	/**
	 * Argument keys written by newInstance and read in onCreate.
	 */
	private static final String KEY_IMAGE_BUCKET = "ImageBucket";

	private static final String KEY_IS_SMARTPHONE = "IsSmartphone";

	private ImageBucket bucket;

	/**
	 * Host found in onAttach; getSelectedCount and onSelectionChanged use it, so both need the
	 * fragment attached.
	 */
	private GridHost listener;

	private PhotoGridAdapter adapter;

	private GridView gridView;

	private View rootView;

	private TextView selectedPhotosText;

	/**
	 * True hides nothing but skips width calculation and enables the footer; false (tablet) sizes
	 * the fragment from the screen.
	 */
	private boolean isSmartphone;

	public PhotoGridFragment() {
		// Required empty public constructor
	}

	public static PhotoGridFragment newSmartphoneInstance(final ImageBucket bucket) {
		return newInstance(bucket, true);
	}

	public static PhotoGridFragment newInstance(final ImageBucket bucket, final boolean isSmartphone) {
		final Bundle args = new Bundle();
		args.putSerializable(KEY_IMAGE_BUCKET, bucket);
		// The flag is boxed to a Boolean here, which onCreate's getBoolean reads back.
		args.putSerializable(KEY_IS_SMARTPHONE, isSmartphone);
		final PhotoGridFragment fragment = new PhotoGridFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static PhotoGridFragment newTabletInstance(final ImageBucket bucket) {
		return newInstance(bucket, false);
	}

	/**
	 * Screen width minus the menu panel, and in landscape also minus the album list: screen 1280,
	 * menu 300, album 400 gives 580 in landscape and 980 in portrait.
	 */
	private int calcGridWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		int menuFragmentWidth = getResources().getDimensionPixelSize(R.dimen.main_menu_fragment_width);
		int albumFragmentWidth = getResources().getDimensionPixelSize(R.dimen.album_list_fragment_width);

		int w = (screenWidth - menuFragmentWidth);
		if (!DialogUtils.isPortrait()) {
			w-=albumFragmentWidth;
		}

		return w;
	}
	
	private void findViews() {
		gridView = (GridView) rootView.findViewById(R.id.gallery_grid);
		gridView.setFocusable(false);
		selectedPhotosText = (TextView) rootView.findViewById(R.id.txt_selected_photos);
	}

	private void updateFooter() {
        // The adapter is still null before onActivityCreated, and stays null when there is no
        // bucket, so the footer is left alone then.
        if(isSmartphone && adapter != null) {
            final int selectedCount = adapter.getSelectedCount();
            if (selectedCount == 0) {
                selectedPhotosText.setVisibility(View.INVISIBLE);
            } else {
                selectedPhotosText.setVisibility(View.VISIBLE);

                final String format = getString(R.string.cPhotoGridFooter);
                // The count fills argument 0 of the footer string resource, e.g. 3 selected photos
                // formats that text with 3.
                final MessageFormat msf = new MessageFormat(format);
                final String message = msf.format(new Object[] { selectedCount });
                selectedPhotosText.setText(message);
            }
        }
	}

	@Override
	public int getSelectedCount() {
		// The adapter asks through this fragment, so the count it sees is whatever the host
		// reports.
		return listener.getSelectedCount();
	}

	@Override
	public void onSelectionChanged(boolean checked, Uri uri, GalleryImage item) {
		// Forwards the change tagged with this fragment's bucket, then refreshes the footer to the
		// host's new count.
		listener.onPhotoSelectionChanged(checked, uri, item, bucket);
		updateFooter();
	}

	public int getBucketSize() {
		// Returns -1 when no bucket was given, which tells that case apart from an empty bucket.
		return bucket != null ? bucket.getItemCount() : -1;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (bucket != null) {
			// Reports the page view with the bucket's photo count to the analytics service.
			Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PHOTOS_NUMBER.getUrl(), bucket.getItemCount());
			getActivity().startService(intent);
			adapter = new PhotoGridAdapter(bucket, getActivity(), this);
			gridView.setAdapter(adapter);
		}
		// Runs even without an adapter; updateFooter skips the footer when there is no adapter.
		updateFooter();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A parent fragment takes precedence over the activity as host; the rethrown
		// ClassCastException names the object that lacks GridHost.
		if (getParentFragment() != null) {
			try {
				listener = (GridHost) getParentFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString() + " must implement " + GridHost.class.getName());
			}
		} else {
			try {
				listener = (GridHost) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + GridHost.class.getName());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablet width depends on orientation through calcGridWidth, so it is recomputed on every
		// configuration change.
		if (!isSmartphone) {
			int w = calcGridWidth();
			this.getView().setLayoutParams(new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bucket = (ImageBucket) getArguments().getSerializable(KEY_IMAGE_BUCKET);
		// Defaults to smartphone mode when the argument is absent.
		isSmartphone = getArguments().getBoolean(KEY_IS_SMARTPHONE, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.photo_grid_fragment, container, false);
		if (!isSmartphone) {
			int w = calcGridWidth();
			rootView.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		findViews();
		return rootView;
	}

	/**
	 * Contract the parent fragment or activity must implement to own selection state across the
	 * grid.
	 */
	public static interface GridHost {
		int getSelectedCount();

		void onPhotoSelectionChanged(boolean checked, Uri uri, GalleryImage item, ImageBucket imageBucket);
	}
}
