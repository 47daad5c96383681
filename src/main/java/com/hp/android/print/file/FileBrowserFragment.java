/*
 * Shows a file browser panel with a "My files" entry, five file type filters (PDF, Word,
 * PowerPoint, Excel, others) and a search field whose results replace the filters. onAttach picks
 * the FileEventListener that receives every click, search and count event: the parent fragment,
 * the activity, or a BrowserEvents wrapper for FileBrowserListener activities. onActivityCreated
 * starts a FilesCounterTask, and its callback writes counts into the row subtitles. Typing three
 * or more characters, or pressing Enter, starts a FileSearchTask whose callback fills the results
 * list. Connectivity updates redraw the type subtitles on the UI thread, and onPause cancels both
 * tasks.
 */
package com.hp.android.print.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.android.services.analytics.AnalyticsDimensions;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;

/**
 * Must be created through withLightStyle or withDarkStyle, because onCreate reads the style from
 * the arguments bundle without checking that one was set.
 */
public class FileBrowserFragment extends Fragment implements EprintObserver {

	public static final String TAG = FileBrowserFragment.class.getName();
	
	
	/**
	 * Key under which createWithStyle stores the style int and onCreate reads it back.
	 */
	public static final String ARGS_STYLE = "Style";
	/**
	 * Minimum query length, despite the name: "ab" clears the results, while "abc" starts a
	 * search.
	 */
	private static final int MAX_SEARCH_CHARS = 3;
	
	/**
	 * Style passed to every FileTypesAdapter this fragment builds; it stays 0 until onCreate reads
	 * the argument.
	 */
	private int styleAdapter = 0;

	private Context context;
	private View view;

	private FileTypesAdapter<FileItem> myFilesAdapter;
	private FileTypesAdapter<FileType> fileTypeAdapter;
	private FileTypesAdapter<FileInfo> searchFilesAdapter;
	/**
	 * lvMyFiles always holds one row and lvTypeFiles holds the five type rows; selecting in one
	 * clears the selection in the other.
	 */
	private ListView lvMyFiles, lvTypeFiles;
	
