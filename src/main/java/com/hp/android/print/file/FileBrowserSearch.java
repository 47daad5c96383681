/*
 * A search screen that lists files on storage whose names match typed keywords, sorted newest
 * first. Typing at least three non-blank characters, pressing Enter or the centre key, or tapping
 * the search button calls doSearch, which runs one SearchFilesAsyncTask at a time. That task scans
 * the disk in the background and stores the hits in mFiles; the click listener later reads the
 * same list. When the task finishes it shows the results and starts another search if the keywords
 * changed while it ran. Tapping a result re-targets this activity's own intent as a print request
 * carrying the file's URI and MIME type. A zero-length file instead shows an error dialog, and
 * unmounted storage shows a no-card message.
 */
package com.hp.android.print.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowserSearch extends Activity {

    /**
     * Dialog to show when the an invalid file gets selected
     */
    private static final int FILE_INVALID_DIALOG = 1639;


    /**
     * Class TAG
     */
    private static final String TAG = FileBrowserSearch.class.getName();

    /**
     * Contains the ListView object associated to this file browser
     */
    private ListView mLstFiles;

    /**
     * Contains the current keywords
     */
    private EditText mTxtKeywords;

    /**
     * Search button
     */
    private ImageView mSearchButton;

    /**
     * Progress that shows the search state
     */
    private ProgressBar mSearchProgress;

    /**
     * That list of files to be shown
     */
    private ArrayList<File> mFiles;

    /**
     * Compared with the trimmed keywords: typing "ab" hides the progress bar, the message and the
     * list, while "abc" starts a search.
     */
    private static final int MIN_CHARS_START_SEARCH = 3;

    /**
     * The current background search, if any. doSearch checks its status so that only one search
     * runs at a time, and onPostExecute replaces it when it starts a follow-up search.
     */
    private AsyncTask<Void, Void, ArrayList<File>> task;
    
    private LinearLayout mLlNoFilesFound;
    
    /**
     * Makes background scans take turns, since each one resets FileSystemTools state and reassigns
     * mFiles.
     */
    private final Object lock = new Object();
    
    /**
     * For the invalid-file id, this logs an analytics page and shows a simple dialog through
     * UiUtils. It returns null, so the activity holds no dialog of its own, and each showDialog
     * call runs this again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        
        switch( id ){
        case FILE_INVALID_DIALOG:

            // Log the dialog
           Intent analyticsIntent = AnalyticsAPI.getNewAnalyticsTrackPage( AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID );
           startService( analyticsIntent );
            
            UiUtils.showSimpleDialog(this, R.string.cOops, getString(R.string.cErrorFileInvalid), null);
            
            break;
            
        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Loading file browser search...");
		 
		super.onCreate(savedInstanceState);

		
		/**
         * Fire analytics track
         */
        Intent analyticsIntent = AnalyticsAPI.getNewAnalyticsTrackPage( AnalyticsAPI.AnalyticsURL.URL_FILE_BROWSER_SEARCH );
        // The search page is reported to analytics once, each time the activity is created.
        startService( analyticsIntent );
        
		// Fix orientation and other UI settings 
        UiUtils.adjustScreenOrientation(this);
		
		// Set layout for this activity
		setContentView(R.layout.file_browser_search);

        // This must follow setContentView, because it looks up views in that layout.
        setupViewControls();
	}

    private void setupViewControls() {

        // Text with keywords
        mTxtKeywords = (EditText) findViewById(R.id.search_service_txt_keywords);
        mTxtKeywords.setOnKeyListener(mKeyListener);
        mTxtKeywords.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                // Runs on every edit. The text watcher uses views that are assigned further down
                // in this method; that works because it only fires after setup has finished.
                if(mTxtKeywords.getText().toString().trim().length()>= MIN_CHARS_START_SEARCH) {
                    doSearch(false);
                }
                else {
                    mSearchProgress.setVisibility(View.GONE);
                    mLlNoFilesFound.setVisibility(View.GONE);
                    
                    mLstFiles.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
                
            }
        });

        // List with files matching the filter
        mLstFiles = (ListView) findViewById(R.id.search_lst_files);
        mLstFiles.setOnItemClickListener(mItemClickListener);

        // Setup search button
        mSearchButton = (ImageView) findViewById(R.id.search_service_img_search_button);
        mSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing true also hides the soft keyboard; key and text triggers pass false.
                doSearch(true);
            }
        });
        
        // Search progress
        mSearchProgress = (ProgressBar)findViewById( R.id.search_service_pgb_search );

        mLlNoFilesFound = (LinearLayout)findViewById( R.id.file_browser_search_no_files_found);
    }
    
    private String getEnteredKeywords() {

        // Also called from the background task, to build the filter and record which keywords the
        // search used.
        return mTxtKeywords.getText().toString().trim(); 

    }
    
    private void doSearch( boolean isButtonSearch) {
        if( isButtonSearch ) {
            UiUtils.hideKeyboard(this, mTxtKeywords.getApplicationWindowToken());
        }


        //No doing anything if there is no string to search
        if( getEnteredKeywords().length() == 0){
            //Do nothing return right away
        }
        else if( task != null && task.getStatus() == AsyncTask.Status.RUNNING ){
            Log.d(TAG, "FileSearch - Skipped file search, there is a query running already, current string is: "+getEnteredKeywords());
            // mFiles is null until the first search finishes, and then the views are left as they
            // are.
            if( mFiles != null){
                if( mFiles.size() > 0 ){
                    mSearchProgress.setVisibility(View.GONE);
                    mLlNoFilesFound.setVisibility(View.GONE);
                }else{
                    mSearchProgress.setVisibility(View.GONE);
                    mLlNoFilesFound.setVisibility(View.VISIBLE);
                }
            }
        }
        else{
            Log.d(TAG, "FileSearch - Doing file search for string: " +getEnteredKeywords() );
            task = new SearchFilesAsyncTask();
            task.execute();
        }
    }

	

	
    private final View.OnKeyListener mKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            boolean result = false;

            // Only key-down is handled. Enter or the centre key searches and consumes the event;
            // the empty default lets other keys through.
            if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                switch(keyCode) {
                    // On ENTER, or OK button on some devices
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        doSearch(false);
                        result = true;
                    
                    default:
                }
            }

            return result;
        }
    };


    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Defines the action that should take place when a file is selected:
            // calls printing action over it
            
            // Checks if external storage is still mounted
            // On card unmounted, no file can be previewed, thus we return without action over selected file
            if(!ExternalStorageStateOverseer.isExternalStorageMounted()) {
                externalStorageUnmounted();
            }
            else {
                // No action is taken while an alpha animation is set on the row
                if (view.getAnimation() == null || !(view.getAnimation() instanceof AlphaAnimation)) {
                    File file = mFiles.get(position);
                    
                    // File.length() gives 0 both for an empty file and for one that no longer
                    // exists, so either case shows the invalid-file dialog.
                    if(file != null && file.length() > 0) {
                    	String extension = FileUtils.extractFileExtension(file.getName());
                        MimeType fileType = MimeType.fromExtension(extension);
                        ArrayList<Uri> urls = new ArrayList<Uri>();
                        
                        Intent intent = getIntent();
                        urls.add(Uri.fromFile(file));    
                        
                        // Reuses the intent that started this activity, so its extras carry
                        // through. Clearing the component drops any explicit target, so the print
                        // action and MIME type decide where it goes.
                        intent.setComponent(null);
                        
                        intent.setAction("org.ralvino.intent.action.PRINT");

                        // The MIME type comes from the file's extension.
                        intent.setType(fileType.getType());
                        intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", urls);

                        ActivityUtils.startInternalActivity(FileBrowserSearch.this, intent);
                    }
                    else {

                        // File invalid, show dialog
                        showDialog( FILE_INVALID_DIALOG );
                        
                    }
                }

                // Clear animation on the list
                adapter.clearAnimation();
            }
        }
    };
    

    /**
     * Method to check if the external storage is still mounted
     * if not the result is processed 
     */
    protected void checkStorageState() {         
        
        // If the external storage is not mounted, shows the no SD card message
        if(!ExternalStorageStateOverseer.isExternalStorageMounted()) {
            // Shares the same no-card handling as the click listener.
            externalStorageUnmounted();
        }
    }

    /**
     * Method to handle the external storage being unmounted
     */
    public void externalStorageUnmounted() {
        FileUtils.showGenericNoSdCardMessage(getIntent(), FileBrowserSearch.this);
    }

	private class SearchFilesAsyncTask extends AsyncTask<Void, Void, ArrayList<File>> {

	    /**
	     * The keywords this search ran with; onPostExecute compares them with the current text.
	     */
	    private String currentString;
	    
        @Override
        protected ArrayList<File> doInBackground(Void... params) {
            // The whole scan runs under the shared lock, so two tasks never reset and refill the
            // disk listing at the same time.
            synchronized (lock) {
                FileSystemTools.clearLocalFilesFromDisk();
                SearchFileFilter fileFilter = new SearchFileFilter(FileSystemTools.ACCEPTABLE_FILE_TYPES, getEnteredKeywords());
                currentString=getEnteredKeywords();
                // The result is stored in the shared field and also returned, so the adapter and
                // the click listener use the same list.
                mFiles = FileSystemTools.scanDiskContents(fileFilter , FileSystemTools.getFilesFromDisk());
                // Sorted newest first by last-modified time.
                Collections.sort(mFiles, new FileLastModifiedFileComparator());
                return mFiles;
            }
        }
        
        @Override
        protected void onPostExecute(ArrayList<File> result) {           
            // Each finished search builds a new adapter. On an empty result the list stays hidden,
            // as onPreExecute left it, and the no-files message is shown.
            if( result.size() > 0 ) {
                FileBrowserListAdapter mListAdapter = new FileBrowserListAdapter(FileBrowserSearch.this, result, false);
                mLstFiles.setAdapter(mListAdapter);
                mLstFiles.setVisibility(View.VISIBLE);
                mSearchProgress.setVisibility(View.GONE);
                mLlNoFilesFound.setVisibility(View.GONE);
            }
            else {
                mLlNoFilesFound.setVisibility(View.VISIBLE);
                mSearchProgress.setVisibility(View.GONE);
            }
                
            String keyWords = getEnteredKeywords();
            
            // Starts another search if the text changed while this one ran, ignoring case. For
            // example, a search for "inv" followed by typing "invo" runs again, but "INV" against
            // "inv" does not. Text cut below three characters starts nothing.
            if(keyWords != null && 
                    !keyWords.equalsIgnoreCase(currentString)
                    && keyWords.length() >= MIN_CHARS_START_SEARCH )
            {
                Log.d(TAG, "FileSearch - Doing search for new received while last execution was bein processed, string: "+keyWords);
                task = new SearchFilesAsyncTask();
                task.execute();
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Shows only the progress bar until the result arrives.
            mSearchProgress.setVisibility(View.VISIBLE);
            mLstFiles.setVisibility(View.GONE);
            mLlNoFilesFound.setVisibility(View.GONE);
        }
        
    }
	
	private class FileLastModifiedFileComparator implements Comparator<File>
    {
        @Override
        public int compare(File f1, File f2)
        {
            // Larger timestamps sort first: 200 against 100 gives -1, so the file with 200 comes
            // first. Comparing the longs directly, instead of subtracting them, avoids overflow
            // when the result is narrowed to int.
            return f1.lastModified() == f2.lastModified() ? 0 : f1.lastModified() > f2.lastModified() ? -1 : 1;
        } 
    }
	
	
	
}
