/*
 * Shows a list of printer Bundles, one row per printer, built from the service_list_item layout.
 * getView inflates a row or reuses a recycled one, and keeps a ServiceView holder in the row's
 * tag. getNewServiceView gets the holder subclass from MapsSupportHelper and binds the child views
 * to it. fillServiceView then copies text and the icon URL from the printer bundle and its nested
 * service bundle. The static activity field is set by the constructor and read by the static
 * helpers, so an adapter must be built before rows are created.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.DistanceHelper;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.ppl.data.service.Service;

import java.util.ArrayList;
import java.util.List;

public class ServiceListAdapter extends ArrayAdapter<Bundle> {

    /**
     * This is the same list handed to the superclass, so removing from it here changes the
     * adapter's backing items directly.
     */
    private final List<Bundle> mServices;
    /**
     * Static, so each new adapter overwrites it; getNewServiceView and getView use whichever
     * activity was set last.
     */
    private static Activity mActivity;
    private static ImageLoader sImageLoader =  ImageLoader.getInstance();
    private static final String TAG = ServiceListAdapter.class.getName();

    /**
     * Row holder that leaves the distance views visible and the info container's padding
     * unchanged.
     */
    static protected class ServiceMapsView extends ServiceView {

        @Override
        public void setInfoContainer(View infoContainer) {
            mInfoContainer = infoContainer;
        }

        @Override
        public void setDistanceView(TextView distanceView) {
            mDistance = distanceView;
        }

        @Override
        public void setDistanceTypeView(TextView distanceViewType) {
            mDistanceType = distanceViewType;
        }
    }

    /**
     * Row holder that hides both distance views and pads the info container on all four sides with
     * a value UiUtils derives from 16 dp.
     */
    static protected class ServiceNoMapsView extends ServiceView {

        @Override
        public void setInfoContainer(View infoContainer) {
            mInfoContainer = infoContainer;

            int padding = UiUtils.getPixelsFromDp(EprintApplication.getAppContext(), 16);
            mInfoContainer.setPadding(padding, padding, padding, padding);
        }

        @Override
        public void setDistanceView(TextView distanceView) {
            mDistance = distanceView;
            mDistance.setVisibility(View.GONE);
        }

        @Override
        public void setDistanceTypeView(TextView distanceViewType) {
            mDistanceType = distanceViewType;
            mDistanceType.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for one row's child views. The setView methods bind views once when the row is
     * created, and the other setters update content on every bind. Name, display and distance
     * setters skip a null view, but the icon, progress and remove methods call their views
     * directly, so those views must be bound first.
     */
    static protected abstract class ServiceView {

        private ProgressBar mProgress;
        private ImageView mIcon;
        private TextView mName;
        private TextView mDisplay;
        protected TextView mDistance;
        protected TextView mDistanceType;
        private ImageView mRemoveIcon;
        protected View mInfoContainer;

        public abstract void setInfoContainer(View infoContainer);

        public void setIconView(ImageView iconView) {
            // A layout without the icon view only logs, and mIcon stays unset.
            if (iconView == null) {
                Log.d(TAG, "No printer icon view");
            } else {
                mIcon = iconView;
                mIcon.setImageResource(R.drawable.list_icon);
            }
        }

        public void setProgressBar(ProgressBar progress) {
            mProgress = progress;
        }

        public void setNameView(TextView nameView) {
            mName = nameView;
        }

        public void setDisplayView(TextView displayView) {
            mDisplay = displayView;
        }

        public abstract void setDistanceView(TextView distanceView);

        public abstract void setDistanceTypeView(TextView distanceViewType);

        public void setRemoveIconView(ImageView removeIconView) {
            mRemoveIcon = removeIconView;
        }

        public void setIcon(String url) {
            // Resets to the default drawable first, so a recycled row does not keep the previous
            // printer's image while the loader fetches the new one; a null URL keeps the default.
            mIcon.setImageResource(R.drawable.list_icon);
            if (url != null) {
                sImageLoader.displayImage(url, mIcon);
            }
        }

        public void setName(String name) {
            if (mName != null) {
                mName.setText(name);
            }
        }

        public void setDisplay(String display) {
            if (mDisplay != null) {
                mDisplay.setText(display);
            }
        }

        public void setDistance(String distance) {
            if (mDistance != null) {
                mDistance.setText(distance);
            }
        }

        public void setDistanceType(String type) {
            if (mDistanceType != null) {
                mDistanceType.setText(type);
            }
        }

        public void setRemoveClickListener(View.OnClickListener clickListener) {
            mRemoveIcon.setOnClickListener(clickListener);
        }

        /**
         * Needs the distance view's layout params to be RelativeLayout params.
         */
        public void displayRemoveButton() {
            mRemoveIcon.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)mDistance.getLayoutParams();

            // A value of 0 removes the right-alignment rule, so the distance text can instead sit
            // to the left of the now visible remove icon rather than under it.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.LEFT_OF, mRemoveIcon.getId());
        }

        /**
         * The progress bar and the icon take turns; each of these two methods shows one and hides
         * the other.
         */
        public void displayLoading() {
            mProgress.setVisibility(View.VISIBLE);
            mIcon.setVisibility(View.GONE);
        }

        public void displayIcon() {
            mProgress.setVisibility(View.GONE);
            mIcon.setVisibility(View.VISIBLE);
        }
    }

    public ServiceListAdapter(Activity context) {
        // Starts from an empty, modifiable list, so add can remove from it.
        this (context, new ArrayList<Bundle>());
    }

    public ServiceListAdapter(Activity context, List<Bundle> items) {
        super(context, R.layout.service_list_item, items);
        mActivity = context;
        mServices = items;
    }

    /**
     * Replaces an existing entry that PrinterComparator treats as equal, instead of adding a
     * duplicate. The updated bundle is appended at the end, so a refreshed printer moves to the
     * bottom of the list.
     */
    public void add(Bundle object) {
        // look for a matching item and remove it before
        // calling super.add.
        for (Bundle item : mServices) {
            if (PrinterComparator.equals(item, object)) {
                mServices.remove(item);
                // Only the first match is removed, and leaving the loop right after the removal
                // avoids iterating on over a list that has just been changed.
                break;
            }
        }
        super.add(object);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceView view;

        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.service_list_item, null);
            view = getNewServiceView(convertView);
            // Later reuse of this row reads the holder back from the tag instead of looking up
            // every child view again.
            convertView.setTag(view);
        } else {
            view = (ServiceView)convertView.getTag();
        }

        Bundle printer = mServices.get(position);

        // The nested bundle supplies the icon URL and the distance, and the outer bundle supplies
        // the model and network names.
        Bundle service = printer.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");

        // A null listener means rows in this list never show the remove button.
        fillServiceView(view, printer, service, null);

        // Grays out the row when the printer does not support the file types of the URIs in the
        // activity's launching intent.
        UiUtils.grayOutElement(convertView, !new Service(printer).supportsFileTypes(PrintUriUtils.getUrisFromIntent(mActivity.getIntent())));

        return convertView;
    }

    protected static ServiceView getNewServiceView(View convertView) {
        // MapsSupportHelper chooses the subclass, which decides whether the distance views are
        // shown or hidden.
        ServiceView view = new MapsSupportHelper(mActivity).createServiceView();

        view.setProgressBar((ProgressBar) convertView.findViewById(R.id.serviceListProgressBar));
        view.setIconView((ImageView) convertView.findViewById(R.id.serviceListItemIcon));
        view.setInfoContainer(convertView.findViewById(R.id.service_list_adapter_ctn_service_info));
        view.setNameView((TextView) convertView.findViewById(R.id.serviceListItemName));
        view.setDisplayView((TextView) convertView.findViewById(R.id.serviceListItemDisplay));
        view.setDistanceView((TextView) convertView.findViewById(R.id.serviceListItemDistance));
        view.setRemoveIconView((ImageView)convertView.findViewById(R.id.serviceListItemRemove));
        view.setDistanceTypeView((TextView) convertView.findViewById(R.id.service_list_distance_type));
        return view;
    }

    /**
     * Static so that other lists can fill the same holder type; passing a non-null listener also
     * wires and shows the remove button.
     */
    protected static void fillServiceView(ServiceView view, Bundle printer, Bundle service,
            View.OnClickListener listener) {
        view.setIcon(service.getString("SERVICE_ICON"));

        // Display the model name.
        view.setName(printer.getString("org.ralvino.intent.extra.PRINTER_MODEL"));

        view.setDisplay(printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME"));

        // Bundle.getFloat returns 0 when the key is absent, so a missing distance shows as "0.00";
        // formatting follows the default locale, for example 3.456 becomes "3.46".
        float distance = service.getFloat("SERVICE_DISTANCE");
        view.setDistance(String.format("%.2f", distance));

        view.setDistanceType(DistanceHelper.getDistanceUnitString());

        if (listener != null) {
            view.setRemoveClickListener(listener);
            view.displayRemoveButton();
        }

        // Ends every bind in the icon state, so a progress bar left visible on a recycled row is
        // hidden.
        view.displayIcon();
    }
}
