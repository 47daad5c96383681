/*
 * Activity for picking a local file to print. A sliding menu holds the file-type list fragment,
 * and folder fragments go into the content area, each one pushed on the back stack. Choosing a
 * type or resetting pushes a folder and toggles the menu; pressing back with exactly one folder
 * stacked pops it, reopens the menu and turns sliding off again. Choosing a non-empty file sends a
 * print intent carrying its URI and MIME type, and NFC handling follows the activity lifecycle.
 */
package com.hp.android.print.file;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Displays the list of available files.
 */
public class FileBrowser extends FragmentActivity implements FileBrowserFragment.FileBrowserListener,
		FileActionListener, SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener {

	private static final String TAG = FileBrowser.class.getName();

	/**
	 * Dialog id handled in onCreateDialog, shown when a selected file has no content.
	 */
	public static final int REQUEST_INVALID_FILE = 1639;
	private FileBrowserFragment fileListFragment;

	private TextView titleView;
	private View noFilesView;
	private SlidingMenu slidingMenu;
	private NfcHelper nfcHandler;


	/**
	 * Updated from onHasFilesChanged; it decides whether the back control toggles the menu or goes
	 * back.
	 */
	private boolean backEnabled = false;

	/**
	 * Examples: with no stacked folder and the menu open, the click is ignored. With one folder
	 * stacked, the menu hidden and files present, it calls onBackPressed. With files present but
	 * the menu open, it toggles the menu. With no files, it always calls onBackPressed.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isBackStackEmpty() && slidingMenu.isMenuShowing()) {
				Logger.info(TAG, "Ignoring back since the tab is deactivated");
			} else {
				if (backEnabled) {
					if (!isBackStackEmpty() && !slidingMenu.isMenuShowing()) {
						onBackPressed();
					} else {
						slidingMenu.toggle();
					}
				}
				if (!backEnabled) {
					onBackPressed();
				}
			}
		}
	};

	private void sendAnalyticsEvent(AnalyticsIntents.PageUrl pageUrl) {
		startService(AnalyticsIntents.pageIntent(pageUrl));
	}

	/**
	 * Sliding is enabled once a folder is on screen, and the back stack entry lets onBackPressed
	 * pop the folder later.
	 */
	private void showFragment(FolderBrowserFragment fragment) {
		if (!slidingMenu.isSlidingEnabled()) {
			slidingMenu.setSlidingEnabled(true);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.replace(R.id.file_browser, fragment);
		transaction.commit();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so Calligraphy can apply its fonts to inflated views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onClosed() {
		//do nothing
	}

	@Override
	public void onOpened() {
		//do nothing
	}

	@Override
	public void onDismiss() {
		//do nothing
	}

	@Override
	public void onSearchClosed() {
		//do nothing
	}

	@Override
	public void onSearchFocusChanged(boolean z) {
		//do nothing
	}

	@Override
	public void onFolderRefreshing(FolderBrowserFragment browserFragment) {
		//do nothing
	}

	@Override
	public void onHasFilesChanged(final boolean hasFiles) {
		backEnabled = hasFiles;
		if (!hasFiles) {
			noFilesView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAccountUnlinked() {
		//do nothing
	}

	@Override
	public void onFileTypeSelected(FolderItem selectedFileType) {
		// The folder takes the type's name as its title, a file category derived from the type,
		// and the list fragment's style.
		showFragment(FolderBrowserFragment.newInstance(selectedFileType.getName().toString(),
				null, CloudProviderType.categoryForFiles(selectedFileType), fileListFragment.getStyle()));
		slidingMenu.toggle();
	}

	@Override
	public void onErrorDismissed(FolderBrowserFragment browserFragment) {
		//do nothing
	}

	@Override
	public void onFolderOpened(FolderBrowserFragment parentFragment, FolderBrowserFragment folderFragment) {
		showFragment(folderFragment);
	}

	@Override
	public void onModeChanged(boolean mainFileSource) {
		//we are sure there is only main source here
	}

	@Override
	public void onSelectionReset() {
		sendAnalyticsEvent(AnalyticsIntents.PageUrl.URL_FILE_BROWSER_MY_FILES);
		// Reset shows all local files under the generic Files title.
		showFragment(FolderBrowserFragment.newInstance(getString(R.string.cFiles), null, CloudProviderType.ALL_LOCAL, fileListFragment.getStyle()));
		slidingMenu.toggle();
	}

	@Override
	public void onFileSelected(FolderBrowserFragment browserFragment, File file, Boolean selected) {

		// File.length() is 0 both for empty files and for files that do not exist, so both open
		// the invalid-file dialog.
		if (file.length() <= 0) {
			showDialog(REQUEST_INVALID_FILE);
			return;
		}

		FileType fileType = FileType.fromExtension(FileUtils.getExtension(file.getName()));
		ArrayList<Uri> uriList = new ArrayList<>();
		// Copying the launching intent carries its extras over into the print request.
		Intent printIntent = new Intent(getIntent());

		Uri uri = Uri.fromFile(file);
		uriList.add(uri);

		// Clearing the component lets the intent resolve by action and type instead of reopening
		// the component it was addressed to.
		printIntent.setComponent(null);
		printIntent.setAction("org.ralvino.intent.action.PRINT");
		printIntent.setType(fileType.getMimeType());
		printIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uriList);
		ActivityLauncher.launch(this, printIntent);
	}

	@Override
	public void onTitleChanged(CharSequence title) {
		titleView.setText(title);
	}

	private boolean isBackStackEmpty() {
		return getSupportFragmentManager().getBackStackEntryCount() == 0;
	}

	/**
	 * Exactly one entry means a single folder sits above the menu-only start state, which
	 * onBackPressed treats specially.
	 */
	private boolean isOneFragmentOnBackStack() {
		return getSupportFragmentManager().getBackStackEntryCount() == 1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Logs the error page to analytics, then shows the message through DialogUtils.
			case REQUEST_INVALID_FILE:
				startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID));
				DialogUtils.showMessageDialog(this, R.string.cOops,
						getString(R.string.cErrorFileInvalid), null);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DialogUtils is initialized with this activity before any dialog can be shown.
		DialogUtils.initialize(this);
		setContentView(R.layout.file_browser);
		bindViews();
		nfcHandler = new NfcHelper(this);
		sendAnalyticsEvent(AnalyticsIntents.PageUrl.URL_FILE_BROWSER);
		fileListFragment = FileBrowserFragment.withLightStyle();

		// configure the SlidingMenu
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.photo_slide_menu);
		slidingMenu.setOnClosedListener(this);
		slidingMenu.setBehindOffsetRes(R.dimen.left_menu_drawer_offset);
		slidingMenu.setOnOpenedListener(this);
		// Sliding stays disabled until showFragment puts a folder on screen.
		slidingMenu.setSlidingEnabled(false);//its disabled till file type fragment shown
		// Toggling at start opens the menu, so the file-type list is what the user sees first.
		slidingMenu.toggle();

		// On a fresh start the list fragment is added to the menu; after a restore the
		// FragmentManager has already reattached it, so it is looked up by container id.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			fileListFragment = FileBrowserFragment.withLightStyle();
			transaction.replace(R.id.menu_content, fileListFragment);
			transaction.commit();
		} else {
			fileListFragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.menu_content);
		}
	}

	private void bindViews() {
		// Both the arrow icon and the title act as the back control.
		ImageView back_icon = (ImageView) findViewById(R.id.ic_arrow);
		titleView = (TextView) findViewById(R.id.txt_files_title);
		noFilesView = findViewById(R.id.no_files_fragment);
		back_icon.setOnClickListener(backClickListener);
		titleView.setOnClickListener(backClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// NFC handling is started in onResume and stopped in onPause.
		nfcHandler.nfcOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		nfcHandler.nfcOnPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Logger.info(TAG, "::onNewIntent:");

		// skip while an NFC task is already running
		if (!NfcHelper.isNfcPerformingTask()) {

			// notify the user if the intent carried an NFC payload
			if (nfcHandler.parseNfcIntent(intent) != null) {
				Toast.makeText(this, R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		nfcHandler.nfcOnDestroy();
	}

	@Override
	public void onBackPressed() {
		// Popping the last folder restores the start state: Files title, no selection, menu shown
		// and sliding disabled. Deeper stacks fall through to the default behavior, which pops one
		// entry or finishes the activity when the stack is empty.
		if (isOneFragmentOnBackStack()) {
			titleView.setText(getString(R.string.cFiles));
			fileListFragment.unselectAll();
			getSupportFragmentManager().popBackStackImmediate();
			if (!slidingMenu.isMenuShowing()) {
				slidingMenu.toggle();
			}
			if (slidingMenu.isSlidingEnabled()) {
				slidingMenu.setSlidingEnabled(false);
			}
		} else {
			super.onBackPressed();
		}
	}
}
