/*
 * Finds ePrint printers on the local network and lets the user pick one. A PrinterSearchThread
 * reports each discovered printer to onPrinterFound, which probes the printer's
 * ePrintConfigDyn.xml for a PrinterID. Printers that return an ID are posted to the list, while
 * printers that answer without one are queued in pendingPrinters. runBeaconingRounds polls that
 * queue until it empties, time runs out, or the shared checking flag is cleared by pause, back,
 * cancel or an item click; both callbacks post UI changes through runOnUiThread. Picking an entry
 * starts a PrinterInfoTask, lookupPrinter resolves a printer by its PrinterID through
 * PrinterService and stores it, and finishWithResult hands a printer back to the caller.
 */
package com.hp.eprint.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.eprint.net.HttpResult;
import com.hp.mobileprint.cloud.http.XmlUtils;
import com.hp.android.print.GeneralListActivity;
import com.hp.android.print.IntentKeys;
import com.hp.android.print.R;
import com.hp.android.print.ui.DialogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddPrinterFromWifiActivity extends GeneralListActivity implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener, PrinterDiscoveryListener {
	static final String logTag = AddPrinterFromWifiActivity.class
			.getSimpleName();
	PrinterListAdapter printerAdapter;
	View footerView;
	TextView searchStatusText;
	View notFoundView;
	PrinterInfoTask printerInfoTask;
	private HttpFetcher httpFetcher;
	private PrinterSearchThread beaconingThread;
	/**
	 * Printers that answered the probe without a PrinterID; runBeaconingRounds keeps probing them
	 * and removes each one once it answers with an ID or stops answering.
	 */
	private ArrayList pendingPrinters = new ArrayList();

	/**
	 * Polling runs only while this is true; it is cleared on cancel, back, pause and item click,
	 * and runBeaconingRounds also clears it when the queue empties or the timeout passes.
	 */
	private boolean checking = false;

	/**
	 * Returns the text of the first child of the PrinterID element, or null if the element is
	 * absent; any exception from parsing or from a childless element is swallowed and also gives
	 * null.
	 */
	private static String parsePrinterId(InputStream content) {
		String printerId = null;
		try {
			Document doc = XmlUtils.parseDocument(content);
			Element docElem = doc.getDocumentElement();
			Element idNode = XmlUtils.findElement(docElem, "PrinterID");
			if (idNode != null) {
				printerId = idNode.getFirstChild().getNodeValue();
			}
		} catch (Exception e) {
		}
		return printerId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than positive finishes with RESULT_CANCELED; the positive case falls to
		// the end of the switch and does nothing.
		switch (which) {
		default:
			finishWithResult(RESULT_CANCELED, null);
			break;
		case DialogInterface.BUTTON_POSITIVE:
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.checking = false;
		finishWithResult(RESULT_CANCELED, null);
	}

	final void finishWithResult(int resultCode, Printer printer) {
		Intent intent = null;
		// Only RESULT_OK carries the printer back; any other code finishes with no data.
		if (resultCode == RESULT_OK) {
			intent = new Intent();
			intent.putExtra("_PRINTER", (android.os.Parcelable) printer);
		}
		setResult(resultCode, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.httpFetcher = new HttpFetcher(this);

		// Restores the list saved by onSaveInstanceState under the same "savedPrinters" key; a
		// fresh start begins empty.
		ArrayList savedPrinters = null;
		if (savedInstanceState != null)
			savedPrinters = (ArrayList) savedInstanceState
					.getSerializable("savedPrinters");
		else {
			savedPrinters = new ArrayList();
		}
		String title = getIntent().getStringExtra(IntentKeys.TITLE);
		// A null or empty title extra falls back to the app name.
		if ((title == null) || (title.length() == 0))
			title = getString(R.string.app_name);
		setTitle(title);

		View listView = View.inflate(this, R.layout.eprinters_from_wifi_list,
				null);

		setContentView(listView);

		ListView list = getListView();

		this.printerAdapter = new PrinterListAdapter(this, savedPrinters);

		this.footerView = View.inflate(this, R.layout.search_footer, null);
		this.footerView.setVisibility(View.GONE);
		this.searchStatusText = ((TextView) this.footerView
				.findViewById(R.id.search_status_msg));
		this.notFoundView = findViewById(R.id.eprinter_not_found_msg);
		this.notFoundView.setVisibility(View.GONE);

		// The footer is added with isSelectable false so taps on the search status row do not
		// reach onItemClick.
		list.addFooterView(this.footerView, null, false);

		list.setAdapter(this.printerAdapter);
		list.setOnItemClickListener(this);

		if (this.beaconingThread == null) {
			runOnUiThread(new ShowSearchingRunnable(this));
			// Discovery runs on its own thread with this activity as listener; the searching state
			// is posted to the UI first.
			this.beaconingThread = new PrinterSearchThread(
					BeaconingHelper.create(this));
			this.beaconingThread.setListener(this);
			this.beaconingThread.start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// This id shows the not-discoverable error; the next one builds the Wi-Fi prompt, whose
		// buttons and cancel come back to onClick and onCancel.
		case -1328893790:
			String message = getString(R.string.addFromWiFiNotDiscoverable);
			dialog = DialogFactory.createDialog(this, id,
					R.string.errorDialogTitle, message);
			break;
		case -1328893791:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.enable_wifi)
					.setMessage(R.string.why_enable_wifi)
					.setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this)
					.setOnCancelListener(this)
					.setIcon(android.R.drawable.ic_dialog_alert).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Printer printer = this.printerAdapter.getItem(position);
		// Clearing the flag makes any running poll loop stop at its next check.
		this.checking = false;

		this.printerInfoTask = new PrinterInfoTask(this);
		this.printerInfoTask.execute(new Printer[] { printer });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the search and polling before the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.checking = false;
			stopBeaconingThread();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		this.checking = false;
		stopBeaconingThread();
		super.onPause();
	}

	private void stopBeaconingThread() {
		// Interrupting and dropping the reference lets a later call do nothing.
		if (this.beaconingThread != null) {
			this.beaconingThread.interrupt();
			this.beaconingThread = null;
		}
	}

	static void finishSearching(AddPrinterFromWifiActivity activity) {
		activity.footerView.setVisibility(View.GONE);
		// The not-found message appears only when the search ends with an empty list.
		if (activity.printerAdapter.isEmpty()) {
			activity.notFoundView.setVisibility(View.VISIBLE);
		}
	}

	static void startSearching(AddPrinterFromWifiActivity activity) {
		// Empties the list and shows the searching footer in place of the not-found message.
		activity.printerAdapter.clear();
		activity.searchStatusText.setText(R.string.searching_printers);
		activity.footerView.setVisibility(View.VISIBLE);
		activity.notFoundView.setVisibility(View.GONE);
	}

	// Returns 1 if the printer answers with a PrinterID, 0 if it answers
	// without one, -1 if it does not answer.
	private int probeBeaconing(Printer printer) {
		String tag = "[" + printer.address.getHostAddress() + " | "
				+ printer.getModel() + "]";
		String logMsg = "#### isPrinterBeaconing: " + printer.getModel() + " ["
				+ printer.address.getHostAddress() + "]";

		StringBuilder url = new StringBuilder();
		url.append("http://").append(printer.address.getHostAddress());
		url.append("/ePrint/ePrintConfigDyn.xml");

		HttpResponse response = this.httpFetcher.fetch(url.toString());
		// A null response or any status other than 200 gives -1.
		if (response != null
				&& response.getStatusLine().getStatusCode() == 200) {
			try {
				String printerId = parsePrinterId(response.getEntity()
						.getContent());
				// A missing or empty ID gives 0, which keeps the printer in the polling queue.
				if ((printerId == null) || (printerId.length() <= 0)) {
					return 0;
				}

				logMsg = tag + " responded and PrinterID is included.";
				logMsg = tag + " is beaconing: " + printerId;
				// The PrinterID found is stored as the printer's name, and as the ID lookupPrinter
				// asks the service for.
				printer.setName(printerId);
				printer.printerId = printerId;
				return 1;
			} catch (IllegalStateException e) {
				return -1;
			} catch (IOException e) {
				return -1;
			}

		}
		return -1;
	}

	// Result codes: 0 saved, 1 already stored, 2 unknown printer,
	// 3 service error, 4 storage error.
	final PrinterInfoResult lookupPrinter(Printer printer) {
		PrinterInfoResult lookupResult = new PrinterInfoResult(3, null);
		try {
			HttpResult result = new PrinterService(this)
					.fetchPrinterById(printer.printerId);
			// Only 403 maps to unknown printer here; other statuses go through isError.
			if (result.getStatusCode() == 403) {
				lookupResult = new PrinterInfoResult(2, null);
			} else if (result.isError()) {
				lookupResult = new PrinterInfoResult(3, null);
			} else {
				// The discovery data of the probed printer is passed along with the service reply.
				Printer found = PrinterService.parsePrinter(result.getBody(),
						printer.discoveryInfo);
				// A reply lacking a serial number or email gives code 2, unknown printer, rather
				// than a service error.
				if ((found.serialNumber != null) && (found.email != null)) {
					PrinterStore printerStore = Printer.getPrinterStore(this);
					if (printerStore.open())
						try {
							if (printerStore
									.findBySerialNumber(found.serialNumber) == null) {
								// A positive result from save counts as success; zero or less
								// gives code 4.
								if (printerStore.save(found) > 0L) {
									lookupResult = new PrinterInfoResult(0,
											found);
								} else {
									lookupResult = new PrinterInfoResult(4,
											found);
								}
							} else {
								lookupResult = new PrinterInfoResult(1, found);
							}
						} finally {
							printerStore.close();
						}
					else
						lookupResult = new PrinterInfoResult(4, found);
				} else {
					lookupResult = new PrinterInfoResult(2, null);
				}
			}
		} catch (IOException e) {
			lookupResult = new PrinterInfoResult(3, null);
			Log.e(logTag, "Error contacting service.", e);
		}
		return lookupResult;
	}

	@Override
	public final void onPrinterFound(Printer printer) {
		// Printers already listed (found through the adapter's getPosition) are skipped. A probe
		// result of 1 lists the printer, 0 queues it once, and -1 drops it.
		if ((!(isFinishing())) && (this.printerAdapter.getPosition(printer) < 0)) {
			int result = probeBeaconing(printer);
			if (result == 1)
				runOnUiThread(new FoundPrinterRunnable(this, printer));
			else if ((result == 0) && (!(this.pendingPrinters.contains(printer))))
				this.pendingPrinters.add(printer);
		}
	}

	// Polls the printers that answered without a PrinterID every 5 seconds,
	// for at most 2 minutes.
	@Override
	public final void runBeaconingRounds() {
		if (!(isFinishing())) {
			// With the field cleared, stopBeaconingThread no longer interrupts anything, so pause
			// or back end polling only through the checking flag, at the latest after the current
			// sleep.
			this.beaconingThread = null;
			if (!(this.pendingPrinters.isEmpty())) {
				this.checking = true;
				// With instant probes, rounds start at 0, 5 s, …, 115 s and 120 s; after the round
				// at 120 s the check 120000 < 120000 fails, so there are at most 25 rounds.
				long start = System.currentTimeMillis();
				long timeout = 120000L;
				long retry = 5000L;
				int beaconingCount = 1;
				while (true) {
					int round = beaconingCount++;
					String logMsg = "#### checkBeaconings round " + round;
					int count = this.pendingPrinters.size();
					int i = 0;
					// i advances only when a printer stays pending; after a removal the same index
					// holds the next printer and count shrinks by one.
					while ((this.checking) && (i < count)) {
						Printer printer = (Printer) this.pendingPrinters
								.get(i);
						int result = probeBeaconing(printer);
						if (result == 0) {
							++i;
						} else {
							if (result == 1)
								runOnUiThread(new ResolvedPrinterRunnable(this,
										printer));
							this.pendingPrinters.remove(i);
							--count;
							// Using &= keeps a stop requested elsewhere from being undone; an
							// empty queue also ends polling.
							this.checking &= this.pendingPrinters.size() > 0;
						}
					}
					this.checking &= System.currentTimeMillis() - start < timeout;
					if (this.checking)
						try {
							// An interrupt here is swallowed, and the loop then tests checking to
							// decide whether to continue.
							Thread.sleep(retry);
						} catch (InterruptedException e) {
						}
					if (!this.checking)
						break;
				}
			}
			// Posted whether polling ended or nothing was pending, so the search UI is always
			// closed once this method runs on a live activity.
			runOnUiThread(new NotFoundRunnable(this));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies every adapter item into a serializable list under the key that onCreate reads
		// back.
		ArrayList savedPrinters = new ArrayList(
				this.printerAdapter.getCount());
		for (int i = 0; i < this.printerAdapter.getCount(); ++i) {
			savedPrinters.add(this.printerAdapter.getItem(i));
		}
		outState.putSerializable("savedPrinters", savedPrinters);
	}
}
