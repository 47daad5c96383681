/*
 * One panel of a cloud file browser. The arguments carry a title, the folder to list and the
 * source type, and onActivityCreated turns the type into a FileSource through FileSourceFactory
 * before listing. loadFolder asks the source for the folder's children, keeps the accepted ones,
 * starts loading each subfolder to learn whether it is empty, and moves the ViewFlipper between
 * its loading, content, error and empty children. Clicking a folder builds a child panel for the
 * host to show, and clicking a file downloads it behind a progress dialog and passes the local
 * File to the host. Failures from both paths go through handleError.
 */
package com.hp.android.print.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.email.SwipeRefreshTouchListener;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.views.CustomSwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Browses one folder of a cloud source, listing supported items and downloading a file when it is
 * picked.
 */
public class FolderBrowserFragment extends Fragment implements AdapterView.OnItemClickListener,
    EprintObserver {
  /**
   * Bundle keys shared by newInstance and by the reads in onActivityCreated and onItemClick.
   */
  private static final String ARG_FOLDER = "Folder";
  private static final String ARG_TITLE = "Title";
  private static final String ARG_DATA_SOURCE = "Data_Source";

  // Flipper states
  private static final int STATE_LOADING = 0;
  /**
   * Indexes into the children of the vs_content flipper, so they follow that flipper's child
   * order.
   */
  private static final int STATE_CONTENT = 1;
  private static final int STATE_ERROR = 2;
  private static final int STATE_EMPTY = 3;

  public static final String TAG = FolderBrowserFragment.class.getName();

  /**
   * Set in onAttach to the parent fragment or the activity; every navigation, selection and error
   * event goes to it.
   */
  protected FileActionListener host;

  /**
   * Built in onActivityCreated from the ARG_DATA_SOURCE type; listing, filtering, downloading and
   * cancelling all go through it.
   */
  private FileSource<FileItem> source;
  private FileItemAdapter<? extends FileItem> adapter;

  private CustomSwipeRefreshLayout swipeRefresh;
  private ViewFlipper flipper;
  private ListView listView;
  private View retryView;

  /**
   * The bar inside the current download dialog; set in showDownloadProgress and updated on the UI
   * thread.
   */
  private ProgressBar progressBar;
  private Dialog progressDialog;

  /**
   * Null until the first listing succeeds, and onActivityCreated uses that null to decide whether
   * to load; each successful listing replaces it.
   */
  private List<FileItem> items;
  /**
   * Null for the root panel made by newInstance(CloudProviderType).
   */
  private FileItem folder;
  private String instanceId;

  /**
   * The random suffix gives each instance a separate id; two instances may still collide.
   */
  public FolderBrowserFragment() {
    Random random = new Random();
    // nextInt may be negative, so the id can read as the tag followed by a minus sign and digits.
    instanceId = TAG + random.nextInt();
  }

  public static FolderBrowserFragment newInstance(CloudProviderType source) {
    // An empty title is passed so the folder-name fallback, which needs a non-null folder, is not
    // taken.
    return newInstance("", null, source, FileItemAdapter.THEME_LIGHT);
  }

  public static FolderBrowserFragment newInstance(FileItem folder, CloudProviderType source) {
    return newInstance(null, folder, source, FileItemAdapter.THEME_LIGHT);
  }
  
  public static FolderBrowserFragment newInstance(CharSequence title, FileItem folder,
      CloudProviderType source) {
    return newInstance(title, folder, source, FileItemAdapter.THEME_LIGHT);
  }

  /**
   * The theme is stored under the "Style" key; folder and source are stored as Serializable and
   * read back in onActivityCreated and onItemClick.
   */
  public static FolderBrowserFragment newInstance(CharSequence title, FileItem folder,
                                                 CloudProviderType source, int theme) {
    Bundle args = new Bundle();
    if (title != null) {
      args.putCharSequence(ARG_TITLE, title);
    } else {
      //use the folder name as title
      args.putCharSequence(ARG_TITLE, folder.getName());
    }
    args.putSerializable(ARG_FOLDER, folder);
    args.putSerializable(ARG_DATA_SOURCE, source);
    args.putInt("Style", theme);
    FolderBrowserFragment fragment = new FolderBrowserFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Keeps only the items the source accepts, in their input order.
   */
  private List<FileItem> filterSupportedFiles(List<FileItem> items) {
    List<FileItem> result = new ArrayList<>();
    for (FileItem item : items) {
      if (source.accept(item)) {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Shows the given error to the user and reports it to analytics.
   * @param error
   */
  private void handleError(FileErrorType error) {
    // Nothing is shown or tracked once the fragment is detached. Source and network errors show
    // the retry view and a dialog whose dismissal goes to host.onErrorDismissed, and only the
    // source error is tracked. An unlinked account goes to the host with no dialog. A missing
    // folder gets a dialog that closes through host.onDismiss. Any other type, such as a download
    // error, gets a plain dialog with the message left unformatted.
    FragmentActivity activity = getActivity();
    if (activity != null) {

      if (error == FileErrorType.DATASOURCE_ERROR
          || error == FileErrorType.NO_INTERNET_CONNECTION) {
        // Switching to the error child shows the retry view while the message dialog is up.
        flipper.setDisplayedChild(STATE_ERROR);
        DialogUtils.showErrorDialog(
            activity,
            getString(error.getMessageResId(), source.getTitle()),
                new DialogInterface.OnDismissListener() {

                  @Override
                  public void onDismiss(DialogInterface dialog) {
                    host.onErrorDismissed(FolderBrowserFragment.this);
                  }
                });
        if (error == FileErrorType.DATASOURCE_ERROR) {
            trackEvent(AnalyticsIntents.PageUrl.URL_CLOUD_ERROR_ACCESSING_CONTENT);
          }
      } else if (error == FileErrorType.ACCOUNT_UNLINKED_ERROR) {
        host.onAccountUnlinked();
        trackEvent(AnalyticsIntents.PageUrl.URL_CLOUD_ERROR_ACCESS_EXPIRED);
      } else if (error == FileErrorType.FOLDER_NOT_FOUND_ERROR) {
        DialogUtils.showErrorDialog(activity,
            getString(error.getMessageResId(), source.getTitle()), new DialogInterface.OnDismissListener() {
              
              @Override
              public void onDismiss(DialogInterface dialog) {
                host.onDismiss();
                
              }
            });
        trackEvent(AnalyticsIntents.PageUrl.URL_CLOUD_ERROR_FOLDER_DOESNT_EXIST_ANYMORE);
      } else if (error == FileErrorType.FILE_NOT_FOUND_ERROR){
        DialogUtils.showErrorDialog(activity,
            getString(error.getMessageResId(), source.getTitle()), new DialogInterface.OnDismissListener() {
              
              @Override
              public void onDismiss(DialogInterface dialog) {
                // After a missing file is reported, dismissing the dialog reloads the folder list.
                refreshListener.onRefresh();
                
              }
            });
        trackEvent(AnalyticsIntents.PageUrl.URL_CLOUD_ERROR_FILE_DOESNT_EXIST_ANYMORE);
      } else {
        DialogUtils.showErrorDialog(activity, error.getMessageResId());
      }
    }
  }

  /**
   * Both dismiss and cancel stop the running download, so closing the progress dialog any way
   * aborts it.
   */
  DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

    @Override
    public void onDismiss(DialogInterface dialog) {
      source.cancel();
    }
  };
  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

    @Override
    public void onCancel(DialogInterface dialog) {
      source.cancel();
    }
  };

  /**
   * A new dialog is made for each download and shown before resolveFile starts, so progressBar is
   * already set when downloadCallback reports progress.
   */
  private void showDownloadProgress(FileItem item) {
    progressDialog = new Dialog(getActivity());
    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    progressDialog.setContentView(R.layout.web_downloader_progress_bar);
    progressDialog.setOnDismissListener(dismissListener);
    progressDialog.setOnCancelListener(cancelListener);

    progressBar = (ProgressBar) progressDialog.findViewById(R.id.web_downloader_pgr_bar);
    progressDialog.show();
    source.resolveFile(item, downloadCallback);
  }

  private void setRefreshEnabled(boolean enabled){
    // Refresh is only enabled if the source also supports it, whatever the caller asks.
    swipeRefresh.setEnabled(enabled && source.isRemote());
  }
  
  private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

    @Override
    public void onRefresh() {
      // A swipe goes through refresh, so the host hears onFolderRefreshing before the reload.
      refresh();
    }
  };
  

  /**
   * Loads the contents of every item that is not a file and passes a listener
   * to update the panel when done
   */
  private void downloadPending(List<FileItem> items) {
    for (FileItem item : items) {
      if (!item.isFile()) {
        // The checked flag marks a folder whose contents are still loading; folderListener clears
        // it when done.
        item.setChecked(true);
        // Each subfolder gets its own open call, and all of them report to the shared
        // folderListener.
        source.open(item, folderListener);
      }
    }
  }
  
  /**
   * Folder download listener
   */
  FolderUpdateListener folderListener = new FolderUpdateListener() {

    @Override
    public void onFolderUpdated(FileItem remoteFolder) {
      FileItem item;
      // Matched by path, since the returned folder is a different object from the listed item;
      // only the first match is updated.
      for (Iterator<FileItem> iterator = items.iterator(); iterator.hasNext();) {
        item = iterator.next();
        if (item.getPath().equals(remoteFolder.getPath())) {
          // Copying the emptiness is what lets onItemClick skip an empty folder, and clearing
          // checked ends the loading mark.
          item.setEmpty(remoteFolder.isEmpty());
          item.setChecked(false);
          adapter.notifyDataSetChanged();
          break;
        }
      }
    }
  };
  
  /**
   * Receives the outcome of resolveFile for the file picked in onItemClick.
   */
  private FileOperationCallback<File> downloadCallback = new FileOperationCallback<File>() {

    @Override
    public void onProgress(final int progress) {
      Activity activity = getActivity();
      if (activity != null) {
        // Progress may arrive off the main thread, so the bar is updated through runOnUiThread.
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            progressBar.setProgress(progress);
          }
        });
      }
    }

    @Override
    public void onError(FileErrorType error) {
      // The dialog is dismissed only while the fragment is attached, and its dismiss listener also
      // calls source.cancel(); handleError then shows the message.
      if(getActivity() != null){
        progressDialog.dismiss();
      }

      handleError(error);
    }

    @Override
    public void onSuccess(File result) {
      // A result that arrives after the fragment is detached is dropped and the host is not told.
      if(getActivity() != null){
        progressDialog.dismiss();
        // The host always receives false as the last argument for a file picked in this panel.
        host.onFileSelected(FolderBrowserFragment.this, result, false);
      }
    }
  };

  private void bindViews() {
    // Needs getView(), so it runs from onActivityCreated after onCreateView has returned the
    // panel.
    flipper = (ViewFlipper) getView().findViewById(R.id.vs_content);
    listView = (ListView) getView().findViewById(android.R.id.list);
    swipeRefresh =
        (CustomSwipeRefreshLayout) getView()
            .findViewById(R.id.swipe_refresh_layout);
    retryView = getView().findViewById(R.id.retry);
    listView.setFocusable(false);
    listView.setOnItemClickListener(this);
    // The content child is shown first so the panel is not stuck on the flipper's default child
    // before loading.
    flipper.setDisplayedChild(STATE_CONTENT);
    swipeRefresh
        .setSwipeTouchListener(new SwipeRefreshTouchListener(swipeToggleCallback));
    swipeRefresh.setOnRefreshListener(refreshListener);
    
    retryView.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Retry calls loadFolder directly, so unlike a swipe refresh it sends the host no
        // onFolderRefreshing.
        loadFolder();
      }
    });
  }

  private SwipeRefreshTouchListener.RefreshStateListener swipeToggleCallback = new SwipeRefreshTouchListener.RefreshStateListener() {

    @Override
    public void onRefreshStateChanged(boolean enabled) {
      // The host's mode flag is the inverse of the swipe-refresh state, so an enabled refresh
      // sends false.
      host.onModeChanged(!enabled);
    }
  };

  public String getInstanceId() {
    return instanceId;
  }

  @Override
  public void update(EprintObservable observable, Object data) {
    adapter.notifyDataSetChanged();
  }

  public void trackEvent(AnalyticsIntents.PageUrl  url) {
    Intent intent = AnalyticsIntents.pageIntent(url);
    // Needs an attached activity; handleError, the caller in this class, calls it only inside its
    // activity check.
    getActivity().startService(intent);
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public void refresh() {
    // The host is told before reloading so it can react to this panel's contents going away.
    host.onFolderRefreshing(this);
    loadFolder();
  }

  public void loadFolder() {

    // Refresh is turned off during the load so a swipe cannot start a second listing at the same
    // time.
    setRefreshEnabled(false);
    flipper.setDisplayedChild(STATE_LOADING);
    source.loadChildren(folder, new FileOperationCallback<List<FileItem>>() {

      @Override
      public void onProgress(int values) {
      }

      @Override
      public void onError(FileErrorType error) {
        // After a listing error, the swipe stays off until a later load succeeds.
        swipeRefresh.setRefreshing(false);
        setRefreshEnabled(false);
        handleError(error);
      }

      @Override
      public void onSuccess(List<FileItem> result) {
        // Refresh is turned back on only for remote sources, as setRefreshEnabled decides, and
        // setRefreshing(false) stops any spinner a swipe started.
        setRefreshEnabled(true);
        swipeRefresh.setRefreshing(false);
        FileUtils.sortFiles(result);
        // Sorting happens before filtering, so the filtered list keeps the sorted order.
        items = filterSupportedFiles(result);
        // Folders start loading their own contents right after listing, so their subtitles update
        // later.
        downloadPending(items);
        // A new adapter replaces the one made in onActivityCreated, since that one was built
        // before items existed.
        adapter = source.createLoader(EprintApplication.getAppContext(), items);
        listView.setAdapter(adapter);

        // An empty result shows the empty state instead of an empty list.
        if (!items.isEmpty()) {
          flipper.setDisplayedChild(STATE_CONTENT);
        } else {
          flipper.setDisplayedChild(STATE_EMPTY);
        }
        // Only sources that need the internet are reported, and their title is also stored as the
        // CLOUD_SOURCE extra of the activity's intent.
        if (source.requiresInternet()) {
          Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_CLOUD_FILES_PROVIDER.getUrl(), source.getTitle());
          Activity activity = getActivity();
          if (activity != null) {
            activity.startService(intent);
            activity.getIntent().putExtra("com.hpeprint.intent.extra.CLOUD_SOURCE", source.getTitle());
          }
        }
      }
    });
  }

  // *** Fragment events ***
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    bindViews();
    // Read on every creation, so a recreated view gets the same folder and a freshly built source.
    folder = (FileItem) getArguments().getSerializable(ARG_FOLDER);
    source =
        FileSourceFactory.createSource((CloudProviderType) getArguments().getSerializable(ARG_DATA_SOURCE));

    // items is null on first creation, so this adapter is only used when items survive from an
    // earlier view.
    adapter = source.createLoader(getContext(), items);

    // A missing title falls back to an empty string before it is sent to the host.
    CharSequence title = getArguments().getCharSequence(ARG_TITLE, "");

    // Update the fragment title
    host.onTitleChanged(title);

    // Only the first creation loads; a recreated view reuses the items already held.
    if (items == null) {
      loadFolder();
    } else {
      // A recreated view gets the adapter built above from the kept items, with no new request to
      // the source.
      listView.setAdapter(adapter);
    }
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      // If the parent is a fragment, use that for event handling
      if (getParentFragment() != null) {
        // A parent fragment takes precedence over the activity as the event host.
        host = (FileActionListener) getParentFragment();
      } else {
        host = (FileActionListener) activity;
      }
    } catch (ClassCastException e) {
      // Rethrown with a message naming the type that must implement FileActionListener.
      throw new ClassCastException(activity.toString() + " must implement "
          + FileActionListener.class.getName());
    }

  }

  // *** View creation and event binding ***
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Inflating with no parent drops the layout root's own layout parameters, so on tablets fixed
    // ones are set below and elsewhere the container supplies them.
    View panelView = inflater.inflate(R.layout.files_panel_list, null);

    // On tablets the panel gets a fixed minimum width so panels can sit side by side.
    if (DialogUtils.isTablet()) {
      int minWidth = getResources().getDimensionPixelSize(R.dimen.fragment_file_panel_minimum_width);

      ViewGroup.LayoutParams layoutParams =
          new ViewGroup.LayoutParams(minWidth, ViewGroup.LayoutParams.MATCH_PARENT);

      panelView.setLayoutParams(layoutParams);
    }

    return panelView;
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Positions come from the same items list the adapter was built from, so they map one to one.
    FileItem item = items.get(position);
    adapter.setSelectedPosition(position);
    adapter.notifyDataSetChanged();

    // Empty folders do nothing past the highlight; folders open a child panel and files start a
    // download.
    if (!item.isEmpty()) {
      if (!item.isFile()) {
        // Folder
        FolderBrowserFragment fragment =
            newInstance(item, (CloudProviderType) getArguments().getSerializable(
                ARG_DATA_SOURCE));

        // The host decides where the child panel is placed.
        host.onFolderOpened(this, fragment);
      } else {
        // File
        showDownloadProgress(item);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The observer is added in onStart and removed in onPause, which are not matching lifecycle
    // stages.
    InternetController.getInstance().deleteObserver(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // From here on, network state changes reach update.
    InternetController.getInstance().addObserver(this);
  }

}
