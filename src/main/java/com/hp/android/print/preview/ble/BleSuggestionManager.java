/*
 * Decides whether to offer a nearby Bluetooth LE printer to the user, and shows the suggestion
 * dialog. The static checks combine the BLE system feature, API level KitKat or higher and an
 * enabled adapter with the "extra.SHOW_PRINTERS_NEARBY" preference. An instance keeps per-activity
 * state: the dialogs it has shown, the MAC addresses already suggested, and whether a suggestion
 * was accepted. showPrintersNearbyDialog records into that state and canShowBleSuggestionDialog
 * filters on it. Once a suggestion is confirmed, the printer is applied and every open suggestion
 * is dismissed.
 */
package com.hp.android.print.preview.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.discovery.p2p.WifiDirectDialog;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.ble.data.BleInformation;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BleSuggestionManager {
	/**
	 * Number of characters that getPrinterModel drops from the front of a Wi-Fi Direct printer's
	 * model.
	 */
	public static final int WIFI_DIRECT_PREFIX_LENGTH = 10;
	/**
	 * Every suggestion dialog uses this one tag, so the dialogs are tracked in the dialogs list
	 * rather than looked up by tag.
	 */
	private static final String DIALOG_TAG = "BLE_DIALOG";
	private static final String LOG_TAG = BleSuggestionManager.class.getName();
	private final Activity activity;
	/**
	 * Set on confirm and never cleared here, so after one accepted suggestion
	 * canShowBleSuggestionDialog rejects every printer for the life of this manager.
	 */
	private boolean blePrinterSelected = false;
	/**
	 * Each shown dialog is added here, and answering No removes it while confirmed ones stay. The
	 * list is used to dismiss every dialog on confirm and by isAnyDialogShowing.
	 */
	private ArrayList<BleSuggestionDialog> dialogs = new ArrayList<BleSuggestionDialog>();
	// MAC addresses of printers already suggested in a dialog
	private Set<String> shownMacAddresses = new HashSet<String>();

	public BleSuggestionManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Checks whether it's BLE available
	 * 
	 * @param context
	 * @return true if it's available, false otherwise
	 */
	public final static Boolean isBleAvailable(Context context) {
		return hasBleFeature(context) && isSdkSupported();
	}

	/**
	 * Checks if the current API level is at least 19 (4.4)
	 * 
	 * @return true it is, false otherwise
	 */
	public static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Checks it Bluetooth is enabled in this device
	 * 
	 * @return true it is, false otherwise
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth, and that case counts as not
		// enabled.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Checks it BLE is supported on this device
	 * 
	 * @return true it is, false otherwise
	 */
	public static boolean hasBleFeature(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Checks if it's set in EprintApplication Preferences, that nearby printers are enabled
	 * 
	 * @return true it is, false otherwise
	 */
	public static boolean isNearbyEnabled() {
		// A missing preference reads as true, so suggestions stay on until the user turns them
		// off.
		return EprintApplication.getPreferences().getBoolean("extra.SHOW_PRINTERS_NEARBY", true);
	}

	/**
	 * Checks if it can show nearby dialog
	 * 
	 * @param context
	 * @return true it is, false otherwise
	 */
	public static boolean canShowNearbyDialog(Context context) {
		return isBleAvailable(context) && isBluetoothEnabled() && isNearbyEnabled();
	}

	// the same checks under the names the analytics report uses

	public static boolean isBleSoftwareSupported() {
		return isSdkSupported();
	}

	public static boolean hasBleHardware(Context context) {
		return hasBleFeature(context);
	}

	public static boolean isBleCapable(Context context) {
		return isBleAvailable(context);
	}

	public static boolean isBleSettingEnabled() {
		return isNearbyEnabled();
	}

	public static boolean isBleReady(Context context) {
		return canShowNearbyDialog(context);
	}
	
	/**
	 * Displays Dialog with suggested BLE printer
	 * 
	 * @param printer
	 *            to show in dialog
	 */
	public void showPrintersNearbyDialog(final CombinedPrinter printer, BleInformation bleInformation) {
		Logger.info(LOG_TAG, "::showPrintersNearbyDialog");
		// With a null or non-running activity, nothing is shown and no MAC address is recorded.
		if (activity != null && ActivityTracker.isRunning(activity)) {
			final Bundle bundle = new Bundle();
			bundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", getPrinterModel(printer));
			final BleSuggestionDialog bleDialog = new BleSuggestionDialog();
			// Added before showing, so a later confirm in any dialog can dismiss this one as well.
			dialogs.add(bleDialog);
			bleDialog.setArguments(bundle);
			bleDialog.show(activity.getFragmentManager(), DIALOG_TAG);
			// Recorded as soon as the dialog is shown, whatever the answer, so the same printer is
			// not suggested again even after No. bleInformation must not be null here.
			shownMacAddresses.addAll(bleInformation.getMacAddress());
			bleDialog.setListener(new BleSuggestionDialog.BleDialogListener() {
				@Override
				public void onConfirm() {
					BleSuggestionManager.this.blePrinterSelected = true;
					if (printer.getPrintPath() == PrintCategory.WIFIP2P) {
						// Wi-Fi Direct printers go to WifiDirectDialog with their first MAC
						// address, so that list must not be empty. Other printers become the
						// current printer directly.
						String udn = printer.getMacAddress().get(0);
						WifiDirectDialog.show(activity, udn, null, null);
					} else {
						PrintersManager.getInstance().setCurrentPrinter(printer);
					}
					// Closes every tracked suggestion that is still attached and showing, not only
					// the one confirmed.
					for (BleSuggestionDialog dialog : dialogs) {
						if (dialog != null && dialog.getDialog() != null && dialog.isAdded()
								&& dialog.getDialog().isShowing()) {
							dialog.dismiss();
						}
					}
				}

				@Override
				public void onCancel() {
					// No only drops this dialog from the list; its MAC addresses stay recorded and
					// blePrinterSelected is not changed.
					dialogs.remove(bleDialog);
				}
			});
		} else {
			Logger.info(LOG_TAG, "::showPrintersNearbyDialog::Activity not running");
		}
	}

	/**
	 * Tests run in order and only the first failure is logged. They cover: a non-null printer, no
	 * NFC preferences dialog added, a valid printer, no Wi-Fi Direct connection busy, BLE info
	 * present and near, and nothing already suggested. The printer must also not share the current
	 * printer's BLE device address, no BLE printer may have been confirmed yet, and the preference
	 * must be on.
	 */
	public boolean canShowBleSuggestionDialog(CombinedPrinter newPrinter) {
		Logger.info(LOG_TAG, "::canShowBleSuggestionDialog: " + newPrinter);
		boolean accepted = false;
		CombinedPrinter currentPrinter = PrintersManager.getInstance().getCurrentPrinter();
		if (newPrinter == null) {
			Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Not combined");
		} else if (NfcHelper.preferencesDialog != null && NfcHelper.preferencesDialog.isAdded()) {
			Logger.info(LOG_TAG, "::canShowBleSuggestionDialog::NFC dialog being shown");
		} else if (!PrinterUtils.isValidPrinter(newPrinter) && newPrinter.getModel() != null) {
			Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Invalid printer");
		} else if (EprintApplication.getWifiDirectManager().isBusy()) {
			Logger.info(LOG_TAG, "::canShowBleSuggestionDialog::Wi-Fi Direct connection taking place");
		} else {
			BleInformation bleInformation = newPrinter.getBleInformation();
			if (bleInformation == null) {
				Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:No BLE information");
			} else if (!bleInformation.isNear()) {
				Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Not near");
			} else if (AndroidUtils.containsAny(bleInformation.getMacAddress(), shownMacAddresses)) {
				Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Already shown");
			} else {
				if (currentPrinter != null) {
					BleInformation currentBleInformation = currentPrinter.getBleInformation();
					// A printer whose BLE device address equals the current printer's is not
					// suggested, because it is already the selected one.
					if (currentBleInformation != null && currentBleInformation.getDeviceAddress() != null
							&& currentBleInformation.getDeviceAddress().equals(bleInformation.getDeviceAddress())) {
						Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Already selected");
						return accepted;
					}
				}
				if (AndroidUtils.containsAny(shownMacAddresses, newPrinter.getMacAddress())) {
					Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Already shown");
				} else if (blePrinterSelected) {
					Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Already selected another BLE printer");
				} else if (!EprintApplication.getPreferences().getBoolean("extra.SHOW_PRINTERS_NEARBY", true)) {
					Logger.info(LOG_TAG, "::canShowBleSuggestionDialog::BLE suggestion is disabled");
				} else {
					Logger.info(LOG_TAG, "::canShowBleSuggestionDialog:Printer accepted");
					accepted = true;
				}
			}
		}
		return accepted;
	}

	public String getPrinterModel(CombinedPrinter printer) {
		String printerModel = printer.getModel();
		if (printer.getPrintPath() == PrintCategory.WIFIP2P) {
			// The model must be non-null and at least WIFI_DIRECT_PREFIX_LENGTH characters long,
			// or substring throws. For example, a 14-character model keeps its last 4 characters.
			printerModel = printerModel.substring(WIFI_DIRECT_PREFIX_LENGTH, printerModel.length());
		}
		return printerModel;
	}

	public boolean isAnyDialogShowing() {
		boolean showing = false;
		for (BleSuggestionDialog dialog : dialogs) {
			// getDialog is null until the fragment has built its dialog, so entries not yet
			// created count as not showing.
			if (dialog != null && dialog.getDialog() != null && dialog.isAdded() && dialog.getDialog().isShowing()) {
				showing = true;
				break;
			}
		}
		return showing;
	}
}
