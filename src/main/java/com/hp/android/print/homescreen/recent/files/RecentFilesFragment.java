/*
 * Shows the recent-files section of the home screen. loadData either shows a permission view when
 * storage reading is not granted, or runs a RecentFilesLoader whose callback hands the files to
 * the adapter. That callback, and every later connectivity change, marks each non-PDF file enabled
 * only while internet is present. Tapping a non-PDF file while offline shows a toast instead of
 * selecting it. The loader field is cleared in both callbacks and cancelled in onDestroyView, so
 * no result is delivered after the view is gone.
 */
package com.hp.android.print.homescreen.recent.files;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.file.FileUtils;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.homescreen.recent.RecentEntitiesFragment;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.eprint.utils.InternetController;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.util.ArrayList;
import java.util.List;

public class RecentFilesFragment extends RecentEntitiesFragment {
    public static final String TAG = RecentFilesFragment.class.getName();

    /**
     * Id of the permission view that createExtraViews adds; loadData brings it forward when
     * permission is missing.
     */
    private static final int permissionViewId = R.id.recent_permission_view;
    /**
     * Replaced by each loaded list, the same object handed to adapter.setItems; it starts empty,
     * so an internet change before the first load touches nothing.
     */
    private List<RecentFileItem> files = new ArrayList<>();
    private RecentFilesAdapter adapter;
    private RecentFilesLoader loader;

    /**
     * The click listener and setItemsEnabled both use this test: only PDFs stay usable without
     * internet.
     */
    private boolean isNotPdf(RecentFileItem file) {
        return file.getFileType() != FileUtils.FileCategory.PDF;
    }

    private View createPermissionView(LayoutInflater inflater) {
        // Inflated with a null root, so the attributes on the layout's root view do not produce
        // layout params here.
        View permissionView = inflater.inflate(R.layout.recent_permission_view, null);
        Button addButton = (Button) permissionView.findViewById(R.id.button_add);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If permission is already granted the button simply reloads; otherwise it asks
                // for it under REQUEST_FILES_2 and sends an analytics page intent as a service.
                if (PermissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    loadData();
                } else {
                    permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage, PermissionHelper.REQUEST_FILES_2);

                    Intent requestIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_FILES_PERMISSION_REQUEST);

                    getActivity().startService(requestIntent);
                }
            }
        });

        return permissionView;
    }

    /**
     * PDF items are skipped, so they keep whatever flag they have, which is true from
     * construction.
     */
    private void setItemsEnabled(boolean enabled) {
        for (RecentFileItem file : files) {
            if (isNotPdf(file)) {
                file.setEnabled(enabled);
            }
        }
    }

    public static RecentFilesFragment newInstance() {
        return new RecentFilesFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.cRecentFiles);
    }

    @Override
    protected List<View> createExtraViews(LayoutInflater inflater) {
        List<View> views = super.createExtraViews(inflater);

        views.add(createPermissionView(inflater));

        return views;
    }

    @Override
    protected void onInternetStateChanged(boolean hasInternet) {

        setItemsEnabled(hasInternet);

        // The flags change in place on the shared items, so the full redraw is what makes the new
        // enabled state visible.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {

        // Without storage permission no loader starts, and only the permission view is shown.
        if (!PermissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showChildView(permissionViewId);
        } else {
            showLoading();
            showRecentView();

            // A loader still running is reused; its load then only swaps in this new callback and
            // does not start a second task.
            if (loader == null) {
                loader = new RecentFilesLoader();
            }

            loader.load(new EntityProvider<RecentFileItem>() {
                @Override
                public void setFailure(FailureReason reason) {
                    // Cleared so the next loadData builds a fresh loader; only NO_FILES_AVAILABLE
                    // shows a message, and any other reason just hides the spinner.
                    loader = null;
                    if(reason == FailureReason.NO_FILES_AVAILABLE){
                        showError(getString(R.string.cErrorNoFiles));
                    }
                    hideLoading();
                }

                @Override
                public void setEntities(List<RecentFileItem> newFiles) {
                    Logger.info(TAG, "onRecentFilesFetched: " + newFiles.size());

                    // Cleared so a later loadData makes a new loader rather than reusing this
                    // finished one.
                    loader = null;

                    // Keeps the fragment's list and the adapter's items the same object, so later
                    // setItemsEnabled calls change the rows being drawn.
                    files = newFiles;
                    adapter.setItems(newFiles);

                    // New items all start enabled, so they are marked at once from the current
                    // connectivity; no change event arrives for a state that already holds.
                    setItemsEnabled(InternetController.getInstance().hasInternet());

                    adapter.notifyDataSetChanged();

                    hideLoading();
                }
            });

        }
    }

    @Override
    @NonNull
    protected EntityAdapter createAdapter() {

        adapter = new RecentFilesAdapter();

        // set click listener to handle selection
        adapter.setClickListener(new EntityAdapter.OnItemClickListener<RecentFileItem>() {
            @Override
            public void onItemClick(RecentFileItem item) {
                // Non-PDF items need internet: offline, a short toast shows and nothing is
                // selected, while PDFs are selected either way.
                if (isNotPdf(item)) {
                    if (!InternetController.getInstance().hasInternet()) {
                        Toast.makeText(getContext(), getString(R.string.cInternetConnectionRequired), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                selectFile(item.getPath(), JobCategory.FILES);

            }
        });
        return adapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling also drops the loader's callback, so a task that finishes later cannot call
        // back into this destroyed view.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }
}
