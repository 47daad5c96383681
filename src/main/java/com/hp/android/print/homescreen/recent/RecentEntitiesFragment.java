/*
 * Base fragment for a horizontal strip of recent entities, with a ViewFlipper that switches
 * between the list, a generic error view and any extra views a subclass adds. onCreateView builds
 * the views and the adapter, and onActivityCreated starts the first loadData. Subclasses wrap each
 * load in showLoading and hideLoading, which show the adapter's loading row and set the flag that
 * refreshIfStale checks. While resumed, the fragment observes InternetController and passes each
 * Boolean update to onInternetStateChanged. The listener comes from the parent fragment or the
 * host activity and receives chosen files and scroll-state changes.
 */
package com.hp.android.print.homescreen.recent;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.eprint.utils.InternetController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Recently used entities fragment base.
 */
public abstract class RecentEntitiesFragment extends BasePreviewFragment implements EprintObserver {

    private static final String TAG = RecentEntitiesFragment.class.getSimpleName();

    // content flipper
    private ViewFlipper contentFlipper;

    // error message
    private TextView errorMessageView;

    // entities listener
    private RecentFragmentListener listener;

    // adapter rendering the recent entities
    private EntityAdapter adapter;

    // if the fragment is resumed and active
    private boolean resumed;

    // if currently loading entities
    private boolean loading;

    // helper for permissions
    protected PermissionHelper permissionHelper;

    /**
     * A subclass may supply another layout, but onCreateView uses its flipper, list, title and
     * error-message ids without null checks, so the layout must contain them.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.recent_entities_fragment, container, false);
    }

    protected abstract String getTitle();

    /**
     * Returned views are appended to the flipper after its layout children, so showChildView can
     * later switch to them by id.
     */
    protected List<View> createExtraViews(LayoutInflater inflater) {
        return new ArrayList<>();
    }

    /**
     * Switches only when another child is showing. An id that is not a direct child of the flipper
     * gives index -1.
     */
    protected void showChildView(int viewId) {
        if (contentFlipper != null) {
            // show selected view id
            final int index = contentFlipper.indexOfChild(contentFlipper.findViewById(viewId));
            if (contentFlipper.getDisplayedChild() != index) {
                contentFlipper.setDisplayedChild(index);
            }
        } else {
            Logger.error(TAG, "showContentView is called when the fragment is not created");
        }
    }

    /**
     * Updates the component on network connection state changed.
     *
     * @param observable the observable
     * @param hasInternet the new state, a Boolean
     */
    @Override
    public void update(final EprintObservable observable, final Object hasInternet) {
        // Updates from other observables are ignored; the value is cast to Boolean without a
        // check.
        if (observable instanceof InternetController) {
            onInternetStateChanged((Boolean) hasInternet);
        }
    }

    /**
     * errorMessageView is assigned in onCreateView, so this must run after the view has been
     * created.
     */
    protected void showError(String errorMessage) {
        errorMessageView.setText(errorMessage);
        showChildView(R.id.generic_error);
    }

    protected void selectFile(String filePath, JobCategory originalSource) {
        File file = new File(filePath);

        // An unreadable path shows an error dialog and stops, so neither the listener nor the
        // pending actions see it.
        if (!FileUtils.isReadableFile(file)) {
            DialogUtils.showErrorDialog(getContext(), R.string.cErrorFileInvalid);
            return;
        }

        // After the listener is told, two pending actions are queued: the print source as RECENT
        // and the document source as the category passed in.
        listener.onFileSelected(file);

        // add action for print source
        PendingActionsManager.getCurrent().addAction(new PendingAction(
                PendingAction.ActionType.SELECT_PRINT_SOURCE,
                JobCategory.RECENT.name()));

        // add action for document source
        PendingActionsManager.getCurrent().addAction(new PendingAction(
                PendingAction.ActionType.SELECT_DOCUMENT_SOURCE,
                originalSource.name()));
    }

    protected abstract void onInternetStateChanged(boolean hasInternet);

    protected void showRecentView() {
        showChildView(R.id.recent_entities_view);
    }

    public void refresh() {
        // The adapter is cleared even before a view exists; data is reloaded only once the flipper
        // has been created.
        clearAdapter();
        if (contentFlipper != null) {
            loadData();
        } else {
            Logger.error(TAG, "Refresh is called when fragment is not added");
        }
    }

    public void refreshIfStale() {
        // Refreshes only while resumed and with no load running, so a refresh cannot start a
        // second load on top of one already in progress.
        if (resumed && !isLoading()) {
            refresh();
        }
    }

    protected void clearAdapter() {
        if (adapter != null) {
            // setItems does not notify, so the change is announced here.
            adapter.setItems(new ArrayList());
            adapter.notifyDataSetChanged();
        }
    }

    protected void showLoading() {
        if (adapter != null) {
            adapter.setLoading(true);
        }
        // The flag is set even without an adapter, so isLoading stays correct before the view
        // exists.
        loading = true;
    }

    protected void hideLoading() {
        if (adapter != null) {
            adapter.setLoading(false);
        }
        loading = false;
    }

    protected abstract void loadData();

    protected boolean isLoading() {
        return loading;
    }

    @NonNull
    protected abstract EntityAdapter createAdapter();

    public String getFragmentName() {
        return getClass().getName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point onCreateView has built the flipper and the adapter that loadData relies
        // on.
        super.onActivityCreated(savedInstanceState);
        // load data
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A parent fragment, when present, takes precedence over the host activity; a failed
            // cast is rethrown with a message naming the required interface.
            if(getParentFragment() != null) {
                listener = (RecentFragmentListener) getParentFragment();
            } else {
                listener = (RecentFragmentListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + RecentFragmentListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the helper
        permissionHelper = new PermissionHelper(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = createView(inflater, container);

        contentFlipper = (ViewFlipper) view.findViewById(R.id.recent_content_flipper);

        RecyclerView recentList = (RecyclerView) view.findViewById(R.id.recent_entities_list);
        // A fresh adapter is created every time the view is built, replacing the one from any
        // earlier view.
        adapter = createAdapter();
        recentList.setAdapter(adapter);
        recentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle and dragging states are reported; settling sends nothing to the
                // listener.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    listener.onScrollingChanged(false);
                }
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    listener.onScrollingChanged(true);
                }
            }
        });

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recentList.setLayoutManager(layoutManager);

        TextView titleView = (TextView) view.findViewById(R.id.recent_entities_title);
        titleView.setText(getTitle());

        errorMessageView = (TextView) view.findViewById(R.id.generic_error_message);

        for (View childView : createExtraViews(inflater)) {
            contentFlipper.addView(childView);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // toggle off
        resumed = false;
        // stop observing
        InternetController.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // toggle on
        resumed = true;
        // observe
        InternetController.getInstance().addObserverAndNotify(this, true);
    }
}
