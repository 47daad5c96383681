/*
 * Compound view that shows one of three states and opens the printer chooser when tapped. The
 * states are searching, no printer found (with or without an NFC hint), and a chosen printer with
 * model, name, image and status icon. The host calls create or createWithFragment to store the
 * launch intent and origin, which styles the view and picks the first state. After that, events
 * from the printers manager, the connectivity monitor and the printer manager drive the view,
 * always switched to the UI thread first. The states share descriptionLayout's params and two
 * flags that record whether extra left or top margin is in place, so margins are added once and
 * removed once. refresh re-enables the view after a click and either shows the manager's printer
 * or starts a search; unregisterListeners undoes the constructor's three registrations.
 */
package com.hp.android.print.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.PrintersActivityChooser;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.printer.manager.PrinterManager;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ConnectivityMonitor;

import java.util.List;

/**
 * Shows a status: searching, not found, or printer, in two rows, with optional images. If the
 * status is 'printer' shows the model and name of the printer, and the printer image.
 *
 */

@SuppressLint("InflateParams")
public class PrinterView extends RelativeLayout implements EprintObserver {

    /**
     * Request code used when launching the printers activity.
     */
    public static final int REQUEST_CODE_PRINTERS = 1;
    /**
     * Passed to {@link #create(android.content.Intent, int)} to indicate launch from the tablet
     * home screen.
     */
    public static final int ORIGIN_TABLET_HOMESCREEN = 1;
    /**
     * Each origin is stored as ORIGIN_SCREEN_EXTRA in the launch intent and picks a style in
     * setUpLayout; phone preview and secondary preview share one style.
     */
    public static final int ORIGIN_PHONE_HOMESCREEN = 2;
    public static final int ORIGIN_TABLET_PREVIEW = 3;
    public static final int ORIGIN_PHONE_PREVIEW = 4;
    public static final int ORIGIN_PREVIEW_SECONDARY = 5;

    private static final String TAG = PrinterView.class.getName();
    /**
     * Shared by all instances and only ever incremented; with instanceId it appears in log lines
     * as "id/count" to tell instances apart.
     */
    private static long instanceCounter = 0;

    /**
     * Static, so every PrinterView observes and reads the same manager.
     */
    private static PrintersManager printerManager = PrintersManager.getInstance();

    // View
    private final TextView nameLabel;
    private final TextView modelLabel;
    private RelativeLayout imagesContainer;
    private LinearLayout descriptionLayout;
    private ImageView statusImage;
    private ImageView printerImage;
    private final ProgressBar searchingProgress;
    private final View printerContainer;

    // Context
    private final Context context;

    /**
     * Null while searching or not found; displayPrinter compares the new printer against it to
     * decide whether the labels must be rewritten.
     */
    private CombinedPrinter currentPrinter = null;

    // Origins
    private Intent launchIntent;
    private Fragment fragment;	// fragment that receives the activity result, if any

    protected long instanceId;
    /**
     * Pixel values converted once from 16 dp and 6 dp. The applied flags record whether each
     * margin is currently added to descriptionLayout, so repeated state switches never stack it
     * twice.
     */
    private final int leftMarginPx;
    private final int topMarginPx;
    private boolean leftMarginApplied;
    private boolean topMarginApplied;

    public static final String ORIGIN_SCREEN_EXTRA = "ORIGIN_SCREEN";

    public PrinterView(Context context) {
        this(context, null);
    }

    public PrinterView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public PrinterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.instanceId = instanceCounter++;

        // The layout is inflated without a parent and added as this view's child, so the
        // findViewById lookups below search inside it.
        addView(View.inflate(this.context, R.layout.printer_view, null));
        printerContainer = findViewById(R.id.printer_view_ctn_printer);
        printerContainer.setOnClickListener(clickListener);
        modelLabel = (TextView) findViewById(R.id.printer_view_lbl_model);
        nameLabel = (TextView) findViewById(R.id.printer_view_lbl_name);
        imagesContainer = (RelativeLayout) findViewById(R.id.printer_view_images_container);
        descriptionLayout = (LinearLayout) findViewById(R.id.printer_view_description_layout);
        statusImage = (ImageView) findViewById(R.id.printer_view_img_status);
        printerImage = (ImageView) findViewById(R.id.printer_view_img_printer);
        searchingProgress = (ProgressBar) findViewById(R.id.printer_view_pgb_searching);