	public int getStyle() {
		return styleAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.file_browser_fragment, container,
				false);
		// setViews must run first, since every later step reads the view fields it assigns.
		setViews();
		setupMyFiles();
		setupFileTypes();
		setEvents();
		return view;
	}

	/**
	 * Receiver of every event this fragment raises; it is assigned in onAttach, before any view
	 * exists.
	 */
	private FileEventListener filesListener;
	

	@Override
	public void onAttach(Activity activity) {
		context = activity;
		
		//attaching a listener to the parent fragment
		if(getParentFragment() != null ){
			try {
				filesListener = (FileEventListener) getParentFragment();
			} catch (ClassCastException e) {
				// The cast failure is rethrown with a message naming the parent and the required
				// interface.
				throw new ClassCastException(getParentFragment().toString()
						+ " must implement " + FileEventListener.class.getName());
			}	
		}else{
			try {
				// Activities implementing FileBrowserListener get a BrowserEvents adapter; any
				// other activity must implement FileEventListener itself, or the cast fails.
				filesListener = activity instanceof FileBrowserListener
						? new BrowserEvents(activity) : (FileEventListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement "
						+ FileEventListener.class.getName());
			}
			
		}
		
		super.onAttach(activity);
	}

	private void setEvents() {
		lvMyFiles.setOnItemClickListener(onMyFilesListClick);
		lvTypeFiles.setOnItemClickListener(onFileTypeClickListener);
		lvSearchFiles.setOnItemClickListener(onFileClickListener);
		inputSearch.addTextChangedListener(textWatcher);
		inputSearch.setOnFocusChangeListener(focusChangeListener);
		inputSearch.setOnKeyListener(onDoneListener);
		clearButton.setOnClickListener(clearClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		styleAdapter = getArguments().getInt(ARGS_STYLE);

		//tracking source dimension when the file browser is shown
		Intent trackVarSource = AnalyticsAPI.getNewAnalyticsTrackDimension(AnalyticsDimensions.SOURCE, "Files");
		// Sends the analytics dimension as a service intent each time the fragment is created.
		getActivity().startService(trackVarSource);
	}

	@Override
	public void onStart() {
		super.onStart();
		//adding a reference to this object as an observer of Internet connectivity
		InternetController.getInstance().addObserver(this);
	}
	
	private ImageView clearButton;
	private ViewFlipper allContent;
	private LinearLayout searchAndFilters;
	private EditText inputSearch;
	private ListView lvSearchFiles;
	private FilesCounterTask filesCounter;
	/**
	 * Set by the counting callback; until then it holds the int default of 0.
	 */
	private int totalFilesCount;
	private List<FileInfo> searchFiles;
	private FileSearchTask fileSearchTask;
	private ViewFlipper filterContainer;
	
	/////Constants for internal view flips
	private static final int MAIN_VIEW= 0;
	private static final int LOADING_VIEW = 1;
	private static final int SEARCH_LIST_VIEW =2;
	private static final int NO_RESULTS_VIEW =3;
	
	/**
	 * Child index of allContent shown when counting finds no files at all.
	 */
	private static int VF_CONTENT_NOFILES =1;
	
	/**
	 * Keeps whether the search field had the focus, so it can be restored when the view is recreated
	 */
	private boolean searchFieldHasFocus = false;
	
	
	private void setViews() {
		clearButton = (ImageView) view.findViewById(R.id.fragment_file_browser_bt_clear_search);
		allContent = (ViewFlipper)view.findViewById(R.id.fragment_file_browser_vf_all_content);
		searchAndFilters = (LinearLayout) view.findViewById(R.id.ll_search_and_filters);
		inputSearch = (EditText) view.findViewById(R.id.fragment_file_browser_et_search);
		lvMyFiles = (ListView) view.findViewById(R.id.fragment_file_browser_lv_my_files);
		lvTypeFiles = (ListView) view.findViewById(R.id.fragment_file_browser_lv_type_files);
		lvSearchFiles = (ListView) view.findViewById(R.id.fragment_file_browser_lv_search_files);
		filterContainer = (ViewFlipper) view.findViewById(R.id.vf_filters_and_search);
	}

	private void setupMyFiles() {
		FileItem myFiles = new FileItem();
		myFiles.setName(context.getString(R.string.cMyFiles));
		myFiles.setThumbId(R.drawable.ic_menu_files_folder);
		myFiles.setEmpty(false);

		// Number of files
		String resource = context.getString(R.string.cNumberFiles);

		// Only the value -1 selects the loading subtitle; any other count is formatted, for
		// example 12 becomes cNumberFiles with 12.
		if (totalFilesCount != -1) {
			myFiles.setSubtitle(String.format(resource, totalFilesCount));
			myFiles.setEmpty(false);
		} else {
			myFiles.setSubtitle(context.getString(R.string.cLoadingFiles));
		}
		List<FileItem> list = new ArrayList<FileItem>();
		list.add(myFiles);
		// A new one-row adapter is built on each call, so calling again after counting replaces
		// the row text.
		myFilesAdapter = new FileTypesAdapter<FileItem>(context, list,styleAdapter);
		lvMyFiles.setAdapter(myFilesAdapter);

	}
	
	private FileType mPDF, mDOC, mPPT, mXLS,  mOthers;
	
	/**
	 * List that contains the supported file types 
	 */
	private final List<FileType> listFileTypes = new ArrayList<FileType>();

	public void setupFileTypes() {

		String loadingFiles = context.getString(R.string.cLoadingFiles);
		
		// Each type gets its MIME types from extension lookups; a lookup can yield null for an
		// extension the platform does not know, and BrowserEvents skips such entries.
		MimeTypeMap mime = MimeTypeMap.getSingleton();

		// PDF type
		mPDF = new FileType(context.getString(R.string.cPDFs),
				R.drawable.ic_menu_files_pdf);		
		mPDF.addMimeType(mime.getMimeTypeFromExtension(FileExtension.PDF.toString()));		
		mPDF.setSubtitle(loadingFiles);

		// Word type
		mDOC = new FileType(context.getString(R.string.cDOCs), R.drawable.ic_menu_files_doc);
		mDOC.addMimeType(mime.getMimeTypeFromExtension(FileExtension.DOC.toString()));
		mDOC.addMimeType(mime.getMimeTypeFromExtension(FileExtension.DOCX.toString()));
		mDOC.setSubtitle(loadingFiles);

		// PowerPoint type
		mPPT = new FileType(context.getString(R.string.cPPTs), R.drawable.ic_menu_files_ppt);
		mPPT.addMimeType(mime.getMimeTypeFromExtension(FileExtension.PPT.toString()));
		mPPT.addMimeType(mime.getMimeTypeFromExtension(FileExtension.PPTX.toString()));
		mPPT.setSubtitle(loadingFiles);
		// Excel
		mXLS = new FileType(context.getString(R.string.cXlss), R.drawable.ic_menu_files_xls);
		mXLS.addMimeType(mime.getMimeTypeFromExtension(FileExtension.XLS.toString()));
		mXLS.addMimeType(mime.getMimeTypeFromExtension(FileExtension.XLSX.toString()));
		mXLS.setSubtitle(loadingFiles);

		// Others
		mOthers = new FileType(context.getString(R.string.cOthers), R.drawable.ic_menu_files_others);
		mOthers.addMimeType(mime.getMimeTypeFromExtension(FileExtension.TXT.toString()));		
		mOthers.setSubtitle(loadingFiles);
	

		listFileTypes.clear();
		// The insertion order fixes the list positions that the click listener's switch relies on:
		// 0 PDF, 1 Word, 2 PowerPoint, 3 Excel, 4 Others.
		listFileTypes.add(mPDF);
		listFileTypes.add(mDOC);
		listFileTypes.add(mPPT);
		listFileTypes.add(mXLS);
		listFileTypes.add(mOthers);

		fileTypeAdapter = new FileTypesAdapter<FileType>(getActivity(),
				listFileTypes, styleAdapter);
		lvTypeFiles.setAdapter(fileTypeAdapter);
	}

	private final AdapterView.OnItemClickListener onFileTypeClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {

			// Selecting a type clears the My files selection, so at most one row looks selected
			// across both lists.
			fileTypeAdapter.setSelectedPosition(position);
			myFilesAdapter.setSelectedPosition(-1);
			myFilesAdapter.notifyDataSetChanged();
			fileTypeAdapter.notifyDataSetChanged();

			FileType fileType = listFileTypes.get(position);
			filesListener.onFileTypeClick(fileType);
			
			Intent line = null;
			// Positions 0 to 3 share one branch that logs the first three characters of the
			// localized name, so "PDFs" logs "PDF"; position 4 logs the fixed label "Other".
			switch (position) {
			case 0: //PDFs
				
			case 1: //Words
			case 2: //PPTs
			case 3: //Xlsx
				line = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_FILE_BROWSER_FILTER.getValue(),
						(fileType.getName().subSequence(0, 3)) );
				break;
			case 4:
				line = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_FILE_BROWSER_FILTER.getValue(), "Other");
				break;
				
			}
			getActivity().startService(line);
		}
	};

	private final FilesCounterTask.OnFileTypeCountListener filesCounterCallback = new FilesCounterTask.OnFileTypeCountListener() {
		@Override
		public void onAllFilesCountingCompleted(int totalFiles) {
			// The count is stored before setupMyFiles runs, because that method reads
			// totalFilesCount to build the subtitle.
			totalFilesCount = totalFiles;
			setupMyFiles();
			updateFileTypesList();
			if(totalFiles==0){
				// With zero files the whole content flips to the no-files child; otherwise the
				// displayed child is left as it is.
				allContent.setDisplayedChild(VF_CONTENT_NOFILES);
			}
			filesListener.onFilesFounded(totalFiles > 0);
		}
	};

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The file counter and search adapter are created every time, including when state is
		// restored. setupFileTypes clears listFileTypes before refilling it, so calling it again
		// here adds no duplicate entries.
		setupMyFiles();
		setupFileTypes();
		// The counter is given the same listFileTypes that updateFileTypesList later reads for
		// isEmpty and size.
		filesCounter = new FilesCounterTask(filesCounterCallback, listFileTypes);
		filesCounter.execute();

		// The adapter displays this exact list object, so the search callbacks change it in place
		// and then notify rather than replacing it.
		searchFiles = new ArrayList<FileInfo>();
		searchFilesAdapter = new FileTypesAdapter<FileInfo>(context, searchFiles, styleAdapter);
		searchFilesAdapter.setIsTitleBold(false);
		
		lvSearchFiles.setAdapter(searchFilesAdapter);

		//if the field was focused before a screen rotation
		if(searchFieldHasFocus){
			inputSearch.requestFocus();
		}	
		
	}

	private AdapterView.OnItemClickListener onFileClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
		
			Util.closeSoftKeyboard(getActivity());
			
			// On larger screens the selected search result stays highlighted
			if (!UiUtils.isPhone()) {
				searchFilesAdapter.setSelectedPosition(position);
				searchFilesAdapter.notifyDataSetChanged();
			}

			FileInfo item = searchFiles.get(position);
			// The third argument is true only while the results list, and not the loading or
			// no-results child, is showing.
			filesListener.onFileClicked(null, item.getFile(), (filterContainer.getDisplayedChild() == SEARCH_LIST_VIEW) );
		}

	};

	private final AdapterView.OnItemClickListener onMyFilesListClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			fileTypeAdapter.setSelectedPosition(-1);

			myFilesAdapter.setSelectedPosition(position);
			myFilesAdapter.notifyDataSetChanged();
			fileTypeAdapter.notifyDataSetChanged();

			// The scan result for a null directory is handed straight to the listener.
			ArrayList<File> fileList = FileSystemTools.scanDirContents(null);
			filesListener.onMyFilesClicked(fileList);
		}
	};

	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//not implemented
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			//not implemented
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String inputText = editable.toString();
			// Below the minimum the list is cleared but the displayed child is not changed, so a
			// shown results view simply empties.
			if (inputText == null || inputText.length() < MAX_SEARCH_CHARS) {
				if(searchFiles!=null && searchFilesAdapter!=null){
					searchFiles.clear();		
					searchFilesAdapter.notifyDataSetChanged();
				}
			}else{
				performSearch();
			}
		}
	};

	private void performSearch(){
		// cancel the previous search before starting a new one
		if(fileSearchTask != null && fileSearchTask.isRunning()){
			fileSearchTask.cancel(true);
		}
		fileSearchTask = new FileSearchTask(fileSearchCallback);
		fileSearchTask.execute(inputSearch.getText().toString());
		// The loading child stays visible until fileSearchCallback switches to results or no
		// results.
		filterContainer.setDisplayedChild(LOADING_VIEW);
	}
	
	private final FileSearchTask.FileSearchCallback fileSearchCallback = new FileSearchTask.FileSearchCallback() {

		@Override
		public void onFilesFound(List<FileInfo> files) {
			// Contents are replaced rather than appended, so each search shows only its own hits.
			searchFiles.clear();
			searchFiles.addAll(files);
			if(searchFiles.isEmpty()){
				// An empty result shows the no-results child; any hit shows the list.
				filterContainer.setDisplayedChild(NO_RESULTS_VIEW);
			}else{
				filterContainer.setDisplayedChild(SEARCH_LIST_VIEW);
			}
			searchFilesAdapter.notifyDataSetChanged();
			
			//We ask to keep the focus on the search edit text
			inputSearch.requestFocus();
		}
	};

	private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(getActivity() == null || !isAdded() ){
				Log.d(TAG, "Ingoring focus change since the activity is not running anymore");
			}else{
				// Phones get no border resource (0); larger screens get the panel border while
				// searching.
				int backgroungResourceId = UiUtils.isPhone() ? 0 : R.drawable.panel_search_border;
				if(hasFocus){
					Intent line = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_FILE_BROWSER_SEARCH);
					getActivity().startService(line);

					searchAndFilters.setBackgroundResource(backgroungResourceId);
					filterContainer.setDisplayedChild(SEARCH_LIST_VIEW);
					clearButton.setVisibility(View.VISIBLE);
				}else if(searchFiles.isEmpty()){
					filterContainer.setDisplayedChild(MAIN_VIEW);
					clearButton.setVisibility(View.INVISIBLE);
					searchAndFilters.setBackgroundResource(0);
					// Setting null text fires afterTextChanged with an empty string, which clears
					// searchFiles.
					inputSearch.setText(null);
					Util.closeSoftKeyboard(getActivity());
				}
				//informing the listener about this event
				filesListener.onFocusChangedInSearchField(hasFocus);
				// Kept so onActivityCreated can request focus again.
				searchFieldHasFocus = hasFocus;
			}			
		}
	};

	private final View.OnClickListener clearClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the search and hides the keyboard together.
			if(inputSearch!= null){
				closeSearchView();
				Util.closeSoftKeyboard(getActivity());
			}			
		}
	};

	private final View.OnKeyListener onDoneListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Only the key-down of Enter starts a search; returning true consumes it, while other
			// keys and key-ups return false and pass on.
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				performSearch();
				handled = true;
			}
			return handled;
		}
	};

	@Override
	public void onPause() {
		// Both tasks are cancelled on pause; onActivityCreated and performSearch create new ones,
		// so no task is reused.
		if (filesCounter != null) {
			filesCounter.cancel(true);
		}
		if(fileSearchTask!= null){
			fileSearchTask.cancel(true);
		}
		super.onPause();
	}

	/**
	 * Always returns false, leaving every key to the caller.
	 */
	public boolean onKeyDown() {
		return false;
	}

	/** What a file browser screen is told of this fragment's list of file types. */
	public interface FileBrowserListener {
		void onSearchClosed();

		void onSearchFocusChanged(boolean focused);

		void onHasFilesChanged(boolean hasFiles);

		void onFileTypeSelected(FolderItem selectedFileType);

		void onSelectionReset();
	}

	/**
	 * Tells a {@link FileBrowserListener} screen the events of this fragment: a chosen file type
	 * as the folder of its file types, a found file as selected, the title as its message.
	 */
	private static final class BrowserEvents implements FileEventListener {
		private final FileBrowserListener browser;
		private final FileActionListener actions;

		BrowserEvents(Activity activity) {
			browser = (FileBrowserListener) activity;
			// The FileActionListener is optional; without it, file clicks and screen titles are
			// dropped.
			actions = activity instanceof FileActionListener ? (FileActionListener) activity : null;
		}

		@Override
		public void onFileClicked(FilesNavigationFragment filesFragment, File file, Boolean searchMode) {
			if (actions != null) {
				// The searchMode argument is ignored and false is always passed on.
				actions.onFileSelected(null, file, false);
			}
		}

		@Override
		public void onMyFilesClicked(ArrayList<File> list) {
			browser.onSelectionReset();
		}

		@Override
		public void onFileTypeClick(FileType fileType) {
			// The folder takes the type's name and a count of 0, and gets one file type per
			// non-null MIME type.
			FolderItem folder = new FolderItem(fileType.getName(), 0);
			for (MimeType mimeType : fileType.getMimeTypes()) {
				if (mimeType != null) {
					folder.addFileType(com.hp.android.print.utils.FileType.fromMimeType(mimeType.getType()));
				}
			}
			browser.onFileTypeSelected(folder);
		}

		@Override
		public void onDirectoryClicked(FilesNavigationFragment filesFragment, File directory) {
		}

		@Override
		public void onFileSearchDismiss() {
			browser.onSearchClosed();
		}

		@Override
		public void onScreenAppear(CharSequence elementTitle) {
			if (actions != null) {
				actions.onTitleChanged(elementTitle);
			}
		}

		@Override
		public void onFilesFounded(boolean hasFiles) {
			browser.onHasFilesChanged(hasFiles);
		}

		@Override
		public void onFocusChangedInSearchField(boolean isFocused) {
			browser.onSearchFocusChanged(isFocused);
		}
	}

	/**
	 * Implemented by a parent fragment or activity, or supplied by BrowserEvents; onAttach fails
	 * if none applies.
	 */
	interface FileEventListener {
		void onFileClicked(FilesNavigationFragment filesFragment, File file, Boolean searchMode);

		void onMyFilesClicked(ArrayList<File> list);

		void onFileTypeClick(FileType fileType);
		
		void onDirectoryClicked(FilesNavigationFragment filesFragment, File directory);
		
		void onFileSearchDismiss();
		
		void onScreenAppear(CharSequence elementTitle);
		
		void onFilesFounded(boolean hasFiles);
		
		void onFocusChangedInSearchField(boolean isFocused);
	}

	
	/**
	 * Stores the style in a new arguments bundle; both public factories go through here.
	 */
	private static FileBrowserFragment createWithStyle(int styleArgument){
		final Bundle bundle = new Bundle();
		bundle.putInt(ARGS_STYLE, styleArgument);
		
		final FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();
		fileBrowserFragment.setArguments(bundle);
		return fileBrowserFragment;
	}
	
	public static FileBrowserFragment withLightStyle(){
		return createWithStyle(FilesAdapter.STYLE_LIGHT);
	}
	
	public static FileBrowserFragment withDarkStyle(){
		return createWithStyle(FilesAdapter.STYLE_DARK);
	}

	/**
	 * Removes the selection from all the items in the lists
	 */
	public void unselectAll() {
		// Both adapters must be notified, otherwise the lists keep drawing the old highlight.
		myFilesAdapter.setSelectedPosition(-1);
		fileTypeAdapter.setSelectedPosition(-1);
		
		
		myFilesAdapter.notifyDataSetChanged();
		fileTypeAdapter.notifyDataSetChanged();
		
	}

	/**
	 * 
	 * @return true if the ListView containing the search results is shown. False otherwise
	 */
	public boolean onSearchMode() {
		// True only for the results child; loading and no-results count as not in search mode.
		return filterContainer.getDisplayedChild() == SEARCH_LIST_VIEW;
	}

	public void closeSearchView() {
		// Focus is requested before text and focus are cleared, so clearFocus always produces a
		// focus loss. The focus listener then sees an empty searchFiles and returns the panel to
		// the filters.
		inputSearch.requestFocus();
		inputSearch.setText(null);
		inputSearch.clearFocus();
		
		// The listener is told last, after the field has been reset.
		filesListener.onFileSearchDismiss();
	}
	
	/**
	 * Method invoked from the Observer interface, allowing this fragment to know when the device
	 * has network connectivity
	 */
	@Override
	public void update(EprintObservable obs, Object obj) {

		// Only InternetController updates are handled, and only while an activity exists; the view
		// work is posted to the UI thread whatever thread calls update.
		if (obs instanceof InternetController && getActivity() != null) {
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateFileTypesList();
					
				}
			});
		}
	}
	
	private void updateFileTypesList(){
	
		String resourceString = context.getString(R.string.cNumberFiles);
		for (FileType fType: listFileTypes){
			
			// Types with nothing found show the no-supported-files text; others show their size,
			// for example 4 becomes cNumberFiles with 4.
			if(fType.isEmpty()){
				fType.setSubtitle((context.getString(R.string.cNoSupportedFiles)));
			}else{
				fType.setSubtitle(String.format(resourceString,fType.size()));
			}
			
		}
		// A fresh adapter is set instead of notifying the old one, which also resets the type
		// selection that the old adapter held.
		fileTypeAdapter = new FileTypesAdapter<FileType>(context,listFileTypes,styleAdapter);				
		lvTypeFiles.setAdapter(fileTypeAdapter);

	}

}
