/*
 * Hosts a web browser child fragment and stacks print previews on top of it in the same container,
 * turning the host layout's horizontal scrolling on while the overlay shows and off when it hides.
 * A print request arrives in one of three ways: as a bitmap, which a PageSliceTask cuts into pages
 * and returns through onSlicesGenerated; as an intent carrying file URIs; or as rendered files
 * through onRenderComplete. Every preview is added under WebPreviewFragment.TAG, as both fragment
 * tag and back-stack name, which is how hasPreview, clearPreview and onBackPressed find it. The
 * host activity must implement OnContainerFragmentLoaded, which onAttach checks.
 */
package com.hp.android.print.webbrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.OnContainerFragmentLoaded;
import com.hp.android.print.R;
import com.hp.android.print.preview.PdfPreviewFragment;
import com.hp.android.print.preview.PrintPreview;
import com.hp.android.print.preview.RenderPreviewFragment;
import com.hp.android.print.preview.ShareContainerFragment;
import com.hp.android.print.preview.WebPreviewFragment;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.views.TabletContainer;

import java.util.ArrayList;
import java.util.Locale;

public class WebTabletContainerFragment extends TabletContainer implements WebEventsListener, RenderPreviewFragment.RenderPreviewCallback, PageSliceTask.PageSliceObserver {

	public static final String TAG = WebTabletContainerFragment.class.getName();
	private OnContainerFragmentLoaded onFragmentLoadedCallback;

	private Activity mContext;
	private WebBrowserFragment webBrowserFragment;
	private Intent mIntent;
	/**
	 * Kept so that a bitmap print click is ignored while an earlier slicing task is still running.
	 */
	private PageSliceTask mPageSliceTask;



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception

		try {
			// A failed cast is rethrown with a message that names the activity.
			onFragmentLoadedCallback = (OnContainerFragmentLoaded) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnContainerFragmentLoaded.class.getName());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the container attaches the view itself.
		final View rootView = inflater.inflate(R.layout.web_tablet_container, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIntent = mContext.getIntent();

		// Check to see if we have saved instance state
		if (savedInstanceState == null) { // no saved state so create the fragment

			webBrowserFragment = new WebBrowserFragment();

			final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.web_container, webBrowserFragment, WebBrowserFragment.TAG);
			fragmentTransaction.commit();
		} else {
			// On restore, the child manager has already re-created the browser fragment, so it is
			// looked up by tag; adding a new one would place a second copy in the container.
			webBrowserFragment = (WebBrowserFragment) getChildFragmentManager().findFragmentByTag(WebBrowserFragment.TAG);
		}

