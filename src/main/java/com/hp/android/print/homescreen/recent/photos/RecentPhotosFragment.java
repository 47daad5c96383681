/*
 * Shows the recent-photos section in a layout that also holds a retiring message. loadData shows
 * the permission view when storage reading is not granted. Otherwise it cancels any running scan
 * on the shared PhotoLoader and starts a new one, whose callback fills the adapter or shows a
 * no-photos error. Tapping a photo passes its path to selectFile with the photos category, and
 * connectivity changes are ignored. The retiring message and its link are set each time view state
 * is restored.
 */
package com.hp.android.print.homescreen.recent.photos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.homescreen.recent.EntityAdapter;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.homescreen.recent.RecentEntitiesFragment;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.util.List;

/**
 * Fragment responsible for containing and loading the "recent photos" section.
 */
public class RecentPhotosFragment extends RecentEntitiesFragment {

    public static final String TAG = RecentPhotosFragment.class.getName();

    private RecentPhotosAdapter adapter;

    private void showRetiringMessage(TextView messageView) {
        // The provider looks up this fragment's activity at the moment it is asked, rather than
        // holding one fixed activity.
        DialogUtils.setLinkText(messageView, getString(R.string.cAppRetiringMessage), getString(R.string.cAppRetiringInfoLink), new DialogUtils.ActivityProvider() {
            @Override
            public Activity getActivity() {
                return RecentPhotosFragment.this.getActivity();
            }
        });
    }

    private View createPermissionView(LayoutInflater inflater) {
        View permissionView = inflater.inflate(R.layout.recent_permission_view, null);
        Button addButton = (Button) permissionView.findViewById(R.id.button_add);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the files section: reload if granted, otherwise request under
                // REQUEST_PHOTOS_2 and send an analytics page intent as a service.
                if (PermissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    loadData();
                }
                else {
                    permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.cReadExternalStorage, PermissionHelper.REQUEST_PHOTOS_2);

                    Intent requestIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PHOTOS_PERMISSION_REQUEST);

                    getActivity().startService(requestIntent);
                }
            }
        });

        return permissionView;
    }

    public static RecentPhotosFragment newInstance() {
        return new RecentPhotosFragment();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.recent_entities_fragment_retiring, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.cRecentPhotos);
    }

    @Override
    protected List<View> createExtraViews(LayoutInflater inflater) {
        List<View> views = super.createExtraViews(inflater);
        views.add(createPermissionView(inflater));
        return views;
    }

    /**
     * Left empty: photo rows have no enabled state tied to internet.
     */
    @Override
    protected void onInternetStateChanged(boolean hasInternet) {
    }

    @Override
    protected void loadData() {
        if (!PermissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showChildView(R.id.recent_permission_view);
        }
        else {
            showLoading();
            showRecentView();

            PhotoLoader loader = PhotoLoader.getInstance();

            // Cancelled first because load replaces the shared task without stopping the old one;
            // once cancelled, the old task's provider is not called.
            loader.cancel();

            loader.load(new EntityProvider<RecentPhoto>() {
                @Override
                public void setFailure(FailureReason reason) {
                    // Only NO_FILES_AVAILABLE shows text; any other reason just hides the spinner.
                    if(reason == FailureReason.NO_FILES_AVAILABLE){
                        showError(getString(R.string.cErrorNoPhotos));
                    }
                    hideLoading();
                }

                @Override
                public void setEntities(List<RecentPhoto> photos) {
                    // Unlike the files section, there is no loader field to clear, because the
                    // loader is the shared singleton.
                    adapter.setItems(photos);
                    adapter.notifyDataSetChanged();
                    hideLoading();
                }
            });
        }
    }

    @Override
    @NonNull
    protected EntityAdapter createAdapter() {
        adapter = new RecentPhotosAdapter();

        adapter.setClickListener(new EntityAdapter.OnItemClickListener<RecentPhoto>() {
            @Override
            public void onItemClick(RecentPhoto item) {
                selectFile(item.getPath(), JobCategory.PHOTOS);
            }
        });

        return adapter;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        View view = getView();
        // getView is null when no view exists, and then no message is set.
        if (view != null) {
            this.showRetiringMessage((TextView) view.findViewById(R.id.retiring_message));
        }
    }
}
