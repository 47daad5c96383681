/*
 * Lets the user add an ePrint printer by typing its address. The add button starts disabled, and
 * each click starts an AddManuallyTask with this activity. lookupPrinter asks PrinterService about
 * the hostname and fills in details for the first printer returned. It saves that printer to the
 * printer store unless one with the same serial number is already there, and reports the outcome
 * as a numeric LookupResult code. Dialog id 0 is the not-found error.
 */
package com.hp.eprint.device;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hp.android.eprint.net.HttpResult;
import com.hp.android.print.DebugLog;
import com.hp.android.print.GeneralActivity;
import com.hp.android.print.R;
import com.hp.android.print.ui.ButtonEnabler;
import com.hp.android.print.ui.DialogFactory;

import java.io.IOException;
import java.util.List;

public class AddEprinterManuallyActivity extends GeneralActivity implements
		View.OnClickListener {
	static final String logTag = AddEprinterManuallyActivity.class
			.getSimpleName();
	static final boolean loggable = DebugLog.isLoggable(logTag, Log.DEBUG);

	private EditText addressEdit;
	private Button addButton;

	/**
	 * Shows a titled, indeterminate wait dialog over the given activity and returns it so the
	 * caller can dismiss it later.
	 */
	static ProgressDialog showProgressDialog(
			AddEprinterManuallyActivity activity) {
		return ProgressDialog.show(activity,
				activity.getString(R.string.ePCTitle),
				activity.getString(R.string.ePCLoadingWaitPlease), true);
	}

	// Result codes: 0 saved, 1 already stored, 2 unknown printer,
	// 3 service error, 4 storage error.
	final LookupResult lookupPrinter(String hostname) {
		LookupResult lookupResult = new LookupResult(3, null);
		try {
			PrinterService service = new PrinterService(this);
			HttpResult result = service.fetchPrinterInfo(hostname);
			// Both 403 and 404 count as an unknown printer (code 2), and they are tested before
			// isError, so neither surfaces as a service error.
			if ((result.getStatusCode() == 403)
					|| (result.getStatusCode() == 404)) {
				lookupResult = new LookupResult(2, null);
			} else if (result.isError()) {
				lookupResult = new LookupResult(3, null);
			} else {
				List printers = PrinterService.parsePrinters(result.getBody());
				if ((printers != null) && (!(printers.isEmpty()))) {
					// Only the first parsed printer is used; any others in the reply are ignored.
					Printer printer = (Printer) printers.get(0);
					service.fillDetails(printer);
					// A printer that still has no email after fillDetails yields code 3 and is not
					// stored.
					if (printer.email == null) {
						lookupResult = new LookupResult(3, null);
					} else {
						PrinterStore printerStore = Printer
								.getPrinterStore(this);
						if (printerStore.open())
							try {
								// Duplicates are found by serial number: an existing entry gives
								// code 1 and leaves the store as it is.
								if (printerStore
										.findBySerialNumber(printer.serialNumber) == null) {
									// A positive result from save counts as success; zero or less
									// gives code 4.
									if (printerStore.save(printer) > 0L) {
										lookupResult = new LookupResult(0,
												printer);
									} else {
										lookupResult = new LookupResult(4,
												printer);
									}
								} else {
									lookupResult = new LookupResult(1,
											printer);
								}
							} finally {
								// Closing in finally releases the store even if a lookup or save
								// throws.
								printerStore.close();
							}
						else
							lookupResult = new LookupResult(4, printer);
					}
					Log.e(logTag,
							"Failed to retrieve additional printer info.");
				} else {
					lookupResult = new LookupResult(2, null);
				}
			}
		} catch (IOException e) {
			lookupResult = new LookupResult(3, null);
			Log.e(logTag, "Error contacting service.", e);
		}
		return lookupResult;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.addManuallyAddButton:
			new AddManuallyTask(this).execute(new Void[0]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_eprinter_manually);
		this.addressEdit = ((EditText) findViewById(R.id.addManuallyEdit));
		this.addButton = ((Button) findViewById(R.id.addManuallyAddButton));
		this.addButton.setOnClickListener(this);
		// Starts disabled; the text watcher added to the address field is given this button.
		this.addButton.setEnabled(false);
		this.addressEdit.addTextChangedListener(new ButtonEnabler(
				this.addButton));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this, id,
					R.string.errorDialogTitle,
					getString(R.string.addManuallyNotFound));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
