/*
 * Shows the printers found on the cloud, local and Wi-Fi Direct paths in one list and switches
 * among progress, not-activated, empty and list views. The base class drives it: it calls
 * initView, showState, onPrinterEvent and onBleUpdate, which refill the shared PrinterListAdapter
 * from a CombinedPrinterList. Long-pressing a printer the user had added opens a remove dialog.
 * That dialog edits the AddedPrinterList in ObjectStorage, clears the current printer if it
 * matches, and drops the row from the adapter. Analytics about the listed printers go out as
 * service intents each time the activity stops.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.CombinedPrinterList;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrinterControlUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsValue;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.ExternalAppLink;

import java.util.List;

/**
 * Activity that shows the list of all printers.
 * Special views for empty list and activation.
 */
public class AllListActivity extends PrintersTabBaseActivity
{
  /** Log tag */
  private final static String LOG_TAG = AllListActivity.class.getName();

  /** View shown when not activated or when the list is empty. */
  private View notActivatedView;

  /** Activation button/hyperlink. */
  private TextView activateButton;

  /** Guard to report activation request only once.*/
  private boolean activationRequested;

  /**
   * Reports the number of printers.
   */
  private void reportPrinterCount(int value)
  {
    // Sends a page hit with the total as its value, started as a service intent.
    Intent reportIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_ALL_NUMBER.getUrl(), value);
    startService(reportIntent);
  }

  /**
   * Computes and reports printer counters for each print path.
   */
  private void reportPrinterCounters()
  {
    // Counts rows per path across the adapter. A printer reachable over several paths adds one to
    // each count, so a row with both a local and a cloud printer gives wifi=1 and cloud=1. Any
    // exception while reading the adapter is logged, and then none of the reports are sent.
    try
    {
      int wifiCount = 0, wifiP2pCount = 0, cloudCount = 0, bleCount = 0;

      int printerCount = printerAdapter.getCount();
      for (int pc = 0; pc < printerCount; pc++)
      {
        CombinedPrinter printer = (CombinedPrinter) printerAdapter.getItem(pc);

        if (printer.getLocalPrinter() != null)
        {
          wifiCount++;
        }
        if (printer.getWifiP2pPrinter() != null)
        {
          wifiP2pCount++;
        }
        if (printer.getCloudPrinter() != null)
        {
          cloudCount++;
        }
        if (printer.getBleInformation() != null)
        {
          bleCount++;
        }
      }

      // The page total adds path counts rather than rows and leaves out BLE, so one printer with
      // local and cloud paths counts as 2.
      reportPrinterCount(wifiCount + wifiP2pCount + cloudCount);

      Intent reportIntent = AnalyticsIntents.eventIntent(
          AnalyticsIntents.AnalyticsDimension.PRINTERS.getLabel(),
          AnalyticsIntents.AnalyticsLabel.WIFI_PRINTERS_LISTED.getLabel(),
          String.valueOf(wifiCount),
          wifiCount);
      startService(reportIntent);
      reportIntent = AnalyticsIntents.eventIntent(
          AnalyticsIntents.AnalyticsDimension.PRINTERS.getLabel(),
          AnalyticsIntents.AnalyticsLabel.WIFI_P2P_PRINTERS_LISTED.getLabel(),
          String.valueOf(wifiP2pCount),
          wifiP2pCount);
      startService(reportIntent);
      reportIntent = AnalyticsIntents.eventIntent(
          AnalyticsIntents.AnalyticsDimension.PRINTERS.getLabel(),
          AnalyticsIntents.AnalyticsLabel.CLOUD_PRINTERS_LISTED.getLabel(),
          String.valueOf(cloudCount),
          cloudCount);
      startService(reportIntent);
      reportIntent = AnalyticsIntents.eventIntent(
              AnalyticsIntents.AnalyticsDimension.PRINTERS.getLabel(),
              AnalyticsIntents.AnalyticsLabel.BLE_PRINTERS_LISTED.getLabel(),
              String.valueOf(bleCount),
              bleCount);
      startService(reportIntent);

      Logger.info(LOG_TAG, "Printer counters: WiFi=" + wifiCount +
          ", WiFi Direct=" + wifiP2pCount + ", Cloud=" + cloudCount);
    }
    catch (Exception e)
    {
      Logger.warning(LOG_TAG, "Failed to retrieve printer counters", e);
    }
  }

  /**
   * Reports the combination of print paths of each printer in the list.
   */
  private void reportCombinedPrinters()
  {
    // Here a null adapter is checked rather than caught. One COMBINED event is sent per row.
    if (printerAdapter != null)
    {
      int printerCount = printerAdapter.getCount();
      for (int pc = 0; pc < printerCount; pc++)
      {
        CombinedPrinter printer = (CombinedPrinter) printerAdapter.getItem(pc);

        boolean hasWifi = (printer.getLocalPrinter() != null);
        boolean hasWifiDirect = (printer.getWifiP2pPrinter() != null);
        boolean hasEPrint = (printer.getCloudPrinter() != null);
        boolean hasBleDiscoveredPrinter = (printer.getBleInformation() != null);

        // Branches run from the widest combination to the narrowest, so a printer with all four
        // paths matches the four-path label before any subset does. Combinations with no branch,
        // such as BLE alone or ePrint with Wi-Fi Direct but no Wi-Fi, leave the label null and are
        // reported with an empty string.
        AnalyticsValue combinedLabel = null;
        if (hasWifi && hasWifiDirect && hasEPrint && hasBleDiscoveredPrinter)
        {
          combinedLabel = AnalyticsValue.WIFI_EPRINT_WIFI_DIRECT_BLE;
        }
        else
        if (hasWifi && hasWifiDirect && hasEPrint)
        {
          combinedLabel = AnalyticsValue.WIFI_EPRINT_WIFI_DIRECT;
        }
        else
        if (hasWifi && hasWifiDirect && hasBleDiscoveredPrinter)
        {
          combinedLabel = AnalyticsValue.WIFI_WIFI_DIRECT_BLE;
        }
        else
        if (hasWifi && hasEPrint && hasBleDiscoveredPrinter)
        {
          combinedLabel = AnalyticsValue.WIFI_EPRINT_BLE;
        }
        else
        if (hasWifi && hasWifiDirect)
        {
          combinedLabel = AnalyticsValue.WIFI_WIFI_DIRECT;
        }
        else
        if (hasWifi && hasEPrint)
        {
          combinedLabel = AnalyticsValue.WIFI_EPRINT;
        }
         else
        if (hasWifi && hasBleDiscoveredPrinter)
        {
          combinedLabel = AnalyticsValue.WIFI_BLE;
        }
        else
        if (hasWifiDirect && hasBleDiscoveredPrinter)
        {
          combinedLabel = AnalyticsValue.WIFI_DIRECT_BLE;
        }
        else
        if (hasWifi)
        {
          combinedLabel = AnalyticsValue.WIFI_ONLY;
        }
        else
        if (hasEPrint)
        {
          combinedLabel = AnalyticsValue.E_PRINT_ONLY;
        }
        else
        if (hasWifiDirect)
        {
          combinedLabel = AnalyticsValue.WIFI_DIRECT_ONLY;
        }

        Intent reportIntent = AnalyticsIntents.eventIntent(
            AnalyticsIntents.AnalyticsDimension.PRINTERS.getLabel(),
            AnalyticsIntents.AnalyticsLabel.COMBINED.getLabel(),
            (combinedLabel != null) ? combinedLabel.getValue() : "");
        startService(reportIntent);
      }
    }

  }

  // region: PrintersTabBaseActivity implementation
  @Override
  protected void initView()
  {
    // Sets up every view the other methods use, so it must run before showState or the adapter is
    // touched. Adding a footer makes the ListView wrap the adapter in a HeaderViewListAdapter,
    // which the long-click handler checks for.
    setContentView(R.layout.all_list);
    // Resets the guard so the not-activated analytics event can fire once after each view setup.
    activationRequested = false;
    printerListView = (ListView) findViewById(R.id.allList);
    listFooterView = View.inflate(this, R.layout.processing_list_footer, null);
    printerListView.addFooterView(listFooterView);

    progressBar = (ProgressBar) findViewById(R.id.allTabProgress);

    notActivatedView = findViewById(R.id.noActivationList);
    activateButton = (TextView) findViewById(R.id.allListActivateButton);
    activateButton.setOnClickListener(activateClickListener);

    printerAdapter = new PrinterListAdapter(this);
    printerListView.setAdapter(printerAdapter);
    printerListView.setOnItemClickListener(itemClickListener);
    printerListView.setOnItemLongClickListener(itemLongClickListener);
    emptyView = findViewById(R.id.allEmptyList);

    promotionButton = (TextView)findViewById(R.id.printers_promotion_button);

    TextView printersPromotionTip = (TextView) findViewById(R.id.printers_promotion_tip);
    printersPromotionTip.setText(Html.fromHtml(getString(R.string.cGetHPSmartAppTip)));

    final ExternalAppLink appLink = ExternalAppLink.PRINTER_CONTROL_NO_PRINTERS;
    final Intent intent = PrinterControlUtils.getLaunchIntent(this, appLink);
    // The button opens the external app when a launch intent exists and otherwise opens its
    // install link. The label is chosen from the same null check.
    final String label = intent == null ? getString(R.string.cInstall) : getString(R.string.cOpen);

    // If PrinterControlUtils reports it is unavailable, the button keeps its layout text and gets
    // no click listener.
    if (PrinterControlUtils.isAvailable())
    {
      promotionButton.setText(label);
      promotionButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (intent == null)
          {
            PrinterControlUtils.logEvent(appLink, R.string.cInstall, 2);
            PrinterControlUtils.openUri(AllListActivity.this, appLink.getUri());
          }
          else
          {
            PrinterControlUtils.logEvent(appLink, R.string.cOpen, 2);

            ActivityLauncher.launch(AllListActivity.this, intent, 0);
          }
        }
      });
    }
  }

  @Override
  protected synchronized void showState(PrinterListState state)
  {
    // DISCOVERY_FINISHED removes the footer, so a later LIST state adds it back. The count check
    // stops it from being added twice.
    if((state == PrinterListState.LIST)&&(printerListView.getFooterViewsCount()<1))
    {
      printerListView.addFooterView(listFooterView);
    }

    currentState = state; // keep state to return by getCurrentState()
    // Every view is hidden first, so each case below only turns on its own views.
    progressBar.setVisibility(View.GONE);
    emptyView.setVisibility(View.GONE);
    notActivatedView.setVisibility(View.GONE);
    printerListView.setVisibility(View.GONE);
    activateButton.setVisibility(View.GONE);
    switch(state)
    {
      case PROGRESS_BAR:
        progressBar.setVisibility(View.VISIBLE);
        break;
      case NOT_ACTIVATED:
        activateButton.setVisibility(View.VISIBLE);
        notActivatedView.setVisibility(View.VISIBLE);
        // The activation event is sent at most once per initView, however often the not-activated
        // state comes back.
        if (!activationRequested)
        {
          Intent reportIntent = AnalyticsIntents.eventIntent(
          AnalyticsIntents.AnalyticsDimension.PRINTERS.getLabel(),
          AnalyticsIntents.AnalyticsLabel.ALL.getLabel(),
          AnalyticsIntents.AnalyticsValue.ACTIVATE.getValue());
          EprintApplication.getAppContext().startService(reportIntent);
          activationRequested = true;
        }
        break;
      case EMPTY_LIST:
        // When the promotion app is available, the empty view with its button is shown. Otherwise
        // the not-activated view stands in for the empty list.
        if (PrinterControlUtils.isAvailable())
        {
          emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
          notActivatedView.setVisibility(View.VISIBLE);
        }
        break;
      case DISCOVERY_FINISHED:
        // Falls through to LIST, so the list stays visible once the footer is gone.
        printerListView.removeFooterView(listFooterView);
      case LIST:
        printerListView.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override
  protected void onPrinterEvent(PrinterEvent event)
  {
    // Takes the payload as a CombinedPrinterList, replaces the adapter's printers with its sorted
    // printers and redraws.
    CombinedPrinterList allPrinters = (CombinedPrinterList) event.payload;
    printerAdapter.setPrinters(allPrinters.getSortedPrinters());
    printerAdapter.notifyDataSetChanged();
  }

  /**
   * Only changes the view: while an NFC task runs, the list state is shown. Otherwise nothing
   * happens.
   */
  public void startDiscovery()
  {

    if(NfcHelper.isNfcPerformingTask())
    {
      showState(PrinterListState.LIST);
    }
  }

  @Override
  protected PrintCategory[] getPrintPaths()
  {
    // These paths decide which printers onBleUpdate pulls from the discovery manager's list.
    return new PrintCategory[] { PrintCategory.CLOUD, PrintCategory.LOCAL, PrintCategory.WIFIP2P};
  }

  /**
   * Shares its lock with showState, so a reader on another thread sees the state only after
   * showState has finished.
   */
  @Override
  protected synchronized PrinterListState getCurrentState()
  {
    return currentState;
  }

  @Override
  protected void onRefresh()
  {
    // Counters are sent first, then one combined-path event per row. Both read the adapter as it
    // stands at that moment.
    reportPrinterCounters();
    reportCombinedPrinters();
  }

  @Override
  protected void onBleUpdate()
  {
    // Rebuilds the list from the discovery manager for this activity's paths instead of from an
    // event payload, so BLE changes appear without a new printer event.
    DiscoveryManager manager = DiscoveryManager.getInstance();
    CombinedPrinterList allPrinters = manager.getPrinterList().getPrintersForPaths(getPrintPaths());
    printerAdapter.setPrinters(allPrinters.getSortedPrinters());
    printerAdapter.notifyDataSetChanged();
  }

  /** Progress bar */
  private ProgressBar progressBar;

  /** List view */
  private ListView printerListView;

  /**
   * Footer shown under the list while discovery runs. showState removes it on DISCOVERY_FINISHED
   * and adds it back on LIST.
   */
  private View listFooterView;

  /** Custom adapter object for the list view */
  protected PrinterListAdapter printerAdapter;

  /** View that is shown when the list is empty */
  private View emptyView;

  /** Promotion button shown in the empty list view */
  private TextView promotionButton;
  // endregion

  // region: Click handlers implementation
  /**
   * A callback method that shows the account creation page when button is clicked.
   */
  private final View.OnClickListener activateClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      EprintAccounts.addAccount(AllListActivity.this);
    }
  };

  /**
   * Long click handler for list view items.
   *
   * If it is long click on HeaderViewListAdapter from PrinterListAdapter,
   * process this event and show an options dialog to remove a persisted printer.
   */
  protected final OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener()
  {
    // These fields carry the pressed printer, its adapter and the dialog from the long click into
    // the remove handler. Each new long press overwrites them.
    private Activity activity = AllListActivity.this;
    private AlertDialog dialog = null;
    private CombinedPrinter printer = null;
    private HeaderViewListAdapter adapter = null;

    // A printer counts as added when, for any path it offers, the stored list for that path
    // contains its printer for that path. This relies on the printers' equals. Paths with no
    // stored list, such as WIFIP2P, give an empty list and never match. If nothing is stored, the
    // result is false.
    private boolean isPersisted(CombinedPrinter printer)
    {
      boolean persisted = false;
      AddedPrinterList addedPrinters = ObjectStorage.get(AddedPrinterList.class);
      if (addedPrinters != null)
      {
        for (PrintCategory path : printer.getAvailablePrintPath())
        {
          List<? extends Printer> printers = addedPrinters.getPrinters(path);
          if (printers.contains(printer.getPrintingPath(path)))
          {
            persisted = true;
            break;
          }
        }
      }

      return persisted;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      // Test if any animation is not running,
      // HeaderViewListAdapter is needed, not original PrinterListAdapter.
      if ((view.getAnimation() == null || !(view.getAnimation() instanceof AlphaAnimation)) &&
         (parent.getAdapter() instanceof HeaderViewListAdapter))
      {
        // Because of the footer, the real PrinterListAdapter is reached through getWrappedAdapter.
        // Rows with a running alpha animation are ignored.
        adapter = (HeaderViewListAdapter) parent.getAdapter();
        if (adapter.getWrappedAdapter() instanceof PrinterListAdapter)
        {
          printer = (CombinedPrinter) parent.getItemAtPosition(position);
          // Only printers found in the stored added list get the remove dialog. Discovered-only
          // printers get no response.
          if (printer != null && isPersisted(printer))
          {
            Intent event = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_REMOVE);
            startService(event);

            Logger.info(LOG_TAG, "Persisted printer: " + printer.getModel() + "@" +
                printer.getNetName());

            // Show a dialog with option to remove selected printer or not.
            dialog = DialogUtils.showOptionsDialog(activity, R.string.cOptions, R.string.cRemove, new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                Logger.info(LOG_TAG, "Removing persisted printer: " + printer.getModel() + "@" +
                    printer.getNetName());

                // Remove persisted printer from appropriate list
                AddedPrinterList addedPrinterList = ObjectStorage.get(AddedPrinterList.class);
                if (addedPrinterList != null)
                {
                  // Both the local and the cloud entry of the combined printer are removed. The
                  // list is then written back so the removal is kept.
                  addedPrinterList.getLocalPrinterList().remove(
                      printer.getLocalPrinter());
                  addedPrinterList.getCloudPrinterList().remove(
                      printer.getCloudPrinter());

                  ObjectStorage.put(addedPrinterList, AddedPrinterList.class);
                }

                PrintersManager printerManager = PrintersManager.getInstance();
                if (printerManager.hasValidPrinter())
                {
                  // If the removed printer is the current one, the selection is cleared so it no
                  // longer points at it.
                  if (printer.isSamePrinter(printerManager.getCurrentPrinter()))
                  {
                    printerManager.setCurrentPrinter( (CombinedPrinter) null);
                  }
                }

                // The row is dropped from the adapter directly. No new discovery is started.
                printerAdapter.removePrinter(printer);
                printerAdapter.notifyDataSetChanged();

                dialog.dismiss();

                DialogUtils.showToast(activity, activity.getString(R.string.cPrinterRemoved));

                Intent event = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTERS_REMOVED);
                startService(event);
              }
            });
          }
        }
      }

      // Returns true in every case, so a long press is always consumed, even when no dialog opens.
      return true;
    }
  };
  // endregion

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Discovery is started at creation; startDiscovery in onResume only changes the view state
    // while NFC is busy.
    startPrinterDiscovery();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    startDiscovery();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Start analytics tracking.
    ActivityTracker.onStart(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Stop analytics tracking.
    ActivityTracker.onStop(this);

    // Reports analytics for the printers listed at the moment the activity stops.
    onRefresh();
  }
}
