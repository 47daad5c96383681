/*
 * Feeds a list view with rows for service printers, each showing an icon from the printer's first
 * image URL, the model, the net name and a distance with its unit label. getView inflates
 * service_list_item only when no recycled view is given, gets a holder whose subclass
 * PrintersActivityChooser picks by geolocation support, stores it as the view's tag and binds it
 * through bindViewHolder. Rows for printers that do not support the file types in the activity's
 * intent are faded. The static bindViewHolder can also attach a remove button when given a
 * listener, which getView never passes.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.DistanceUtils;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;

import java.util.ArrayList;
import java.util.List;

public class ServicePrinterAdapter extends BaseAdapter {

    private static final String TAG = ServicePrinterAdapter.class.getName();
    /**
     * One image loader shared by every adapter and holder.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private ArrayList<CombinedPrinter> printers;
    private LayoutInflater inflater;
    private Activity activity;

    public ServicePrinterAdapter(Activity activity) {
        this(activity, new ArrayList<>());
    }

    /**
     * The list is kept by reference. add, clear and setPrinters change it without notifying, so
     * callers must call notifyDataSetChanged afterwards.
     */
    public ServicePrinterAdapter(Activity activity, ArrayList<CombinedPrinter> printers) {
        this.printers = printers;
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * Example: a distance of 1.236 is shown as "1.24"; String.format uses the default locale, so
     * the decimal separator may be a comma. The remove button is shown only when a non-null
     * listener is given.
     */
    protected static void bindViewHolder(ServiceViewHolder holder, CombinedPrinter printer, View.OnClickListener removeListener) {
        holder.setImages(printer.getImages());
        holder.setName(printer.getModel());
        holder.setDisplayName(printer.getNetName());
        holder.setDistance(String.format("%.2f", Float.valueOf(printer.getDistance().floatValue())));
        holder.setDistanceType(DistanceUtils.getDistanceUnitLabel());

        if (removeListener != null) {
            holder.setRemoveListener(removeListener);
            holder.showRemoveButton();
        }

        holder.showIcon();
    }

    /**
     * The holder type is chosen per row by PrintersActivityChooser. The container and distance
     * setters then act per subtype, for example padding the container and hiding distances without
     * geolocation.
     */
    protected ServiceViewHolder createViewHolder(View view) {

        ServiceViewHolder holder = new PrintersActivityChooser(activity).createServiceViewHolder();
        holder.setProgressBar((ProgressBar) view.findViewById(R.id.serviceListProgressBar));
        holder.setIcon((ImageView) view.findViewById(R.id.serviceListItemIcon));
        holder.setContainer(view.findViewById(R.id.service_list_adapter_ctn_service_info));
        holder.setNameView((TextView) view.findViewById(R.id.serviceListItemName));
        holder.setDisplayView((TextView) view.findViewById(R.id.serviceListItemDisplay));
        holder.setDistanceView((TextView) view.findViewById(R.id.serviceListItemDistance));
        holder.setRemoveIcon((ImageView) view.findViewById(R.id.serviceListItemRemove));
        holder.setDistanceTypeView((TextView) view.findViewById(R.id.service_list_distance_type));

        return holder;
    }

    public void clear() {
        printers.clear();
    }

    public void add(CombinedPrinter printer) {
        printers.add(printer);
    }

    public void setPrinters(ArrayList<CombinedPrinter> printers) {
        this.printers = printers;
    }

    public ArrayList<CombinedPrinter> getPrinters() {
        return printers;
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public Object getItem(int position) {
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the printer's hashCode rather than its position.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ServiceViewHolder holder;
        // Only new rows are inflated and looked up; a recycled row reuses its tagged holder.
        if (view == null) {
            view = inflater.inflate(R.layout.service_list_item, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ServiceViewHolder) view.getTag();
        }

        bindViewHolder(holder, (CombinedPrinter) getItem(position), null);
        // The row is faded whenever supportsFileTypes is not true for the URIs taken from the
        // activity's intent, so printers that cannot take those files stand out.
        DialogUtils.setViewFaded(view, ((CombinedPrinter) getItem(position)).supportsFileTypes(
                PrintUriUtils.getUrisFromIntent(activity.getIntent())) != true);
        return view;
    }

    /**
     * Caches one row's child views, and subclasses decide how the container and distance views are
     * set up. setIcon must have received a view before setImages, showIcon or showProgress run,
     * since those use it without a null check.
     */
    protected static abstract class ServiceViewHolder {
        protected View container;
        protected TextView distanceTypeView;
        protected TextView distanceView;
        private ProgressBar progressBar;
        private ImageView icon;
        private TextView nameView;
        private TextView displayView;
        private ImageView removeIcon;

        /**
         * Shows the remove icon and moves the distance view from the parent's right edge to the
         * icon's left. addRule with 0 clears ALIGN_PARENT_RIGHT before LEFT_OF is added, so the
         * two views do not overlap.
         */
        public void showRemoveButton() {
            removeIcon.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) distanceView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.LEFT_OF, removeIcon.getId());
        }

        public void setRemoveListener(View.OnClickListener removeListener) {
            removeIcon.setOnClickListener(removeListener);
        }

        public abstract void setContainer(View container);

        /**
         * A null view is only logged and leaves icon unset. A non-null view starts on the default
         * list icon.
         */
        public void setIcon(ImageView icon) {
            if (icon == null) {
                Logger.info(TAG, "No printer icon view");
            } else {
                this.icon = icon;
                this.icon.setImageResource(R.drawable.list_icon);
            }
        }

        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public abstract void setDistanceView(TextView distanceView);

        public void setName(String name) {
            if (nameView != null) {
                nameView.setText(name);
            }
        }

        /**
         * Resets to the default icon first so a recycled row does not keep another printer's
         * image, then loads only the first URL. A null or empty list keeps the default icon.
         */
        public void setImages(List<String> images) {
            icon.setImageResource(R.drawable.list_icon);

            if (images != null && !images.isEmpty()) {
                ServicePrinterAdapter.imageLoader.displayImage(images.get(0), icon);
            }
        }

        /**
         * showProgress and showIcon swap the spinner and the icon; bindViewHolder always ends on
         * the icon.
         */
        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
        }

        public void setRemoveIcon(ImageView removeIcon) {
            this.removeIcon = removeIcon;
        }

        public void setDisplayName(String displayName) {
            if (displayView != null) {
                displayView.setText(displayName);
            }
        }

        public abstract void setDistanceTypeView(TextView distanceTypeView);

        public void showIcon() {
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }

        public void setNameView(TextView nameView) {
            this.nameView = nameView;
        }

        public void setDistance(String distance) {
            if (distanceView != null) {
                distanceView.setText(distance);
            }
        }

        public void setDisplayView(TextView displayView) {
            this.displayView = displayView;
        }

        public void setDistanceType(String distanceType) {
            if (distanceTypeView != null) {
                distanceTypeView.setText(distanceType);
            }
        }
    }

    /**
     * View holder used when the device has no geolocation support: it pads the row container
     * and hides the distance views.
     */
    protected static class PaddedViewHolder extends ServiceViewHolder {
        @Override
        public void setContainer(View container) {
            super.container = container;

            // 16 dp of padding, converted to pixels
            int paddings = DialogUtils.dpToPx(EprintApplication.getAppContext(), 16);
            super.container.setPadding(paddings, paddings, paddings, paddings);
        }

        /**
         * The distance view is still stored, so setDistance writes to it, but it is hidden. This
         * setter needs a non-null view.
         */
        @Override
        public void setDistanceView(TextView distanceView) {
            super.distanceView = distanceView;

            super.distanceView.setVisibility(View.GONE);
        }

        /**
         * Hidden like the distance view, so the unit label stays hidden in padded rows.
         */
        @Override
        public void setDistanceTypeView(TextView distanceTypeView) {
            super.distanceTypeView = distanceTypeView;

            super.distanceTypeView.setVisibility(View.GONE);
        }
    }

    /**
     * View holder used when the device has geolocation support: it keeps the row layout
     * and the distance views as they are.
     */
    protected static class PlainViewHolder extends ServiceViewHolder {
        /**
         * Only stores the container, leaving the inflated layout's padding unchanged.
         */
        @Override
        public void setContainer(View container) {
            super.container = container;
        }

        @Override
        public void setDistanceView(TextView distanceView) {
            super.distanceView = distanceView;
        }

        @Override
        public void setDistanceTypeView(TextView distanceTypeView) {
            super.distanceTypeView = distanceTypeView;
        }
    }
}
