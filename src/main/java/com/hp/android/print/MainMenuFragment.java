/*
 * Home-screen menu of seven image buttons. File, gallery, web, email and cloud clicks are
 * forwarded to the hosting activity through MainMenuListener, while job history and settings start
 * their activities directly. The web, email and cloud buttons follow the internet state: the
 * fragment observes InternetController and swaps each of them between its real click listener and
 * an offline listener that shows a toast, dimming the button while offline. A broadcast receiver
 * registered in onAttach refreshes a badge on the job-history button. The activity and listener
 * fields are set only between onResume and onPause, so clicks outside that window are not
 * forwarded.
 */
package com.hp.android.print;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.hp.android.print.cloudproviders.CloudContainerFragment;
import com.hp.android.print.email.EmailAccountsFragment;
import com.hp.android.print.file.FileBrowserHostFragment;
import com.hp.android.print.gallery.GalleryFragment;
import com.hp.android.print.homescreen.EprintHomeTabletActivity;
import com.hp.android.print.job.JobHistoryActivity;
import com.hp.android.print.settings.SettingsActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.WebBrowserContainerFragment;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.BadgeHelper;
import com.hp.eprint.utils.InternetController;
import com.readystatesoftware.viewbadger.BadgeView;

public class MainMenuFragment extends Fragment implements EprintObserver {

    /**
     * The hosting activity must implement this interface, or onResume throws a ClassCastException.
     */
    public interface MainMenuListener {

        void onFileClicked();

        void onGalleryClicked();

        void onWebBrowserClicked();

        void onEmailClicked();

        void onCloudClicked();

    }

    /**
     * The log tag comes from the tablet home activity's class name, not from this fragment's.
     */
    private static final String TAG = EprintHomeTabletActivity.class.getName();

    /**
     * Set in onResume and cleared in onPause and onDetach; null whenever the fragment is not
     * resumed.
     */
    private Activity activity;
    private MainMenuListener listener;
    private View rootView;
    /**
     * Found in initViews from the main_menu layout. update and updateSelectedTab use them, so they
     * must not be called before onCreateView.
     */
    private ImageView fileButton, galleryButton, webBrowserButton, emailButton, jobHistoryButton, settingsButton, cloudButton;

    //BadgeView counter of new notifications, shown on the job history button
    private BadgeView notificationBadge;

    /**
     * A single final receiver, so the object registered in onAttach is the same one unregistered
     * in onDetach.
     */
    private final NotificationReceiver notificationReceiver = new NotificationReceiver();

