/*
 * Drives the print preview settings menu: a bar of top buttons, each tied to a row of submenu
 * buttons, plus a copies control and a grid that lists the values of the chosen submenu. The
 * constructor builds the button tree, copies the job details into a working job setup and fills
 * the submenus from the current printer's capabilities. Clicks flip the submenu flipper and slide
 * the settings panel in. Grid selections write into the working setup, which applyAndClose
 * sanitizes and hands back to the host fragment. For the paper size submenu on a local printer, a
 * Handler re-asks the host for printer status every few seconds while the preview is resumed.
 */
package com.hp.android.print.preview.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.cropimage.CropOptionNode;
import com.hp.android.print.email.SwipeRefreshTouchListener;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.menu.submenu.CopiesMenu;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.views.CustomSwipeRefreshLayout;
import com.hp.eprint.views.MenuHorizontalScrollView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * This abstract class defines the base menu controller for the Print Preview
 * window.
 *
 * <p>The menu consists of a tab bar that allows the user to select an option,
 * which then shows a list of values on a submenu.
 */
public abstract class MenuManager {

	protected final Activity activity;
	protected final View rootView;
	final PrintPreviewFragment host;

	/**
	 * Starts as an empty capabilities object so reads never see null before a printer is known.
	 * applyPrinter and applyCapabilities replace it.
	 */
	PrinterCapabilities printerCapabilities = new PrinterCapabilities();
	/**
	 * Working copy that the menu edits. resetJobSetup rebuilds it from jobDetails, saveJobSetup
	 * writes it back, and hasJobChanges compares it with a fresh copy.
	 */
	PrintJobSettings jobSetup;
	protected JobDetails jobDetails;
	/**
	 * Marks "no submenu": used as the selected submenu id when nothing is open, and as the lower
	 * bound in showSubmenu's group and offset check.
	 */
	static final int NONE = -1;
	private static final String TRANSLATION_Y = "translationY";
	int pageCount = 0;
	ViewFlipper settingsFlipper;
	View processView;
	private View summaryView;
	/**
	 * Sentinel group value that showSubmenu treats as movement mode, which has no submenu of its
	 * own.
	 */
	private static final int MIN_ID = Integer.MIN_VALUE;
	private View menuToolbar;
	private TextView copiesLabel;
	private Button doneButton;
	private FrameLayout settingsContainer;
	private ViewGroup controlsContainer;
	private LinearLayout optionsLayout;
	private PrintSettingsGridView optionsGrid;
	private MenuHorizontalScrollView horizontalScroll;
	private CustomSwipeRefreshLayout refreshLayout;
	// SWIPE_REFRESH - start
	private boolean refreshScheduled;
	private static final String TAG = MenuManager.class.getName();
	private static final int REFRESH_DELAY_MS = 5000;
	/**
	 * new Handler() binds to the looper of the thread that builds the manager, so the delayed
	 * refresh runs on that thread.
	 */
	private final Handler handler = new Handler();

	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Passes true so a timed refresh is dropped unless the host fragment is at least
			// RESUMED.
			requestHostRefresh(true);
		}
	};
	// SWIPE_REFRESH - end
	private CopiesMenu controller;
	private ViewFlipper submenuFlipper;
	/**
	 * Value sets offered by each submenu, keyed by the submenu button's view id. setSubmenuValues
	 * and updateSettingsVisibility fill it, and the grid adapters read it.
	 */
	private HashMap<Integer, Set<? extends PrintJobInfo>> submenuValues = new HashMap<>();

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View pV) {
			applyAndClose();
		}
	};

	/**
	 * The copies button opens the CopiesMenu controller instead of a value grid. hideEmptySubmenu
	 * switches the submenu flipper to its placeholder child, so no option row stays visible behind
	 * it.
	 */
	private View.OnClickListener copiesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View pV) {

			// Clicking on a selected button does nothing
			if (!pV.isSelected()) {
				clearMenuStates(ClearScope.SELECTION);
				showSettingsPanel();
				activateMenuButton(pV);
				hideEmptySubmenu();

				// Show the controller
				controller.show();
			}
		}
	};

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View pV) {

			// Ids that are not top menu buttons find no node and are ignored.
			CropOptionNode option = menuItems.get(pV.getId());

			if (option != null) {
				// Clicking on a selected button does nothing
				if (!pV.isSelected()) {
					// Active the button
					showSubmenu(pV, option.getOffsetY(), option.getOffsetX());
				}

				// Notify the subclass for options that handle their own selection
				if (option.isSelected()) {
					// Runs on every click of a node marked selected (crop, rotate and scale in the
					// constructor), even when its button is already active. Other nodes only reach
					// the subclass when one of their submenu buttons is chosen.
					onMenuItemSelected(pV);
				}
			}

		}
	};
	/**
	 * Top menu nodes keyed by button id. These keys drive click binding, state clearing and
	 * enabling.
	 */
	private final HashMap<Integer, CropOptionNode> menuItems = new HashMap<Integer, CropOptionNode>();
	/**
	 * Flat map of every child node of menuItems, keyed by its button id, built once in the
	 * constructor so lookups by submenu id need no tree walk.
	 */
	final HashMap<Integer, CropOptionNode> submenuItems = new HashMap<Integer, CropOptionNode>();

	/**
	 * Id of the submenu whose values fill the grid, or NONE. refreshSubmenuAdapter,
	 * onCapabilitiesUpdated and onResume read it to pick adapter content and to decide whether
	 * timed refresh applies.
	 */
	int selectedSubmenuId = NONE;

	/**
	 * Swipe listener that passes touch events to the pull-to-refresh gesture only when
	 * supportsPullRefresh allows it for its menu id. For any other menu the gesture never starts.
	 */
	private static class RefreshTouchGuard extends SwipeRefreshTouchListener {

		private final int menuId;

		private RefreshTouchGuard(int pMenuId, PrintPreviewFragment pInnerFragment) {
			super(new ActivityRefListener(pInnerFragment));
			menuId = pMenuId;
		}

		@Override
		public boolean onTouch(MotionEvent pEvent) {
			// Skip Touch events if our printer does not support refresh
			return supportsPullRefresh(menuId) && super.onTouch(pEvent);
		}
	}

	/**
	 * Each number picked in the copies control is written straight into the working job setup.
	 */
	private NumberOfCopiesAdapter.OnNumberSelectedListener createSelectionListener() {
		return new NumberOfCopiesAdapter.OnNumberSelectedListener() {
			@Override
			public void onNumberSelected(Integer number) {
				jobSetup.setCopies(number);
			}
		};
	}

	/**
	 * Holds the fragment through a WeakReference, so a pending swipe listener does not keep it
	 * reachable. While a refresh runs it turns off the activity's horizontal scrolling and turns
	 * it back on when the refresh ends.
	 */
	private static class ActivityRefListener implements SwipeRefreshTouchListener.RefreshStateListener {

		private final WeakReference<PrintPreviewFragment> activityRef;

		private ActivityRefListener(PrintPreviewFragment pInnerFragment) {
			activityRef = new WeakReference<>(pInnerFragment);
		}

		@Override
		public void onRefreshStateChanged(boolean refreshing) {

			final PrintPreviewFragment fragment = activityRef.get();

			if (fragment != null) {
				final FragmentActivity activity = fragment.getActivity();
				// Enable/Disable horizontal scrolling based on the current refresh status
				if (activity instanceof PrintPreviewListener) {
					final PrintPreviewListener previewListener = ((PrintPreviewListener) activity);
					previewListener.setHorizontalScrollEnabled(!refreshing);
				}
			}
		}
	}

	/**
	 * The order of the steps matters: jobSetup must exist before initMenuController reads the
	 * copies, and bindViews must run before applyPrinter and the listeners touch any view. Each
	 * node takes its button id, its submenu layout id and a group index that chooses the flipper
	 * child.
	 */
	MenuManager(PrintPreviewFragment pInnerFragment, View pRootView,
			JobDetails pJobDetails) {

		// Color and quality menu
		final CropOptionNode colorNode = new CropOptionNode(R.id.preview_btn_color_quality,
				R.id.preview_document_submenu_colorquality, 0);
		colorNode.addChildren(new CropOptionNode(R.id.preview_submenu_color), // color mode
				new CropOptionNode(R.id.preview_submenu_quality)); // quality

		// Paper Menu
		final CropOptionNode paperNode = new CropOptionNode(R.id.preview_btn_paper,
				R.id.preview_document_submenu_paper, 1);
		paperNode.addChildren(new CropOptionNode(R.id.preview_submenu_size), // paper size
				new CropOptionNode(R.id.preview_submenu_source), // paper source
				new CropOptionNode(R.id.preview_submenu_type)); // paper type

		// Layout Menu
		final CropOptionNode layoutNode = new CropOptionNode(R.id.preview_btn_layout,
				R.id.preview_document_submenu_layout, 2);
		layoutNode.addChildren(new CropOptionNode(R.id.preview_submenu_orientation), // orientation
				new CropOptionNode(R.id.preview_submenu_2sided)); // duplex

		// Page range menu
		final CropOptionNode pageRangeNode = new CropOptionNode(R.id.preview_btn_page_range,
				R.id.preview_document_submenu_range, 3);
		pageRangeNode.addChildren(new CropOptionNode(R.id.preview_submenu_single),
				new CropOptionNode(R.id.preview_submenu_multiple));

		// Crop options
		final CropOptionNode cropNode = new CropOptionNode(R.id.preview_btn_crop, R.id.preview_document_submenu_crop, 4);
		cropNode.addChildren(new CropOptionNode(R.id.preview_submenu_freeform),
				new CropOptionNode(R.id.preview_submenu_5x7),
				new CropOptionNode(R.id.preview_submenu_4x6),
				new CropOptionNode(R.id.preview_submenu_35x5));
		// Marking a node selected makes menuClickListener notify the subclass on every click of
		// that button.
		cropNode.setSelected(true);

		final CropOptionNode rotateNode = new CropOptionNode(R.id.preview_btn_rotate,
				R.id.preview_document_submenu_rotate, 5);
		rotateNode.setSelected(true);
		rotateNode.addChildren(new CropOptionNode(R.id.preview_submenu_left),
				new CropOptionNode(R.id.preview_submenu_right),
				new CropOptionNode(R.id.preview_submenu_flipH),
				new CropOptionNode(R.id.preview_submenu_flipV));

		final CropOptionNode scaleNode = new CropOptionNode(R.id.preview_btn_scale, R.id.preview_document_submenu_scale,
				6);
		scaleNode.setSelected(true);
		scaleNode.addChildren(new CropOptionNode(R.id.preview_submenu_fittopage),
				new CropOptionNode(R.id.preview_submenu_fillpage),
				new CropOptionNode(R.id.preview_submenu_originalsize));

		// The move button has no submenu layout. It gets NONE and MIN_ID in place of a submenu id
		// and group index.
		final CropOptionNode moveNode = new CropOptionNode(R.id.preview_btn_move, NONE, MIN_ID);

		menuItems.put(colorNode.getResourceId(), colorNode);
		menuItems.put(paperNode.getResourceId(), paperNode);
		menuItems.put(layoutNode.getResourceId(), layoutNode);
		menuItems.put(pageRangeNode.getResourceId(), pageRangeNode);
		menuItems.put(cropNode.getResourceId(), cropNode);
		menuItems.put(rotateNode.getResourceId(), rotateNode);
		menuItems.put(scaleNode.getResourceId(), scaleNode);
		menuItems.put(moveNode.getResourceId(), moveNode);

		// Map the submenu for faster access
		for (CropOptionNode menu : menuItems.values()) {
			if (menu.hasChildren()) {
				for (CropOptionNode item : menu.getChildren()) {
					submenuItems.put(item.getResourceId(), item);
				}
			}
		}

		// host is assigned first because the activity is read from it.
		host = pInnerFragment;

		// Copy the job data and prepare a new job setup
		jobDetails = copyJobDetails(pJobDetails);
		activity = host.getActivity();
		resetJobSetup();

		rootView = pRootView;
		bindViews();
		bindClickListeners();
		initMenuController();
		applyPrinter();
		setupScrollListener();
	}

	/**
	 * With no current printer, the toolbar is made INVISIBLE and the previous capabilities stay in
	 * place. For printers on the PPL or WIFIP2P path, the copies label is hidden and none of the
	 * submenus are filled. For every other path, the color, quality, media type and media size
	 * submenus are filled from the capabilities. updateOptions runs whenever a printer exists.
	 */
	private void applyPrinter() {
		final CombinedPrinter current = PrintersManager.getInstance().getCurrentPrinter();
		if (current != null) {
			printerCapabilities = current.getCapabilities();
		}
		Logger.info(TAG, "MenuManager@setPrinterContentView: printerTraits=> " + printerCapabilities);
		// Show bottom buttons
		if (current != null) {
			menuToolbar.setVisibility(View.VISIBLE);

			// Enum constants compare by identity with ==, so these boxed flags are plain path
			// checks.
			Boolean isPPLusLocal = current.getPrintPath() == PrintCategory.PPL;

			Boolean isWiFiDirect = (current.getPrintPath() == PrintCategory.WIFIP2P);

			if (!isPPLusLocal && !isWiFiDirect) {
				copiesLabel.setVisibility(View.VISIBLE);
				// Color: only show if supported
				showIfColorSupported(submenuItems.get(R.id.preview_submenu_color), printerCapabilities.getColorModes());
				// Quality
				setSubmenuValues(submenuItems.get(R.id.preview_submenu_quality), printerCapabilities.getPrintQualities());
				// Media type
				final Set mediaTypes = com.hp.android.print.preview.job.PrintJobSettings.getMediaTypes(printerCapabilities);
				setSubmenuValues(submenuItems.get(R.id.preview_submenu_type), mediaTypes);
				// Media size
				final Set mediaSizes = com.hp.android.print.preview.job.PrintJobSettings.getPaperSizeItems(printerCapabilities);
				setSubmenuValues(submenuItems.get(R.id.preview_submenu_size), mediaSizes);

			}
			else {
				copiesLabel.setVisibility(View.GONE);
			}

			updateOptions();
		} else {
			menuToolbar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Reuses the grid's adapter when it already is a PrintSettingsAdapter, giving it the new
	 * values and the current job value. Otherwise it builds one. A freshly built paper size list
	 * is scrolled to the current size.
	 */
	private void refreshSubmenuAdapter() {
		final ListAdapter adapter = PrintSettingsGridView.getUnwrappedAdapter(optionsGrid);

		if (adapter instanceof PrintSettingsAdapter) {
			((PrintSettingsAdapter) adapter).updateJobs(submenuValues.get(selectedSubmenuId), jobValueFor(selectedSubmenuId));
		} else {
			// Otherwise create a new adapter
			final PrintSettingsAdapter pLhs = createSubmenuAdapter(selectedSubmenuId);
			optionsGrid.setAdapter(pLhs);

			if (selectedSubmenuId == R.id.preview_submenu_size) {
				optionsGrid.selectPosition(pLhs.getSelectedIndex());
			}

		}

	}

	/**
	 * Runs only outside photo mode. The 2-sided option is offered only when the paper type is set
	 * and does not match the photo name check, the paper size is not one of the four small photo
	 * sizes, and the printer reports at least two duplex modes. Otherwise the option is hidden. If
	 * the job is already two-sided on a duplex-capable printer for a non-PDF document, an error
	 * dialog names the setting that blocks it.
	 */
	private void updateSettingsVisibility() {
		if (!usesAlternateMode() && printerCapabilities != null) {

			final Set<DuplexMode> sidesDuplexes = printerCapabilities.getSidesDuplexes();
			controller.hide();

			final boolean isCapable2Sides = sidesDuplexes.contains(DuplexMode.BOOK)
					|| sidesDuplexes.contains(DuplexMode.TABLET);

			final boolean isPdf = jobDetails.getPrintType().isPdf();

			final PaperType paperType = jobSetup.getPaperType();
			// A null paper type counts as a photo selection, so with no paper type chosen the
			// 2-sided option is hidden.
			final boolean isPhotoModeSelection = paperType == null
					|| paperType.matchesName("HPPhoto");

			final PaperSize paperSize = jobSetup.getPaperSize();
			final boolean isPhotoSizeSelection = paperSize == PaperSize.SIZE_3x5 || paperSize == PaperSize.SIZE_3_5x5
					|| paperSize == PaperSize.SIZE_4x6 || paperSize == PaperSize.SIZE_5x7;

			final DuplexMode duplexMode = jobSetup.getDuplexMode();
			final boolean is2Side = duplexMode == DuplexMode.BOOK || duplexMode == DuplexMode.TABLET;

			if (!isPhotoModeSelection && !isPhotoSizeSelection && sidesDuplexes.size() >= 2) {
				// Allow 2-Sided option
				final View secondSideMenu = activity.findViewById(R.id.preview_submenu_2sided);
				if (secondSideMenu != null) {
					secondSideMenu.setVisibility(View.VISIBLE);

					final View top = activity.findViewById(R.id.preview_btn_layout);
					if (top != null) {
						top.setVisibility(View.VISIBLE);
					}

					// Refreshes the 2-sided values from the printer each time the option is shown.
					submenuValues.put(secondSideMenu.getId(), printerCapabilities.getSidesDuplexes());
				}

			} else {
				// The size name wins when both checks hold. For example, a photo paper type with a
				// 4x6 size puts the paper size string into the message.
				String messageParam = isPhotoModeSelection ? activity.getString(R.string.cPaperType) : "";
				if (isPhotoSizeSelection) {
					messageParam = activity.getString(R.string.cPaperSize);
				}

				if (isCapable2Sides && !isPdf && is2Side) {
					final String message = String.format(activity.getString(R.string.cTwoSidedUnsupported),
							messageParam.toLowerCase(Locale.getDefault()));
					DialogUtils.showErrorDialog(activity, message, null);
				}

				// The layout top button is removed only when both of its children, 2-sided and
				// orientation, end up not visible.
				final View secondSideMenu = activity.findViewById(R.id.preview_submenu_2sided);
				if (secondSideMenu != null && secondSideMenu.getVisibility() == View.VISIBLE) {
					secondSideMenu.setVisibility(View.INVISIBLE);

					final View secondSideMenuLayout = activity.findViewById(R.id.preview_submenu_orientation);
					if (secondSideMenuLayout != null && secondSideMenuLayout.getVisibility() != View.VISIBLE) {
						activity.findViewById(R.id.preview_btn_layout).setVisibility(View.GONE);
					}

				}
			}
		}
	}

	/**
	 * Posts one refresh REFRESH_DELAY_MS (5000 ms) later. onCapabilitiesUpdated re-posts it when
	 * the host reports back, so timed refreshes keep coming while the size submenu is open.
	 */
	private void scheduleRefresh() {
		// Make sure we only have 1 schedule request
		if (!refreshScheduled) {
			refreshScheduled = true;
			handler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
		}
	}

	private void cancelRefresh() {
		refreshScheduled = false;
		handler.removeCallbacks(refreshRunnable);
	}

	private PrintJobSettings createJobSetup() {
		return new PrintJobSettings(jobDetails.getJobSetupData());
	}

	/**
	 * A group or offset at or below NONE means the button has no submenu: it is selected directly,
	 * and movement mode (group MIN_ID) first notifies the subclass. Otherwise the button is
	 * activated and the submenu flipper moves to child group + 1. For example, the paper menu
	 * (group 1) shows child 2. The copies controller is hidden in every case.
	 */
	private void showSubmenu(View pV, int pGroup, int pOffset) {

		// Show the submenu
		clearMenuStates(ClearScope.SELECTION);
		showSettingsPanel();

		// Hide the keyboard in case it's visible
		AndroidUtils.hideKeyboard(activity);

		if (pGroup <= NONE || pOffset <= NONE) {
			// If this is movement mode, we call onSubmenuShown
			if (pGroup == MIN_ID) {
				onSubmenuShown(pV);
			}
			selectMenuButton(pV);

		} else {
			activateMenuButton(pV);

			// Do menu transitions
			int index = pGroup + 1;

			// The flipper is looked up again on each call and kept in submenuFlipper, which
			// hideEmptySubmenu needs.
			submenuFlipper = (ViewFlipper) activity.findViewById(R.id.preview_document_submenu_flipper);

			// If we show a different child, do the transition
			if (index != submenuFlipper.getDisplayedChild()) {

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && DialogUtils.isHpTablet()) {
					// HP TABLET LAYOUT FLIPPER BUG FIX
					final View currentView = submenuFlipper.getChildAt(index);
					final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					currentView.measure(widthSpec, heightSpec);
					final int w = currentView.getMeasuredWidth();
					final int h = currentView.getMeasuredHeight();
					final int popLeft = (submenuFlipper.getWidth() - w) / 2;
					final int popTop = submenuFlipper.getHeight() - h;
					// LEFT, TOP, RIGHT, BOTTOM
					currentView.layout(popLeft, popTop, popLeft + w, popTop + h);
					// END HP TABLET LAYOUT BUG FIX
				}

				submenuFlipper.setDisplayedChild(index);
			}

		}

		// Always hide the controller
		controller.hide();
	}

	/**
	 * Shows the parent top button of a submenu node and, if needed, the node's own button. Nothing
	 * changes when the parent button is not in the root view.
	 */
	void showParentButton(CropOptionNode pMenuItem) {
		// Get the parent
		final CropOptionNode parent = pMenuItem.getParent();
		final Button btnParent = (Button) rootView.findViewById(parent.getResourceId());
		final View childOption = rootView.findViewById(pMenuItem.getResourceId());

		if (btnParent != null) {
			// Show the submenu and the value
			btnParent.setVisibility(View.VISIBLE);
			if (childOption != null && childOption.getVisibility() != View.VISIBLE) {
				childOption.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Registers a submenu's values and makes sure its buttons are shown, so any submenu filled
	 * this way becomes reachable.
	 */
	void setSubmenuValues(CropOptionNode pMenuItem, Set<? extends PrintJobInfo> items) {
		showParentButton(pMenuItem);
		submenuValues.put(pMenuItem.getResourceId(), items);
	}

	/**
	 * Only visible buttons change state, and disabling a button also clears its selection, so
	 * hidden buttons keep their old state.
	 */
	private void setButtonEnabled(View pButton, boolean pEnabled) {

		if (pButton != null && pButton.getVisibility() == View.VISIBLE) {
			// Enable/Disable the buttons
			pButton.setEnabled(pEnabled);
			if (!pEnabled) {
				pButton.setSelected(false);
			}
		}

	}

	/**
	 * Chooses the job setter by the item's runtime type, and items of any other type are ignored.
	 * With pApplyDefaults, a new paper size re-syncs media and category, and a new paper type
	 * applies the default media category for the printer.
	 */
	protected void applyJobSetting(final PrintJobInfo pItem, boolean pApplyDefaults, boolean pStrict) {

		if (pItem instanceof ColorMode) {
			jobSetup.setColorMode((ColorMode) pItem);
		} else if (pItem instanceof DuplexMode) {
			jobSetup.setDuplexMode((DuplexMode) pItem);
		} else if (pItem instanceof PaperSize) {
			jobSetup.setPaperSize((PaperSize) pItem);
			if (pApplyDefaults) {
				com.hp.android.print.preview.job.PrintJobSettings.syncMediaAndCategory(printerCapabilities, jobSetup);
			}
		} else if (pItem instanceof PaperType) {
			jobSetup.setPaperType((PaperType) pItem);
			if (pApplyDefaults) {
				com.hp.android.print.preview.job.PrintJobSettings.applyDefaultMediaCategory(printerCapabilities, jobSetup);
			}
		} else if (pItem instanceof PrintQuality) {
			jobSetup.setPrintQuality((PrintQuality) pItem);
		} else if (pItem instanceof Orientation) {
			jobSetup.setOrientation((Orientation) pItem);
		}
	}

	/**
	 * Forces duplex to NONE when a two-sided job has a paper type matching the photo name check or
	 * one of the four small photo sizes. Photo mode skips this rule.
	 */
	private void sanitizeJobSetup(PrintJobSettings pSetup) {
		if (!usesAlternateMode() && (pSetup.getDuplexMode() == DuplexMode.BOOK
				|| pSetup.getDuplexMode() == DuplexMode.TABLET)) {
			// Allow Option
			final PaperType paperType = pSetup.getPaperType();
			if (paperType != null && (paperType.matchesName("HPPhoto"))) {
				// Cannot use book mode. Switch back to None
				pSetup.setDuplexMode(DuplexMode.NONE);
			} else {
				final PaperSize paperSize = pSetup.getPaperSize();
				if (paperSize == PaperSize.SIZE_3x5 || paperSize == PaperSize.SIZE_3_5x5 ||
						paperSize == PaperSize.SIZE_4x6 || paperSize == PaperSize.SIZE_5x7) {
					// Not allowed to use 2 side option
					pSetup.setDuplexMode(DuplexMode.NONE);
				}
			}
		}
	}

	/**
	 * SELECTION deselects the top buttons and the copies label. VISIBILITY hides the top buttons.
	 * ALL does both.
	 */
	private void clearMenuStates(ClearScope pScope) {
		for (final CropOptionNode item : menuItems.values()) {
			final Button button = item.findButton(rootView);

			if (pScope == ClearScope.ALL || pScope == ClearScope.SELECTION) {
				button.setSelected(false);
			}

			if (pScope == ClearScope.ALL || pScope == ClearScope.VISIBILITY) {
				button.setVisibility(View.GONE);
			}
		}

		if (pScope == ClearScope.ALL || pScope == ClearScope.SELECTION) {
			copiesLabel.setSelected(false);
		}

	}

	/**
	 * Stops the spinner on the layout being replaced, then binds the refresh view of the newly
	 * inflated options layout. A menu that supports pull refresh gets a listener for user pulls
	 * and starts the timed refresh. Any other menu cancels a pending one.
	 */
	private void setupRefreshLayout(int pMenuId) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		refreshLayout = (CustomSwipeRefreshLayout) optionsLayout.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setSwipeTouchListener(new RefreshTouchGuard(pMenuId, host));

		if (supportsPullRefresh(pMenuId)) {
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					requestHostRefresh(false);
				}
			});
			scheduleRefresh();
		} else {
			cancelRefresh();
		}
	}

	/**
	 * The same scopes as clearMenuStates, applied to every submenu button.
	 */
	private void clearButtonStates(ClearScope pScope) {
		for (final CropOptionNode item : submenuItems.values()) {
			final Button button = (Button) rootView.findViewById(item.getResourceId());

			if (pScope == ClearScope.ALL || pScope == ClearScope.SELECTION) {
				button.setSelected(false);
			}

			if (pScope == ClearScope.ALL || pScope == ClearScope.VISIBILITY) {
				button.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * A printer without COLOR in its modes leaves the color submenu unfilled, so its button is
	 * never shown by this path.
	 */
	private void showIfColorSupported(CropOptionNode pViewId, Set<ColorMode> pColorModes) {
		if (pColorModes.contains(ColorMode.COLOR)) {
			setSubmenuValues(pViewId, pColorModes);
		}
	}

	/**
	 * Replaces the capabilities and refills only the media type and size submenus. Color and
	 * quality keep their earlier values.
	 */
	private void applyCapabilities(PrinterCapabilities pPrinterTraits) {
		// Media options: update now that we have the capabilities
		printerCapabilities = pPrinterTraits;
		// Media type
		final Set mediaTypes = com.hp.android.print.preview.job.PrintJobSettings.getMediaTypes(printerCapabilities);
		setSubmenuValues(submenuItems.get(R.id.preview_submenu_type), mediaTypes);
		// Media size
		final Set mediaSizes = com.hp.android.print.preview.job.PrintJobSettings.getPaperSizeItems(printerCapabilities);
		setSubmenuValues(submenuItems.get(R.id.preview_submenu_size), mediaSizes);
	}

	/**
	 * A user pull passes false and always refreshes. The timer passes true, so it is skipped while
	 * the fragment is below RESUMED.
	 */
	private void requestHostRefresh(final boolean pCheckResume) {
		// Request the printer capabilities only while the preview is resumed
		if (!pCheckResume || host.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			host.refreshPrinterStatus();
		}
	}

	/**
	 * Only the paper size submenu on a printer with the LOCAL print path qualifies. Every other
	 * id, top buttons and NONE included, returns false.
	 */
	private static boolean supportsPullRefresh(int pMenuId) {

		if (pMenuId == R.id.preview_submenu_size) {
			final CombinedPrinter printer = PrintersManager.getInstance().getCurrentPrinter();
			return printer != null && printer.getPrintPath() == PrintCategory.LOCAL;
		}

		return false;
	}

	/**
	 * Color and quality share one listener factory and media type has its own. Every other submenu
	 * gets the default. Subclasses can override any of the three hooks.
	 */
	private PrintSettingsAdapter createSubmenuAdapter(int pMenuId) {
		final Set items = submenuValues.get(pMenuId);
		final PrintJobInfo item = jobValueFor(pMenuId);

		PrintSettingsAdapter.EditionSelectionListener listener = null;

		switch (pMenuId) {
			case R.id.preview_submenu_color:
			case R.id.preview_submenu_quality:
				listener = createColorListener();
				break;
			case R.id.preview_submenu_type:
				listener = createTypeListener();
				break;
		}

		if (listener == null) {
			listener = createDefaultListener();
		}

		final String title = submenuTitle(pMenuId);
		return new PrintSettingsAdapter(activity, pMenuId, items, item, title, listener);
	}

	private String submenuTitle(int pMenuId) {
		return pMenuId == R.id.preview_submenu_size ? activity.getString(R.string.cMediaSizeHeaderTitle) : null;
	}

	/**
	 * Returns the current job value for a submenu so the grid can mark it. Paper size is wrapped
	 * with SelectableItem, and ids not listed give null.
	 */
	private PrintJobInfo jobValueFor(int pMenuId) {
		PrintJobInfo item = null;

		switch (pMenuId) {
			case R.id.preview_submenu_type:
				item = jobSetup.getPaperType();
				break;
			case R.id.preview_submenu_orientation:
				item = jobSetup.getOrientation();
				break;
			case R.id.preview_submenu_quality:
				item = jobSetup.getPrintQuality();
				break;
			case R.id.preview_submenu_size:
				final PaperSize size = jobSetup.getPaperSize();
				item = SelectableItem.wrap(size);
				break;
			case R.id.preview_submenu_color:
				item = jobSetup.getColorMode();
				break;
			case R.id.preview_submenu_2sided:
				item = jobSetup.getDuplexMode();
				break;
		}
		return item;
	}

	/**
	 * Does nothing for a null or already selected button. Otherwise it clears other submenu
	 * selections, selects this one, notifies the subclass and sends the analytics page event.
	 */
	private void selectMenuButton(final View pButton) {
		// Select and active the button
		if (pButton != null && !pButton.isSelected()) {
			clearButtonStates(ClearScope.SELECTION);
			pButton.setSelected(true);

			onMenuItemSelected(pButton);
			trackMenuSelection(pButton.getId());
		}
	}

	/**
	 * Ids without a case, such as the paper and layout top buttons, send no event. Each event goes
	 * out as an Intent through startService.
	 */
	private void trackMenuSelection(int pMenuId) {
		Intent intent = null;

		switch (pMenuId) {
			case R.id.preview_btn_crop:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_CROP);
				break;
			case R.id.preview_btn_move:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_MOVE);
				break;
			case R.id.preview_btn_page_range:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_PAGE_RANGE);
				break;
			case R.id.preview_btn_rotate:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_ROTATE);
				break;
			case R.id.preview_btn_scale:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_SCALE);
				break;
			case R.id.preview_submenu_2sided:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_TWO_SIDED);
				break;
			case R.id.preview_submenu_35x5:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_CROP_35x5);
				break;
			case R.id.preview_submenu_4x6:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_CROP_4x6);
				break;
			case R.id.preview_submenu_5x7:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_CROP_5x7);
				break;
			case R.id.preview_submenu_color:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_COLOR_MODE);
				break;
			case R.id.preview_submenu_fillpage:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_SCALE_FILL);
				break;
			case R.id.preview_submenu_fittopage:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_SCALE_FIT);
				break;
			case R.id.preview_submenu_flipH:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_ROTATE_FLIPH);
				break;
			case R.id.preview_submenu_flipV:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_ROTATE_FLIPV);
				break;
			case R.id.preview_submenu_freeform:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_CROP_FREEFORM);
				break;
			case R.id.preview_submenu_left:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_ROTATE_LEFT);
				break;
			case R.id.preview_submenu_multiple:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_PAGE_RANGE_MULTIPLE);
				break;
			case R.id.preview_submenu_originalsize:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_SCALE_ORIGINAL);
				break;
			case R.id.preview_submenu_quality:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_QUALITY);
				break;
			case R.id.preview_submenu_right:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_EDIT_ROTATE_RIGHT);
				break;
			case R.id.preview_submenu_single:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_PAGE_RANGE_SINGLE);
				break;
			case R.id.preview_submenu_size:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_PAPER_SIZE);
				break;
			case R.id.preview_submenu_type:
				intent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINT_SETTINGS_PAPER_TYPE);
				break;
		}

		if (intent != null) {
			activity.startService(intent);
		}
	}

	/**
	 * Photo mode is the PhotoPreviewMenu subclass. It skips both duplex rules.
	 */
	private boolean usesAlternateMode() {
		return this instanceof PhotoPreviewMenu;
	}

	/**
	 * The interpolator |v - 1| returns 1 at the start and 0 at the end, so the slide animator
	 * built for opening plays backwards. The container is set GONE at once while the animation
	 * runs.
	 */
	private void hideSettingsPanel() {
		if (settingsContainer.getVisibility() == View.VISIBLE) {

			final AnimatorSet animator = createSlideAnimator();

			animator.setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float pV) {
					return Math.abs(pV - 1f);
				}
			});

			// An INVISIBLE summary, as left by showSettingsPanel, is shown again. A GONE one stays
			// gone.
			if (summaryView != null && summaryView.getVisibility() != View.GONE) {
				summaryView.setVisibility(View.VISIBLE);
			}

			animator.start();
			settingsContainer.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("NewApi")
	@NonNull
	private AnimatorSet createSlideAnimator() {
		final float slideDistance = activity.getResources().getDimension(R.dimen.hide_animation_distance);
		final float moveAnimationShift = activity
				.getResources()
				.getDimension(summaryView != null ? R.dimen.move_animation_distance_without_summary :
						R.dimen.move_animation_distance);

		ObjectAnimator processAnimator;
		final AnimatorSet animator = new AnimatorSet();

		// If we have a process view use that, or try to find it in the activity
		if (processView != null) {
			processAnimator = ObjectAnimator.ofFloat(processView, TRANSLATION_Y, 0, moveAnimationShift);
		} else {
			processAnimator = ObjectAnimator
					.ofFloat(activity.findViewById(R.id.preview_ctn_pre_process), TRANSLATION_Y, 0, moveAnimationShift);
		}

		if (summaryView != null && summaryView.getVisibility() != View.GONE) {
			final ObjectAnimator summaryAnimator = ObjectAnimator.ofFloat(summaryView, TRANSLATION_Y, 0,
					-moveAnimationShift);
			animator.playTogether(
					ObjectAnimator.ofFloat(controlsContainer, TRANSLATION_Y, 0f, slideDistance),
					processAnimator,
					summaryAnimator
			);
		} else {
			animator.playTogether(
					ObjectAnimator.ofFloat(controlsContainer, TRANSLATION_Y, 0f, slideDistance),
					processAnimator);
		}

		animator.setDuration(activity.getResources().getInteger(R.integer.hide_animation_duration));
		return animator;
	}

	/**
	 * Any scroll of the menu bar hides the copies controller unless it is in the middle of an
	 * animation.
	 */
	private void setupScrollListener() {
		if (DialogUtils.isTablet()) {
			horizontalScroll.setHorizontalScroll(host.getActivity());
		}

		horizontalScroll.setOnScrollChangedListener(new MenuHorizontalScrollView.OnScrollChangedListener() {
			@Override
			public void onScrolled() {
				if (!controller.isAnimating()) {
					controller.hide();
				}
			}
		});
	}

	private void bindViews() {
		menuToolbar = rootView.findViewById(R.id.preview_ctn_menu_toolbar);
		copiesLabel = (TextView) rootView.findViewById(R.id.preview_btn_copies);

		settingsContainer = (FrameLayout) rootView.findViewById(R.id.preview_print_settings_container_done);
		doneButton = (Button) rootView.findViewById(R.id.preview_print_settings_done);

		controlsContainer = (ViewGroup) rootView.findViewById(R.id.preview_ctn_controls);
		optionsLayout = (LinearLayout) rootView.findViewById(R.id.preview_printsettings_options);
		optionsGrid = (PrintSettingsGridView) rootView.findViewById(R.id.preview_printsettings_options_grid);

		horizontalScroll = (MenuHorizontalScrollView) rootView.findViewById(R.id.menu_scroll);
		refreshLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		// Pull-to-refresh starts disabled. inflateSettingsOptions binds it to each new options
		// layout.
		refreshLayout.setEnabled(false);

	}

	private void bindClickListeners() {
		copiesLabel.setOnClickListener(copiesClickListener);
		doneButton.setOnClickListener(doneClickListener);

		bindMenuClicks();
		bindSubmenuClicks();
	}

	private void bindMenuClicks() {
		for (final CropOptionNode item : menuItems.values()) {
			item.findButton(rootView).setOnClickListener(menuClickListener);
		}
	}

	/**
	 * Every submenu button of every top node selects itself on click through selectMenuButton.
	 */
	private void bindSubmenuClicks() {
		for (CropOptionNode item : menuItems.values()) {
			// If the button has children bind the click event
			if (item.getChildren() != null) {
				for (CropOptionNode option : item.getChildren()) {
					Button button = option.findButton(rootView);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View pV) {
							selectMenuButton(pV);
						}
					});
				}
			}
		}
	}

	/**
	 * Makes a new CopiesMenu on each call, seeded with the working setup's copies. It must run
	 * after resetJobSetup.
	 */
	private void initMenuController() {
		controller = new CopiesMenu(activity, rootView);
		controller.setOnCopiesChangedListener(createSelectionListener());
		controller.setCopies(jobSetup.getCopies());
	}

	@NonNull
	protected JobDetails copyJobDetails(JobDetails pJobDetails) {
		return new JobDetails(pJobDetails);
	}

	public void onPause() {
		cancelRefresh();
	}

	public void setSummaryView(View pView) {
		this.summaryView = pView;
	}

	/**
	 * Called with the host's refresh result. It clears the scheduled flag and stops the spinner,
	 * and applies the capabilities only when they contain at least one media size, so an empty
	 * result keeps the old lists. The timer is then re-armed while the open submenu still supports
	 * refresh.
	 */
	public void onCapabilitiesUpdated(@Nullable final PrinterCapabilities pPrinterTraits) {
		refreshScheduled = false;

		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		if (pPrinterTraits != null && CollectionUtils.isNotEmpty(pPrinterTraits.getMediaSizes())) {
			applyCapabilities(pPrinterTraits);
			if (optionsGrid != null) {
				refreshSubmenuAdapter();
			}
		}

		// re-schedule if needed
		if (supportsPullRefresh(selectedSubmenuId)) {
			scheduleRefresh();
		}
	}

	/**
	 * Refills the media submenus and rebuilds the grid only when it is showing paper sizes, then
	 * scrolls to the selected size.
	 */
	public void onPrinterChanged(CombinedPrinter pPrinter) {

		applyCapabilities(pPrinter.getCapabilities());

		final ListAdapter unwrapped = PrintSettingsGridView.getUnwrappedAdapter(optionsGrid);
		if (unwrapped instanceof PrintSettingsAdapter) {
			final PrintSettingsAdapter adapter = (PrintSettingsAdapter) unwrapped;
			if (adapter.index == R.id.preview_submenu_size) {
				final PrintSettingsAdapter pLhs = createSubmenuAdapter(R.id.preview_submenu_size);
				optionsGrid.setAdapter(pLhs);
				optionsGrid.selectPosition(pLhs.getSelectedIndex());
			}
		}
	}

	/**
	 * hideEmptySubmenu runs first, so the option row behind the menu is replaced by the
	 * placeholder whether the menu is being enabled or disabled.
	 */
	public void setMenuEnabled(boolean pEnabled) {

		hideEmptySubmenu();

		for (final CropOptionNode item : menuItems.values()) {
			final View button = menuToolbar.findViewById(item.getResourceId());
			setButtonEnabled(button, pEnabled);
		}

		setButtonEnabled(copiesLabel, pEnabled);
		setButtonEnabled(doneButton, pEnabled);

		if (summaryView != null) {
			summaryView.setEnabled(pEnabled);
		}

	}

	/**
	 * Pairs with onPause: the timer is canceled on pause and re-armed here only for a submenu that
	 * supports refresh.
	 */
	public void onResume() {

		if(supportsPullRefresh(selectedSubmenuId)) {
			scheduleRefresh();
		}
	}

	protected void onSubmenuShown(View pV) {
		// Let the subclass override the behavior
	}

	/**
	 * Discards pending edits: the job is copied again, the setup rebuilt, all buttons deselected
	 * and hidden, then the printer re-applied, the copies controller rebuilt and the 2-sided rules
	 * run again.
	 */
	public void updateJobDetails(JobDetails pJob) {

		// Recreate the job details
		jobDetails = copyJobDetails(pJob);
		resetJobSetup();

		// Close and clear menu options
		controller.hide();
		clearButtonStates(ClearScope.ALL);
		clearMenuStates(ClearScope.ALL);

		// Initialize group
		applyPrinter();
		initMenuController();

		refreshMenuState();
	}

	/**
	 * Switches the submenu flipper to its placeholder child. Until showSubmenu has run once,
	 * submenuFlipper is null and nothing happens.
	 */
	void hideEmptySubmenu() {
		if (submenuFlipper != null) {
			submenuFlipper.setDisplayedChild(submenuFlipper.indexOfChild(activity.findViewById(R.id.preview_empty_submenu)));
		}
	}

	/**
	 * Selecting a top button clears submenu selections, asks the host to show the preview, logs
	 * the page event and opens the settings panel.
	 */
	protected void activateMenuButton(View pAnchor) {
		if (pAnchor != null) {
			pAnchor.setSelected(true);

			// Clear the submenu selection and show the preview
			clearButtonStates(ClearScope.SELECTION);
			host.showPreview();

			trackMenuSelection(pAnchor.getId());

			// Bring up Settings Panel
			showSettingsPanel();

		}
	}

	/**
	 * Cancels the timer, lets the subclass close, then sanitizes and saves the setup.
	 */
	public void applyAndClose() {
		cancelRefresh();

		onMenuClosed();

		saveJobSetup();
	}

	protected abstract void onMenuItemSelected(View pV);

	protected abstract void onMenuClosed();

	/**
	 * The new options layout is added and displayed before the old one is removed, and newIndex is
	 * the child count before the add, which is the index the new view receives. The refresh view
	 * and grid adapter are then bound to the new layout, and a paper size list scrolls to the
	 * current size.
	 */
	void inflateSettingsOptions(View pV) {
		final LayoutInflater inflater = activity.getLayoutInflater();

		final int newIndex = settingsFlipper.getChildCount();

		final LinearLayout oldLayout = optionsLayout;

		optionsLayout = (LinearLayout) inflater.inflate(R.layout.preview_settings_options, null);

		settingsFlipper.addView(optionsLayout);
		optionsGrid = (PrintSettingsGridView) optionsLayout.findViewById(R.id.preview_printsettings_options_grid);
		setupRefreshLayout(pV.getId());

		settingsFlipper.setDisplayedChild(newIndex);
		settingsFlipper.removeView(oldLayout);

		final PrintSettingsAdapter pLhs = createSubmenuAdapter(pV.getId());
		optionsGrid.setAdapter(pLhs);

		if (pV.getId() == R.id.preview_submenu_size) {
			optionsGrid.selectPosition(pLhs.getSelectedIndex());
		}
	}

	/**
	 * Sanitizing first keeps disallowed duplex values out of what the host receives.
	 */
	protected void saveJobSetup() {

		// Validate and store the job setup
		sanitizeJobSetup(jobSetup);
		jobDetails.setJobSetupData(jobSetup);
		host.changeJobDetails(jobDetails);
	}

	/**
	 * Closes the menu without saving, so the edits remain in jobSetup until resetJobSetup or
	 * updateJobDetails runs.
	 */
	public void dismissMenu() {
		// Cancel any pending refresh requests
		cancelRefresh();
		hideEmptySubmenu();
		controller.hide();
		clearMenuStates(ClearScope.SELECTION);
		clearButtonStates(ClearScope.SELECTION);
		hideSettingsPanel();
	}

	public boolean isToolbarVisible() {
		return (menuToolbar != null) && menuToolbar.getVisibility() == View.VISIBLE;
	}

	public void resetJobSetup() {
		jobSetup = createJobSetup();
	}

	/**
	 * The opening slide plays forward, and the container becomes VISIBLE at once. A shown summary
	 * turns INVISIBLE (not GONE) when the slide ends, which lets hideSettingsPanel show it again.
	 */
	void showSettingsPanel() {
		if (!(settingsContainer.getVisibility() == View.VISIBLE)) {

			final AnimatorSet animator = createSlideAnimator();

			if (summaryView != null && summaryView.getVisibility() != View.GONE) {
				final View summary = summaryView;
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator pAnimation) {
						summary.setVisibility(View.INVISIBLE);
					}
				});
			}

			animator.setInterpolator(new LinearInterpolator());
			animator.start();
			settingsContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the paper menu if it is not active, then selects the size submenu. The last call
	 * repeats that selection, and selectMenuButton ignores an already selected button, so it acts
	 * only when the paper views were not found.
	 */
	public void openPaperSubmenu() {

		final View papers = host.getActivity().findViewById(R.id.preview_btn_paper);
		final CropOptionNode menu = menuItems.get(R.id.preview_btn_paper);

		if (papers != null && menu != null) {
			// If we are not selected we do the default behavior
			if (!papers.isSelected()) {
				// Show the submenu
				showSubmenu(papers, menu.getOffsetY(), menu.getOffsetX());
			} else {
				// We are on the same menu we need to refresh
				if (supportsPullRefresh(R.id.preview_btn_paper)) {
					scheduleRefresh();
				}
			}

			// Show the submenu for the media size
			final View mediaMenuButton = host.getActivity().findViewById(R.id.preview_submenu_size);
			if (mediaMenuButton != null) {
				selectMenuButton(mediaMenuButton);
			}
		}

		selectMenuButton(host.getActivity().findViewById(R.id.preview_submenu_size));
	}

	protected abstract void updateOptions();

	protected PrintSettingsAdapter.EditionSelectionListener createDefaultListener() {
		return new JobSettingListener();
	}

	protected PrintSettingsAdapter.EditionSelectionListener createTypeListener() {
		return new JobSettingListener();
	}

	protected PrintSettingsAdapter.EditionSelectionListener createColorListener() {
		return new JobSettingListener();
	}

	public void refreshMenuState() {
		updateSettingsVisibility();
	}

	/**
	 * Builds a fresh setup from jobDetails and compares it with the working one through equals.
	 */
	public boolean hasJobChanges() {
		return !createJobSetup().equals(jobSetup);
	}

	private enum ClearScope {
		ALL,
		SELECTION,
		VISIBILITY
	}

	/**
	 * Unwraps grid items (paper sizes arrive wrapped), applies them to the job, then re-runs the
	 * 2-sided visibility rules. canSelect answers false for every item.
	 */
	protected class JobSettingListener implements PrintSettingsAdapter.EditionSelectionListener {
		@Override
		public void onSelectionChanged(PrintJobInfo pJobInfo, boolean pFixRelated, boolean pStrict) {
			applyJobSetting(SelectableItem.unwrap(pJobInfo), pFixRelated, pStrict);
			refreshMenuState();
		}

		@Override
		public boolean canSelect(PrintJobInfo pJobInfo) {
			return false;
		}
	}
}
