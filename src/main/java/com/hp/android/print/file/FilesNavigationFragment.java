/*
 * Shows a fixed list of paths passed in its arguments as a selectable file list and forwards
 * clicks to a FileEventListener, taken from the parent fragment when nested or else from the host
 * activity. newInstance builds it so the arguments hold the paths and style; onActivityCreated
 * then runs fillWithFiles, which turns each path into a FileInfo, labels folders with their file
 * count and installs a new FilesAdapter. Each instance registers with InternetController when
 * constructed and unregisters in onDestroy, so connectivity changes redraw the rows' enabled
 * state.
 */
package com.hp.android.print.file;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.utils.InternetController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import java.util.Random;

public class FilesNavigationFragment extends Fragment implements AdapterView.OnItemClickListener, EprintObserver  {
	
	private FileBrowserFragment.FileEventListener fileClickListener;
	private FilesAdapter<FileInfo> listAdapter;
	private static final String FILE_LIST = "FileList";
	private ListView listView;
	private CharSequence title;
	private List<FileInfo> listOfFiles = new ArrayList<FileInfo>();
	private Context context;
	private View view;	
	public static final String TAG = FilesNavigationFragment.class.getName();
	private String tagName;
	
	public FilesNavigationFragment(){
		Random rn = new Random();
		// A random number is appended to the class name to give each instance its own tag name.
		tagName = TAG + rn.nextInt();
		InternetController.getInstance().addObserver(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// A nested fragment reports to its parent; otherwise the host activity must implement the
		// listener, and either miss fails the attach with a ClassCastException naming the
		// interface.
		if(getParentFragment() != null){
			try {
				fileClickListener = (FileBrowserFragment.FileEventListener) getParentFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(getParentFragment().toString() + " must implement " + FileBrowserFragment.FileEventListener.class.getName());
			}
		}
		else{
			try {
				fileClickListener = (FileBrowserFragment.FileEventListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + FileBrowserFragment.FileEventListener.class.getName());
			}
		}
		// Kept for string, resource and intent lookups after attach.
		context = activity;
		super.onAttach(activity);
	}

	public String getTagName(){
		return tagName;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.files_panel_list, null);
		// the panel's flipper opens on its loading child; these files are listed at once
		((ViewFlipper) view.findViewById(R.id.vs_content)).setDisplayedChild(1);
		if(UiUtils.isTablet()){
			int width = context.getResources().getDimensionPixelSize(R.dimen.fragment_file_panel_minimum_width);
			view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		listView = (ListView)view.findViewById(android.R.id.list);
		listView.setFocusable(false);
		listView.setOnItemClickListener(this);
		View emptyView = inflater.inflate(R.layout.fragment_empty, null);
		listView.setEmptyView(emptyView);
		fileClickListener.onScreenAppear(title);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// fillWithFiles replaces this adapter when the arguments hold a file list.
		listAdapter = (FilesAdapter<FileInfo>)listView.getAdapter();
		fillWithFiles();
	}	
	
	public void fillWithFiles(){
		listOfFiles.clear();
		Bundle arguments = getArguments();
		String resource = context.getString(R.string.cNumberFiles);
		if (arguments.containsKey(FILE_LIST)) {
			ArrayList<String> paths = arguments.getStringArrayList(FILE_LIST);
			for(String path : paths){
				FileInfo fileInfo = new FileInfo(new File(path));
				// Only entries that are not plain files get a subtitle here: an empty one says it
				// has no supported files, otherwise its count is formatted into the cNumberFiles
				// string.
				if(!fileInfo.isFile()){
					if(fileInfo.isEmpty()){
						fileInfo.setSubtitle(context.getString(R.string.cNoSupportedFiles));
					}
					else{
						fileInfo.setSubtitle(String.format(resource, fileInfo.getNumberOfFiles()));
					}
				}
				listOfFiles.add(fileInfo);
			}
			
			// Bundle.getInt yields 0 when no style was stored.
			int style = arguments.getInt("Style");
			listAdapter = new FilesAdapter<FileInfo>(getActivity(), listOfFiles, style);
			listView.setAdapter(listAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		FileInfo fileInfo = listOfFiles.get(position);
		// The clicked row becomes selected and is redrawn even for empty entries, which otherwise
		// do nothing.
		listAdapter.setSelectedPosition(position);
		listAdapter.notifyDataSetChanged();
		if(!fileInfo.isEmpty()){
			File file = fileInfo.getFile();
			if (file.isDirectory()) {
				fileClickListener.onDirectoryClicked(this,fileInfo.getFile());
			}
			else {
				// The host activity's intent is set up for a job before the file is handed on;
				// folders skip this step.
				IntelligentJobSetup.setup(((Activity)context).getIntent(), true);
				fileClickListener.onFileClicked(this,fileInfo.getFile(), false);
			}
		}
	}	
	
	public static FilesNavigationFragment newInstance(CharSequence title, ArrayList<String> files, int style){
		
		Bundle bundle = new Bundle();
		
		bundle.putStringArrayList(FILE_LIST, files);
		
		bundle.putInt("Style", style);
        FilesNavigationFragment filesNavigationFragment = new FilesNavigationFragment();
        // The title lives only in this field, not in the arguments bundle, and is passed to
        // onScreenAppear when the view is created.
        filesNavigationFragment.title = title;
        filesNavigationFragment.setArguments(bundle);
        
        return filesNavigationFragment;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		InternetController.getInstance().deleteObserver(this);
	}

	@Override
	public void update(EprintObservable observable, Object data) {
		// Connectivity changes alter isEnabled, so rows are redrawn; nothing is redrawn until
		// fillWithFiles sets an adapter.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