    private void initViews() {
        fileButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_top01);
        galleryButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_top02);
        webBrowserButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_top03);
        emailButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_top04);
        cloudButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_top05);
        jobHistoryButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_bottom01);
        // The badge is attached to the job-history button, so that button must be looked up before
        // this line.
        notificationBadge = new BadgeView(getActivity(), jobHistoryButton);
        notificationBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_badge_notifications));
        notificationBadge.setTextColor(Color.parseColor("#FFFFFF"));
        // The badge is refreshed with true here, while the broadcast receiver uses false.
        BadgeHelper.updateBadge(true, notificationBadge);
        settingsButton = (ImageView) rootView.findViewById(R.id.home_screen_btn_bottom02);
    }

    private void setListeners() {
        // File and gallery are wired directly and stay enabled whatever the connection state.
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideKeyboard(activity);

                if (listener != null) {
                    listener.onFileClicked();
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideKeyboard(activity);

                if (listener != null) {
                    listener.onGalleryClicked();
                }
            }
        });

        // The three online-only buttons first take the current internet state. The fragment then
        // registers as an observer, so later changes arrive through update.
        setButtonEnabled(InternetController.getInstance().hasInternet(), webBrowserButton, webBrowserClickListener);
        setButtonEnabled(InternetController.getInstance().hasInternet(), emailButton, emailClickListener);
        setButtonEnabled(InternetController.getInstance().hasInternet(), cloudButton, cloudClickListener);
        InternetController.getInstance().addObserver(this);
        // Job history and settings bypass MainMenuListener and are always clickable.
        jobHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideKeyboard(activity);
                Intent i = new Intent(getActivity(), JobHistoryActivity.class);
                ActivityLauncher.launch(getActivity(), i);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideKeyboard(activity);
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                ActivityLauncher.launch(getActivity(), i);
            }
        });
    }

    private final View.OnClickListener webBrowserClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AndroidUtils.hideKeyboard(activity);

            if (listener != null) {
                listener.onWebBrowserClicked();
            }
        }
    };

    /**
     * The listener is the resumed activity, so the cast to Context holds. While paused or detached
     * the listener is null and no toast is shown.
     */
    private final View.OnClickListener offlineClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                Toast.makeText((Context) listener, R.string.cInternetConnectionRequired, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final View.OnClickListener emailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AndroidUtils.hideKeyboard(activity);

            if (listener != null) {
                listener.onEmailClicked();
            }
        }
    };

    private final View.OnClickListener cloudClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AndroidUtils.hideKeyboard(activity);

            if (listener != null) {
                listener.onCloudClicked();
            }
        }
    };

    @Override
    public void update(EprintObservable observable, Object args) {
        // Only InternetController notifications are handled, and args must be a Boolean or the
        // cast throws. For example, false dims web, email and cloud to alpha 0.3 and routes their
        // clicks to the offline toast.
        if (observable instanceof InternetController) {
            setButtonEnabled(((Boolean) args).booleanValue(), webBrowserButton, webBrowserClickListener);
            setButtonEnabled(((Boolean) args).booleanValue(), emailButton, emailClickListener);
            setButtonEnabled(((Boolean) args).booleanValue(), cloudButton, cloudClickListener);
        }
    }

    /**
     * All five content buttons are cleared first, then at most one is selected. An unmatched tag
     * leaves none selected, and a null tag throws on equals. Email and cloud match class-name
     * constants rather than a TAG field, and job history and settings are never changed here.
     */
    public void updateSelectedTab(String tag) {
        fileButton.setSelected(false);
        galleryButton.setSelected(false);
        webBrowserButton.setSelected(false);
        emailButton.setSelected(false);
        cloudButton.setSelected(false);

        if (tag.equals(FileBrowserHostFragment.TAG)) {
            fileButton.setSelected(true);
        } else if (tag.equals(GalleryFragment.TAG)) {
            galleryButton.setSelected(true);
        } else if (tag.equals(WebBrowserContainerFragment.TAG)) {
            webBrowserButton.setSelected(true);
        } else if (tag.equals(EmailAccountsFragment.CLASS_NAME)) {
            emailButton.setSelected(true);
        } else if (tag.equals(CloudContainerFragment.CONTAINER_CLASS_NAME)) {
            cloudButton.setSelected(true);
        }
    }

    /**
     * The parameter shadows the listener field. A disabled button still receives clicks, which go
     * to offlineClickListener, so the user sees the toast instead of nothing.
     */
    void setButtonEnabled(boolean enabled, ImageView button, View.OnClickListener listener) {
        if (enabled) {
            button.setOnClickListener(listener);
            button.setAlpha(1f);
        } else {
            button.setOnClickListener(offlineClickListener);
            button.setAlpha(0.3f);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the context at attach time for the notification-count action, and removed
        // in onDetach.
        getContext().registerReceiver(notificationReceiver, new IntentFilter("com.hpeprint.intent.action.UPDATE_NOTIFICATION_COUNT"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_menu, container, false);

        initViews();
        setListeners();

        return rootView;
    }

    @Override
    public void onDetach() {
        // Undoes both registrations made during the fragment's life: the receiver and the
        // InternetController observer.
        getContext().unregisterReceiver(notificationReceiver);
        InternetController.getInstance().deleteObserver(this);
        activity = null;
        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing these on pause stops clicks from reaching the activity while it is not in
        // front.
        activity = null;
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = getActivity();

        if (activity instanceof MainMenuListener) {
            this.listener = (MainMenuListener) activity;
        } else {
            // Thrown on every resume if the host does not implement MainMenuListener.
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement " + MainMenuListener.class.getName());
        }
    }

    private final class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.info(TAG, "Change on the number of new notifications. Updating badge");
            // Called with false, unlike the true used when the badge is first created.
            BadgeHelper.updateBadge(false, notificationBadge);
        }
    }

}