        int prefsMarginLeft = 16;
        int prefsMarginTop = 6;
        leftMarginPx = DialogUtils.dpToPx(this.context, prefsMarginLeft);
        topMarginPx = DialogUtils.dpToPx(this.context, prefsMarginTop);
        leftMarginApplied = false;
        topMarginApplied = false;

        // Placeholder until setPrinterIcon loads a real image.
        printerImage.setImageResource(R.drawable.printer_no_image);

        // update receives events from all three of these; unregisterListeners removes the same
        // three.
        printerManager.addObserver(this);
        ConnectivityMonitor.getInstance().addObserver(this);
        PrinterManager.getInstance().addObserver(this);
    }

    /**
     * Subtracts only the margins this view added, as the flags record, so margins from the XML
     * layout stay intact; a second call does nothing because the flags are already cleared.
     */
    private void removeMargins(RelativeLayout.LayoutParams params) {
    	Logger.info(TAG, "::removeMarginsChange [" + instanceId + "/" + instanceCounter + "]");

    	if (leftMarginApplied) {
            params.leftMargin = params.leftMargin - leftMarginPx;
            leftMarginApplied = false;
        }
        if (topMarginApplied) {
            params.topMargin = params.topMargin - topMarginPx;
            topMarginApplied = false;
        }
    }

    private final OnClickListener clickListener = new OnClickListener() {

		@Override
        public void onClick(View v) {
			Logger.info(TAG, "::OnClickListener:onClick [" +
						instanceId + "/" + instanceCounter + "]");
			// Disable the printer view on click.
			// It is enabled again in the refresh method.
			v.setEnabled(false);

            // Copies the stored launch intent, so create must have run before a click, and points
            // the copy at whichever printers activity the chooser returns.
            Intent intent = new Intent(launchIntent);
            intent.setComponent(new ComponentName(context, new PrintersActivityChooser(context).getPrintersActivityClass()));
            // Without a fragment the context is cast to Activity to receive the result. With a
            // fragment, the fragment gets the result, and a context that is a PrintPreviewListener
            // is told about the click first.
            if (fragment == null) {
                ActivityLauncher.launchForResult((Activity) context, intent, REQUEST_CODE_PRINTERS);
            } else {
                if (context instanceof PrintPreviewListener) {
                    ((PrintPreviewListener) context).onPrintClicked();
                }
                ActivityLauncher.launchForResult(fragment, intent, REQUEST_CODE_PRINTERS);
            }
        }
	};

	private void displayPrinter(CombinedPrinter printer) {

		Logger.info(TAG, "::display [" +
					instanceId + "/" + instanceCounter + "]: current==null => " +
					(currentPrinter == null ? "true" : "false") +
					", new==null => " +
					(printer == null ? "true" : "false") +
					", current==new => " +
					(currentPrinter == printer ? "true" : "false"));

		// Computed before currentPrinter is overwritten, because the comparison needs the old
		// value.
		boolean printerHasBeenChanged = PrinterUtils.isDifferentPrinter(currentPrinter, printer);

		currentPrinter = printer;

		// A printer is shown only if it is valid and its bundle carries printer extras; otherwise
		// the view falls back to not found, which also sets currentPrinter back to null.
		if (!(PrinterUtils.isValidPrinter(currentPrinter) && IntentUtils.getPrinterExtras(currentPrinter.getBundle()) != null)) {
			displayNotFound();
		} else {

			DialogUtils.setPrinterName(modelLabel, printer);
			setPrinterIcon(currentPrinter.getModel());

			PrintCategory printPath = currentPrinter.getPrintPath();
			setupPrinterLayout(printPath);

			// Labels and the progress bar are reset only when the printer differs. For the same
			// printer only the status icon is redrawn, and not on the PPL path, which shows no
			// status.
			if (printerHasBeenChanged) {

				searchingProgress.setVisibility(View.GONE);

				modelLabel.setText(currentPrinter.getModel());
				nameLabel.setText(currentPrinter.getExhibitionName());

				Logger.info(TAG, "Display [" + instanceId + "/" + instanceCounter + "]: showing " +
							modelLabel.getText() + "@" + nameLabel.getText());

			} else if (!IntentUtils.usesPrintPath(currentPrinter, PrintCategory.PPL)) {
				PrinterStatus currentStatus = currentPrinter.getStatus();
				statusImage.setImageResource(PrinterStatus.getIconResourceForName(currentStatus.toString()));
			}
		}
	}

	/**
	 * In case there is no left drawable on the name label,
	 *  the description layout has to be aligned.
	 */
	private void alignIfNoIconDrawable() {
        // get drawables
        Drawable[] drawables = nameLabel.getCompoundDrawables();
        // Index 0 of the left, top, right, bottom array is the left drawable.
        Drawable leftDrawable = drawables[0];
        if (leftDrawable == null) {
            setupAlignment();
        }
    }

    private void removeLeftAndRightMargins() {
    	Logger.info(TAG, "::removeLeftAndRightMargins [" +
					instanceId + "/" + instanceCounter + "]");

        // Clear margins before aligning
        MarginLayoutParams params = new MarginLayoutParams(searchingProgress.getLayoutParams());
        params.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
        layoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        layoutParams.addRule(CENTER_VERTICAL, TRUE);
        searchingProgress.setLayoutParams(layoutParams);
    }

    private void setUpLayoutPreviewTablet() {
        Logger.info(TAG, "::setUpLayoutPreviewTablet [" +
					instanceId + "/" + instanceCounter + "]");

    	// A zero radius removes the model label's text shadow.
    	modelLabel.setShadowLayer(0.0F, 0, 0, R.color.unified_transparency);
        modelLabel.setTextColor(getResources().getColor(R.color.unified_font_dark_gray));
        nameLabel.setTextColor(getResources().getColor(R.color.unified_font_light_gray));
        // Only the tablet preview gets the touch listener, which mirrors the pressed state onto
        // the surrounding preview container.
        printerContainer.setOnTouchListener(touchListener);
    }

    private void setUpLayoutPreview() {
        Logger.info(TAG, "::setUpLayoutPreview [" +
					instanceId + "/" + instanceCounter + "]");

    	modelLabel.setShadowLayer(0.0F, 0, 0, R.color.unified_transparency);
        modelLabel.setTextColor(getResources().getColor(R.color.unified_font_dark_gray));
        nameLabel.setTextColor(getResources().getColor(R.color.unified_font_light_gray));
        printerContainer.setBackgroundResource(R.drawable.selector_btn_printerview_preview);
    }

    /**
     * Clears the current printer and shows the "not found" state, with the NFC hint if NFC is
     * enabled.
     */
    private void displayNotFound() {
        Logger.info(TAG, "::displayNotFound [" +
					instanceId + "/" + instanceCounter + "]");

        currentPrinter = null;

        if (NfcHelper.isNfcEnabled(context)) {
            notFoundWithNfc();
        } else {
            notFoundWithoutNfc();
        }
    }

    /**
     * Set up the alignment for the printer name so it won't leave any space on the left.
     */
    private void setupAlignment() {
    	Logger.info(TAG, "::setupAlignment [" +
					instanceId + "/" + instanceCounter + "]");

        printerImage.setVisibility(GONE);
        statusImage.setVisibility(GONE);
        // The rules are edited on the existing params object, so the layout keeps them. Left and
        // top extra margins are removed first so the name sits flush left.
        LayoutParams params = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
        removeMargins(params);
        params.addRule(ALIGN_PARENT_LEFT, 1);
        params.addRule(CENTER_VERTICAL, 1);
    }

    private void notFoundWithNfc() {
        Logger.info(TAG, "::notFoundWithNfc [" +
					instanceId + "/" + instanceCounter + "]");
        // hide status image
        statusImage.setVisibility(GONE);
        printerImage.setVisibility(VISIBLE);
        printerImage.setImageResource(R.drawable.nfc_no_printer);

        nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        searchingProgress.setVisibility(GONE);
        modelLabel.setText(R.string.cTapToSelect);
        nameLabel.setText(R.string.cTapYourDevice);

        // align model and image vertically
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
        // The top margin is added only once, guarded by its flag, however often the NFC state is
        // shown.
        if (!topMarginApplied) {
            layoutParams.topMargin += topMarginPx;
            topMarginApplied = true;
        }
        // Passing 0 as the anchor clears a rule, so the description moves to the right of the
        // image container instead of the parent's left edge and is no longer centred vertically.
        layoutParams.addRule(ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(RIGHT_OF, imagesContainer.getId());
        layoutParams.addRule(CENTER_VERTICAL, 0);
    }

    private void notFoundWithoutNfc() {
    	Logger.info(TAG, "::notFoundWithoutNfc [" +
					instanceId + "/" + instanceCounter + "]");

        printerImage.setVisibility(GONE);
        statusImage.setVisibility(GONE);

        nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // INVISIBLE keeps the progress bar's space in the layout, unlike GONE in the NFC branch.
        searchingProgress.setVisibility(INVISIBLE);
        modelLabel.setText(R.string.cNoPrinterFound);
        nameLabel.setText(R.string.cTapToSelectPrinter);

        // align left so that name and model lines are centered
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
        // The left margin is added only once, guarded by its flag.
        if (!leftMarginApplied) {
            layoutParams.leftMargin += leftMarginPx;
            leftMarginApplied = true;
        }
        // The one-argument addRule turns alignment to the parent's left edge on, while RIGHT_OF
        // and CENTER_VERTICAL are cleared with 0.
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        layoutParams.addRule(RIGHT_OF, 0);
        layoutParams.addRule(CENTER_VERTICAL, 0);
    }

    private void setPrinterIcon(final String modelName) {
    	// clearing resource. It appears as if it was the printer before
    	printerImage.setImageResource(R.drawable.printer_no_image);
        // A null or empty image list leaves the placeholder in place.
        List images = currentPrinter.getImages();
        if (images != null && images.size() > 0) {
            final String imageUri = PrinterUtils.getImageUri(images);
            // The model name is URL-encoded and appended as a query parameter; a model "A B" gives
            // "...?printer=A%20B".
            final String parameterizedUri = imageUri + "?printer=" + Uri.encode(modelName);
            Logger.info(TAG, "Loading printer image: " + parameterizedUri);
            ImageLoader.getInstance().displayImage(parameterizedUri, printerImage);
        } else {
            Logger.info(TAG, "No printer images: " + currentPrinter);
        }
    }

    private void setUpLayout(int origin) {
    	Logger.info(TAG, "::setUpLayout [" +
					instanceId + "/" + instanceCounter + "]");
        // Writes the origin into the launch intent so the printers activity receives it on click;
        // this needs launchIntent, which create sets before calling here.
        launchIntent.putExtra(ORIGIN_SCREEN_EXTRA, origin);
        switch (origin) {
            case ORIGIN_TABLET_HOMESCREEN:
                printerContainer.setBackgroundResource(R.drawable.selector_btn_tablet_pv_homescreen);
                break;
            case ORIGIN_PHONE_HOMESCREEN:
                printerContainer.setBackgroundResource(R.drawable.selector_btn_phone_pv_homescreen);
                removeLeftAndRightMargins();
                break;
            case ORIGIN_TABLET_PREVIEW:
                setUpLayoutPreviewTablet();
                break;
            case ORIGIN_PHONE_PREVIEW:
            case ORIGIN_PREVIEW_SECONDARY:
                setUpLayoutPreview();
                break;
        }
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			Logger.info(TAG, "::OnTouchListener:onTouch [" +
	    				instanceId + "/" + instanceCounter + "]");
            boolean returnResult = false;
			if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
					(event.getAction() == MotionEvent.ACTION_UP) ||
					(event.getAction() == MotionEvent.ACTION_CANCEL) ||
					(event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
				// Walks up two parents. Only when that view is the preview content is it pressed
				// on ACTION_DOWN, and unpressed on up, cancel or outside. Returning false leaves
				// the touch unconsumed, so the click listener still fires.
				View view = (View) v.getParent().getParent();
				if (view != null && view.getId() == R.id.preview_ctrl_content) {
					view.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
					view.invalidate();
				}
			}
			return returnResult;
		}
    };

    private void setupPrinterLayout(PrintCategory path) {
    	Logger.info(TAG, "::setupPrinterLayout [" +
					instanceId + "/" + instanceCounter + "]");

        // Cloud printers hide the printer image and PPL printers hide the status icon. Other paths
        // read the status from currentPrinter, so it must be set before this call, as
        // displayPrinter does.
        if (path == PrintCategory.CLOUD) {
            printerImage.setVisibility(GONE);
        } else {
            printerImage.setVisibility(VISIBLE);
        }
        if (path == PrintCategory.PPL) {
            statusImage.setVisibility(GONE);
        } else {
            PrinterStatus currentStatus = currentPrinter.getStatus();
            statusImage.setImageResource(PrinterStatus.getIconResourceForName(currentStatus.toString()));
            statusImage.setVisibility(VISIBLE);
        }
        nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
        layoutParams.addRule(RIGHT_OF, imagesContainer.getId());
        layoutParams.addRule(ALIGN_PARENT_LEFT, 0);
    }

    /**
     * Call this once the the printer view is created and know what view launched it (i.e. call
     * with {@link PrinterView#ORIGIN_PHONE_HOMESCREEN}).
     * <p/>
     * Once triggered, it displays either the searching state or the current printer.
     *
     * @param intent to be passed to the printer activity
     * @param origin where to the printer view is originated
     */
    public void create(Intent intent, int origin) {
    	Logger.info(TAG, "::create:1 [" +
					instanceId + "/" + instanceCounter + "]");

        launchIntent = intent;

        // if initial screen still enabled, the app is launch from 3rd party
        boolean launchedDirectly = !EprintApplication.getEnabledFlag();
        Logger.info(TAG, "Launched by 3rd app? " + (launchedDirectly == false));

        setUpLayout(origin);
        // Searching is shown only when there is no valid printer and a search is running;
        // otherwise displayPrinter handles the printer, falling back to not found for an invalid
        // one.
        if (!printerManager.hasValidPrinter() && PrinterManager.getInstance().isSearching()) {
            displaySearching();
        } else {
            displayPrinter(printerManager.getCurrentPrinter());
        }
    }

    /**
     * Attaches a fragment that should receive an activity result when the printer view is used.
     *
     * @param intent that stores the current state
     * @param origin to identify if the printer view is placed in various different scenarios
     * @param fragment to receive the result
     */
    public void createWithFragment(Intent intent, int origin, Fragment fragment) {
    	Logger.info(TAG, "::create:0 [" +
					instanceId + "/" + instanceCounter + "]");
        // create runs before the fragment is stored, and the click listener reads the fragment
        // later at tap time.
        create(intent, origin);
        this.fragment = fragment;
    }

    @Override
    public void update(final EprintObservable observable, final Object data) {
        Logger.info(TAG, "Updating Printer View");
        ((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (data != null && data instanceof PrinterEvent) {
            		PrinterEvent event = (PrinterEvent) data;
    				switch (event.type) {
    				case PRINTER_CHANGED:
    					// The payload is cast to CombinedPrinter; an invalid printer shows the not
    					// found state.
    					if (PrinterUtils.isValidPrinter((CombinedPrinter) event.payload)) {
    						displayPrinter((CombinedPrinter) event.payload);
    					} else {
    						displayNotFound();
    					}
    					break;
    				case PRINTER_NOT_FOUND:
    					displayNotFound();
    					break;
    				case PRINTER_STATUS_CHANGED:
    					// The status payload is only logged; the display reads the current printer
    					// from the manager.
    					PrinterStatus status = (PrinterStatus)event.payload;
        				Logger.info(TAG, "update printer status is " + status);
    					displayPrinter(printerManager.getCurrentPrinter());
    					break;
					case PRINTER_SEARCH:
						displaySearching();
						break;
    				default:
    					break;
    				}
            	}
			}
        });
    }

    /**
     * Returns true only when the progress bar was not already visible, meaning the view has just
     * entered the searching state; a second call in a row returns false.
     */
    public boolean displaySearching() {
    	Logger.info(TAG, "::displaySearching [" +
					instanceId + "/" + instanceCounter + "]");

        currentPrinter = null;

        boolean returnValue = false;
        if (searchingProgress.getVisibility() != VISIBLE) {
            returnValue = true;
        }

        Logger.info(TAG, "Display [" + instanceId + "/" + instanceCounter + "]: showing 'Searching'");
        printerImage.setVisibility(GONE);
        statusImage.setVisibility(GONE);
        nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // remove default text
        modelLabel.setText(R.string.cSearching);
        nameLabel.setText("");
        searchingProgress.setVisibility(VISIBLE);

        // align left so that name and model lines are centered
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams();
        // Both extra margins are removed so the searching layout returns to the base position
        // before its rules are set.
        removeMargins(layoutParams);
        layoutParams.addRule(RIGHT_OF, imagesContainer.getId());
        layoutParams.addRule(ALIGN_PARENT_LEFT, 0);
        layoutParams.addRule(CENTER_VERTICAL, TRUE);

        return returnValue;
    }

    public void refresh() {
    	// Enable the printer view (disabled from the OnClickListener).
		if (printerContainer != null) {
			printerContainer.setEnabled(true);
		}

        if (printerManager.hasValidPrinter()) {
            // Shows the manager's current printer.
            displayPrinter(printerManager.getCurrentPrinter());
        } else {
            // No search is started while an NFC task is in progress.
            if (!NfcHelper.isNfcPerformingTask()) {
                PrinterManager.getInstance().startSearch();
            }
        }
    }

    public void unregisterListeners() {
        // Removes the same three registrations the constructor made, so this view no longer
        // receives events from those three sources.
        this.printerManager.deleteObserver(this);
        ConnectivityMonitor.getInstance().deleteObserver(this);
        PrinterManager.getInstance().deleteObserver(this);
    }
}
