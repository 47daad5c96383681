/*
 * Feeds a list view with one row per combined printer, showing a status icon, model, exhibition
 * name, a color indicator, an optional image and a debug-only BLE marker. getView inflates a row
 * only when no recycled view is given, caches its child views in a PrinterViewHolder stored as the
 * view's tag, then fillPrinterView rewrites the row from the printer. Because rows are reused, the
 * image and color views get their visibility set explicitly on every fill. The backing list is
 * held by reference and shared with whoever passed it in.
 */
package com.hp.android.print.printer;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ColorMode;

import java.util.ArrayList;
import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

    private static final String TAG = PrinterListAdapter.class.getName();

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CombinedPrinter> printers;

    public PrinterListAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    /**
     * The given list is kept, not copied, so the caller's later changes show up once
     * notifyDataSetChanged is called.
     */
    public PrinterListAdapter(Context context, ArrayList<CombinedPrinter> printers) {
        this.context = context;
        this.printers = printers;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Looks up each child view once per inflated row, so recycled rows skip these findViewById
     * calls.
     */
    private PrinterViewHolder createViewHolder(View view) {
        PrinterViewHolder holder = new PrinterViewHolder();
        holder.setProgressBar((ProgressBar) view.findViewById(R.id.allListProgressBar));
        holder.setStatusIcon((ImageView) view.findViewById(R.id.allListItemStatus));
        holder.setNameView((TextView) view.findViewById(R.id.allListItemName));
        holder.setMakeAndModelView((TextView) view.findViewById(R.id.allListItemMakeAndModel));
        holder.setColorSwitcher((ViewSwitcher) view.findViewById(R.id.color_capable));
        holder.setPrinterImage((ImageView) view.findViewById(R.id.all_list_printer_image));
        holder.setBleIcon((ImageView) view.findViewById(R.id.icon_ble_information));
        return holder;
    }

    private void fillPrinterView(PrinterViewHolder holder, CombinedPrinter printer) {

        Logger.info(TAG, "fillPrinterView with published printer " + printer.getModel() + "@" + printer.getNetName() +
                " as " + printer.getStatus() + " with traits " + printer.getCapabilities());

        holder.setStatus(printer.getStatus());
        holder.setName(printer.getModel());
        holder.setMakeAndModel(printer.getExhibitionName());
        fillPrinterImage(holder, printer);
        fillBleIcon(holder, printer);
        DialogUtils.setTextColorForPath(holder.nameView, printer);
        PrinterCapabilities capabilities = printer.getCapabilities();
        // With no capabilities known, the color indicator is hidden entirely rather than claiming
        // monochrome. Otherwise it is shown and flipped by whether the color modes contain COLOR.
        if (capabilities == null) {
            holder.colorSwitcher.setVisibility(View.GONE);
        } else {
            holder.colorSwitcher.setVisibility(View.VISIBLE);
            holder.setColorCapable(capabilities.getColorModes().contains(ColorMode.COLOR));
        }

        // Switches the row from its loading progress bar to the status icon once the row is
        // filled.
        holder.showList();

    }

    /**
     * The BLE icon is only touched while debug logging is on. Otherwise its visibility stays
     * whatever the layout or the previous use of a recycled row left.
     */
    private void fillBleIcon(PrinterViewHolder holder, CombinedPrinter printer) {
        if (Logger.isDebugEnabled()) {
            if (printer.getBleInformation() != null) {
                holder.bleIcon.setVisibility(View.VISIBLE);
            } else {
                holder.bleIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets to the placeholder first, because a recycled row may still show another printer's
     * image.
     */
    private void fillPrinterImage(PrinterViewHolder holder, CombinedPrinter printer) {
        holder.printerImage.setImageResource(R.drawable.printer_no_image);
        holder.printerImage.setVisibility(View.VISIBLE);
        List<String> images = printer.getImages();
        String model = printer.getModel();

        // Example: for model "Model X" the loaded address is the URI PrinterUtils picks from the
        // list plus "?printer=Model%20X", since Uri.encode escapes the space.
        if (images != null && images.size() > 0) {
            String uri = PrinterUtils.getImageUri(images);
            String modelimage = uri + "?printer=" + Uri.encode(model);
            ImageLoader.getInstance().displayImage(modelimage, holder.printerImage);
        } else if (!printer.getPrintPath().equals(PrintCategory.LOCAL)) {
            // Only local printers keep the placeholder image
            holder.printerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the first entry that isSamePrinter matches and refreshes the list. Stopping at that
     * match avoids walking indices shifted by the removal, and nothing happens when no entry
     * matches.
     */
    public void removePrinter(CombinedPrinter printer) {
        for (int i = 0; i < printers.size(); i++) {
            CombinedPrinter p = printers.get(i);
            if (p.isSamePrinter(printer)) {
                printers.remove(p);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Replaces the backing list without notifying, so callers must call notifyDataSetChanged for
     * the view to redraw.
     */
    public void setPrinters(ArrayList<CombinedPrinter> printers) {
        this.printers = printers;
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
        // Item ids come from the printer's hashCode rather than its position.
        return printers.get(position).hashCode();
    }

    /**
     * Reuses convertView and its tagged holder when one is given, so only new rows pay for
     * inflating and view lookups.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.info(TAG, "getView: " + position + " with size " + printers.size());
        CombinedPrinter printer = printers.get(position);
        View view = convertView;
        PrinterViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.all_list_item, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (PrinterViewHolder) view.getTag();
        }

        fillPrinterView(holder, printer);
        return view;
    }

    /**
     * Caches one row's child views. The text and status setters skip null views, but
     * setColorCapable and showList expect their views to be present.
     */
    protected static class PrinterViewHolder {

        private ProgressBar progressBar;
        private ImageView printerImage, statusIcon;
        private TextView nameView, makeAndModelView;
        private ViewSwitcher colorSwitcher;
        private ImageView bleIcon;

        public void showList() {
            progressBar.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
        }

        public void setStatusIcon(ImageView statusIcon) {
            this.statusIcon = statusIcon;
        }

        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void setNameView(TextView nameView) {
            this.nameView = nameView;
        }

        public void setColorSwitcher(ViewSwitcher colorSwitcher) {
            this.colorSwitcher = colorSwitcher;
        }

        public void setStatus(PrinterStatus status) {
            if (statusIcon != null) {
                statusIcon.setImageResource(PrinterStatus.getIconResource(status));
            }
        }

        public void setName(String name) {
            if (nameView != null) {
                nameView.setText(name);
            }
        }

        /**
         * Child 0 of the switcher is the color indicator and child 1 the non-color one.
         */
        public void setColorCapable(boolean colorCapable) {
            if (colorCapable) {
                colorSwitcher.setDisplayedChild(0);
            } else {
                colorSwitcher.setDisplayedChild(1);
            }
        }

        /**
         * A null view is only logged and leaves printerImage unset. A non-null view starts on the
         * placeholder image.
         */
        public void setPrinterImage(ImageView printerImage) {
            if (printerImage == null) {
                Logger.info(TAG, "No printer icon view");
            } else {
                this.printerImage = printerImage;
                this.printerImage.setImageResource(R.drawable.printer_no_image);
            }
        }

        public void setMakeAndModelView(TextView makeAndModelView) {
            this.makeAndModelView = makeAndModelView;
        }

        public void setMakeAndModel(String makeAndModel) {
            if (makeAndModelView != null) {
                makeAndModelView.setText(makeAndModel);
            }
        }

        public void setBleIcon(ImageView bleIcon) {
            this.bleIcon = bleIcon;
        }
    }
}
