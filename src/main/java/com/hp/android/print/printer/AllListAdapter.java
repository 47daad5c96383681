/*
 * Shows discovered printers, each held as an intent-extras Bundle, as rows in a list. The
 * adapter's own list is also the ArrayAdapter's backing store and the lock for every access to it.
 * add() replaces any entry that PrinterComparator treats as the same printer and keeps its
 * manually-added flag, then re-sorts the list and notifies. getView() inflates each row once and
 * caches its views in a PrinterView holder. The static helpers then copy status, name, subtitle,
 * color capability and image from the Bundle into that holder.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.PrintersUtils;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.eprint.printer.data.ColorMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllListAdapter extends ArrayAdapter<Bundle> {
    private static final String TAG = AllListAdapter.class.getName();

    /**
     * Set by the constructor and used to get the layout inflater and string resources when rows
     * are built.
     */
    private Activity mActivity = null;
    /**
     * This instance orders the list after each add; duplicate detection instead goes through the
     * class's static equals.
     */
    private PrinterComparator mPrinterComparator = new PrinterComparator();

    /**
     * Each adapter instance keeps its own list, which the constructor sets to the list handed in.
     * The same list is also the ArrayAdapter's backing store, so it is
     * used both as the lock and as the data that super.add/remove/clear change.
     */
    private List<Bundle> mPrinters = new ArrayList<Bundle>();

    /**
     * The caller's list becomes the backing store, so later adds, removes, clears and in-place
     * sorts change that same list.
     */
    public AllListAdapter(Activity context, List<Bundle> printers) {
        super(context, R.layout.all_list_item, printers);
        mActivity = context;
        mPrinters = printers;
    }
    
    public AllListAdapter(Activity context) {
        this(context, new ArrayList<Bundle>());
    }

    @Override
    public int getCount() {
        // s1 is the size of this instance's list and s2 is what ArrayAdapter counts. Both refer
        // to the same list, so they normally match. mPrinters' size is returned,
        // because getView indexes into that list.
        int s1, s2;
        synchronized (mPrinters) {
            s1 = mPrinters.size();
        }
        s2 = super.getCount();
        
        Log.d(TAG, "Size: " + s1);
        if (s1 != s2) {
            Log.w(TAG, "Size mismatch: " + s1 + ", " + s2);
        }
        return s1;
    }

    @Override
    public void clear() {
        Log.d(TAG, "Clear");

        // Holding the list lock keeps a clear from running in the middle of add's remove, add and
        // sort, or during getView's lookup.
        synchronized (mPrinters) {
            super.clear();
        }
    }
    
    /**
     * Adds are serialized on the adapter instance, and the list lock is held only around reads and
     * writes of the list. For example, with [A, B] and a new B2 that equals B, where B has the
     * manually-added flag set: B2 gets the flag, B is removed, B2 is appended and the list is
     * sorted.
     */
    @Override
    public synchronized void add(Bundle newPrinter) {
        
        List<Bundle> printerList;
        synchronized (mPrinters) {
            // The scan runs over a snapshot so the lock is not held during the comparisons. The
            // copy holds the same Bundle references, which lets super.remove find prevPrinter
            // later.
            printerList = new ArrayList<Bundle>(mPrinters);
        }
        
        Log.d(TAG, "Add: " + printerList.size() + " -> " + newPrinter);
        
        Bundle prevPrinter = null;
        for (Bundle printer : printerList) {
            if (PrinterComparator.equals(printer, newPrinter)) {
                prevPrinter = printer;
                // Keep the manually added printer flag if any
                if (prevPrinter.getBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", false)) {
                    // The incoming Bundle itself is changed, so the caller's Bundle also carries
                    // the flag afterwards.
                    newPrinter.putBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", true);
                }
                break;
            }
        }
        
        synchronized (mPrinters) {
            // Have we encountered a duplicated printer, so lets drop the old one.
            if (prevPrinter != null) {
                Log.d(TAG, "Removing duplicated printer from list");
                super.remove(prevPrinter);
            }
            
            super.add(newPrinter);
            
            // Sorting happens in place on the backing list, so positions can shift after every
            // add; getView reads rows by position from this sorted order.
            Collections.sort(mPrinters, mPrinterComparator);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Log.d(TAG, "getView: " + position + " with size " + mPrinters.size());

        PrinterView printerView;
        // A recycled row already carries its PrinterView in its tag, so findViewById runs only
        // when a row is first inflated.
        if (view == null) {

            // Initialize the layout inflater
            LayoutInflater li = mActivity.getLayoutInflater();
            // Inflate the layout into the view
            view = li.inflate(R.layout.all_list_item, null);

            printerView = getNewPrinterView(view);
            
            view.setTag(printerView);
            
        } else {
            // This cast works only on views this adapter inflated, because only those had a
            // PrinterView set as their tag.
            printerView = (PrinterView) view.getTag();
        }

        Bundle printer;
        synchronized (mPrinters) {
            // The position must be below getCount(), which returns this same list's size.
            printer = mPrinters.get(position);
        }
        
        // Fill the row with the printer's data
        fillPrinterView(mActivity, printerView, printer, null);

        return view;
    }

    /**
     * Looks up each child view of an all_list_item row and stores it in a new holder.
     * setPrinterImage also resets the image to the no-image placeholder.
     */
    protected static PrinterView getNewPrinterView(View view) {
        PrinterView printerView = new PrinterView();

        printerView.setProgressBar((ProgressBar) view
                .findViewById(R.id.allListProgressBar));

        // Set up references to all the fields that we are going to need
        printerView.setStatusIconView((ImageView) view
                .findViewById(R.id.allListItemStatus));
        printerView.setNameView((TextView) view
                .findViewById(R.id.allListItemName));
        printerView.setMakeAndModelView((TextView) view
                .findViewById(R.id.allListItemMakeAndModel));

        printerView.setColorCapable((ViewSwitcher) view.findViewById(R.id.color_capable));
		
		printerView.setPrinterImage((ImageView) view.findViewById(R.id.all_list_printer_image)); 

        return printerView;
    }

    /**
     * Writes one printer Bundle into a holder. The status string picks the status icon, and
     * PRINTER_MODEL becomes the name. Wi-Fi Direct printers get a tap-to-connect subtitle; all
     * other printers show PRINTER_NET_NAME.
     */
    protected static void fillPrinterView(Activity activity, PrinterView printerView,
            Bundle printer, View.OnClickListener removeClickListener
            ) 
    {
        Log.d(TAG, "fillPrinterView with published printer "
                + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@"
                + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " as "
                + printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS") + 
                    " with traits " + printer.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0));

        // Plug in all the proper values from the printer
        printerView.setStatus(printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS"));
        printerView.setName(printer.getString("org.ralvino.intent.extra.PRINTER_MODEL"));
        // set the text located under printer name
        if (IntentUtils.isSubCategory(printer, "com.hpeprint.intent.category.WIFIP2P")) {
            printerView.setMakeAndModel(activity.getString(R.string.cWiFiDirectTapToConnect));
        }
        else{
            printerView.setMakeAndModel(printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME"));
        }
        
        setPrinterIcon(printerView, printer);

        // With traits of 0 the color switcher is hidden but keeps its space. Any nonzero value
        // lets ColorMode decide which child is shown.
        int traits = printer.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0);
        if (traits == 0) {
          printerView.mColorCapable.setVisibility(View.INVISIBLE);
        }
        else {
          printerView.mColorCapable.setVisibility(View.VISIBLE);
          printerView.setColorCapable(ColorMode.isColorCapable(traits));
        }
        
        // And ensure that the status is displayed
        printerView.displayStatus();
    }

    /**
     * A view holder kept in each row's tag. The status, name and make-and-model setters do nothing
     * when their view is null; the other methods use their views without checking.
     */
    static protected class PrinterView {
        private ImageView mTypeIcon;
        private TextView mName;
        private TextView mMakeAndModel;
        private ImageView mStatusIcon;
        private ProgressBar mProgress;
        private ViewSwitcher mColorCapable;
        private ImageView mPrinterImage;

        public void setStatusIconView(ImageView imageView) {
            mStatusIcon = imageView;
        }

        public void setNameView(TextView textView) {
            mName = textView;
        }

        public void setMakeAndModelView(TextView textView) {
            mMakeAndModel = textView;
        }

        public void setTypeIconView(ImageView imageView) {
            mTypeIcon = imageView;
        }

        public void setProgressBar(ProgressBar progressBar) {
            mProgress = progressBar;
        }

        public void setStatus(String status) {
            if (mStatusIcon != null) {
                // The status string is first turned into a PrinterStatus, and that value picks the
                // drawable resource.
                int resourceId = PrinterStatus.getIconResource(PrinterStatus.fromString(status));
                mStatusIcon.setImageResource(resourceId);
            }
        }

        public void setName(String name) {
            if (mName != null) {
                mName.setText(name);
            }
        }

        public void setMakeAndModel(String makeAndModel) {
            if (mMakeAndModel != null) {
                mMakeAndModel.setText(makeAndModel);
            }
        }

        public void setType(String type) {
            // A CLOUD type shows the e_printer drawable and a LOCAL type shows wireless. Any other
            // value, including null, clears the icon to transparent.
            if ((type != null) && (type.equals("com.hpeprint.intent.category.CLOUD"))) {
                mTypeIcon.setImageResource(R.drawable.e_printer);
            }
            else if ((type != null) && (type.equals("com.hpeprint.intent.category.LOCAL"))) {
                mTypeIcon.setImageResource(R.drawable.wireless);
            }
            else {
                mTypeIcon.setImageResource(android.R.color.transparent);
            }
        }

        /**
         * The progress bar and the status icon take turns in the same row; GONE frees the space of
         * whichever one is hidden.
         */
        public void displayLoading() {
            mProgress.setVisibility(View.VISIBLE);
            mStatusIcon.setVisibility(View.GONE);
        }

        public void displayStatus() {
            mProgress.setVisibility(View.GONE);
            mStatusIcon.setVisibility(View.VISIBLE);
        }

        public void setColorCapable(boolean isColorCapable) {
          if (isColorCapable) {
            // Child 0 means color capable and child 1 means not, so the order of the switcher's
            // children in the layout matters.
            mColorCapable.setDisplayedChild(0);
          }
          else {
            mColorCapable.setDisplayedChild(1);
          }
        }
        
        public void setColorCapable(ViewSwitcher capable) {
          mColorCapable = capable;
        }
        
		public void setPrinterImage(ImageView printerImage) {
			// A missing view is only logged, and the field keeps its previous value.
			if (printerImage == null) {
				Log.d(TAG, "No printer icon view");
			} else {
				mPrinterImage = printerImage;
				mPrinterImage.setImageResource(R.drawable.printer_no_image);
			}
		}
    }

	/**
	 * The placeholder is set first so a recycled row never keeps the previous printer's picture
	 * while a new one loads. If the Bundle has images, ImageLoader shows the URI chosen by
	 * PrintersUtils.getImageUri. Otherwise a local printer that is not Wi-Fi Direct shows the
	 * placeholder, and any other printer hides the image.
	 */
	private static void setPrinterIcon(PrinterView printerView, Bundle printer) {
		ArrayList<String> images = printer
				.getStringArrayList("com.hpeprint.intent.extra.PRINTER_IMAGES");

		printerView.mPrinterImage.setImageResource(R.drawable.printer_no_image);
		if (images != null && images.size() > 0) {
			ImageLoader.getInstance().displayImage(
					PrintersUtils.getImageUri(images), printerView.mPrinterImage);
			printerView.mPrinterImage.setVisibility(View.VISIBLE);
		} else {
			if (IntentUtils.isCategory(printer, "com.hpeprint.intent.category.LOCAL") && 
					!IntentUtils.isSubCategory(printer, "com.hpeprint.intent.category.WIFIP2P") ) {
				printerView.mPrinterImage.setVisibility(View.VISIBLE);
			} else {
				printerView.mPrinterImage.setVisibility(View.GONE);
			}
		}
	}
}