		onFragmentLoadedCallback.onFragmentLoaded(WebTabletContainerFragment.TAG);
		// we make the layout not scrollable
		onFragmentLoadedCallback.setHorizontalScrollEnabled(false);

	}

	public boolean hideHistory(){
		return webBrowserFragment.hideHistory();
	}

	public boolean isHistoryVisible(){
		return webBrowserFragment.isHistoryVisible();
	}

	@Override
	public boolean onBackPressed() {
		// Hiding the history does not consume the press: with no preview open, the method still
		// returns false.
		if(isHistoryVisible())
			hideHistory();

		if (this.hasPreview()) {
			// The pop is synchronous, so the preview is gone before hideOverlay restores the
			// non-scrolling layout.
			getChildFragmentManager().popBackStackImmediate();
			hideOverlay();
			return true;
		}

		return false;
	}

	/**
	 * True for any fragment added with this tag, including the PDF and shared-file previews.
	 */
	private boolean hasPreview() {
		return getChildFragmentManager().findFragmentByTag(WebPreviewFragment.TAG)!=null;
	}

	private void showOverlay(){
		// we make the layout scrollable
		onFragmentLoadedCallback.setHorizontalScrollEnabled(true);
		webBrowserFragment.showOverlay();
	}

	private void hideOverlay(){
		// we make the layout not scrollable
		onFragmentLoadedCallback.setHorizontalScrollEnabled(false);
		webBrowserFragment.hideOverlay();
	}


	/*
	 * Implementation of the WebEventsListener interface
	 */
	@Override
	public void onPrintButtonClicked(final Bitmap bmp) {


		// A null task or a PENDING or FINISHED one lets a new task start; only a RUNNING one
		// blocks it.
		if (mPageSliceTask==null || mPageSliceTask.getStatus() != AsyncTask.Status.RUNNING) {

			clearPreview();

			// Only an exact match with Locale.US (en_US) gets LETTER; en_CA or en_GB, for example,
			// get A4.
			MediaSize media = MediaSize.A4;
			if (Locale.getDefault().equals(Locale.US)) {
				media = MediaSize.LETTER;
			}
			mPageSliceTask = new PageSliceTask(bmp, media, this, mContext);
			// The slices come back asynchronously through onSlicesGenerated.
			mPageSliceTask.execute();
		}
	}


	@Override
	public void onPrintButtonClicked(final Intent intent) {

		clearPreview();


		this.showOverlay();

		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

		// The extras must hold a URI list under this key; its first URI decides which preview type
		// getFragmentFromFileType returns.
		ArrayList<Uri> uriPath = intent.getExtras().getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
		Uri file = uriPath.get(0);
		PrintPreview printPreviewFragment = ShareContainerFragment.getFragmentFromFileType(uriPath,file);

		fragmentTransaction.addToBackStack(WebPreviewFragment.TAG);

		fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

		fragmentTransaction.add(R.id.web_container, printPreviewFragment, WebPreviewFragment.TAG);
		fragmentTransaction.commit();

		// Runs the add now, so the preview exists before the host scrolls right.
		getChildFragmentManager().executePendingTransactions();

		onFragmentLoadedCallback.scrollRightLater();

	}

	public void clearPreview() {
		if (this.hasPreview()) {
			// Inclusive, so the named entry and every entry above it are popped.
			getChildFragmentManager().popBackStackImmediate(WebPreviewFragment.TAG,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/*
	 * Implementation of RenderPreviewCallback interface
	 */
	@Override
	public void onRenderComplete(ArrayList<Uri> files, String originalFileName) {
		clearPreview();

		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		// This back stack entry is named WebPreviewFragment.TAG, so a named pop in clearPreview
		// matches it.
		fragmentTransaction.addToBackStack(WebPreviewFragment.TAG);

		// This path adds no slide animation and does not call showOverlay, unlike the other two
		// preview paths.
		PdfPreviewFragment previewFragment = PdfPreviewFragment.newInstance(files, false, originalFileName);
		fragmentTransaction.add(R.id.web_container, previewFragment, WebPreviewFragment.TAG);
		fragmentTransaction.commit();
		getChildFragmentManager().executePendingTransactions();
		onFragmentLoadedCallback.scrollRightLater();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a rotation or another configuration change, the host scrolls right again to keep
		// the layout aligned.
		onFragmentLoadedCallback.scrollRightLater();

	}

	/* Implementation of the PageSliceObserver (getting the result of pageSliceTask)
	*
	*/
	@Override
	public void onSlicesGenerated(ArrayList<Uri> uris) {

		// An empty result shows nothing and leaves the overlay hidden.
		if (!uris.isEmpty()) {

			// Stores the slices in the activity's intent under the same key that
			// onPrintButtonClicked(Intent) reads.
			mIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);

			this.showOverlay();

			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

			WebPreviewFragment printPreviewFragment = WebPreviewFragment.newInstance(uris);
			transaction.addToBackStack(WebPreviewFragment.TAG);

			transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			transaction.add(R.id.web_container, printPreviewFragment, WebPreviewFragment.TAG);
			transaction.commit();

			getChildFragmentManager().executePendingTransactions();

			onFragmentLoadedCallback.scrollRightLater();

			// Called only after executePendingTransactions, so the preview is already attached.
			webBrowserFragment.setOverlayClickEvent();

		}
	}


}
