/*
 * Reports Wi-Fi, Wi-Fi Direct and BLE state as analytics events each time a message reaches this
 * handler. handleMessage ignores the message itself and runs four reports in a fixed order. Each
 * report builds an event intent with AnalyticsIntents.eventIntent, always under the APP dimension
 * with a report-specific label, and hands it to appContext.startService, one service start per
 * event. The single instance is created lazily by getInstance on the main looper. It takes its
 * context from EprintApplication when it is built, so the application context must already be
 * available by then.
 */
package com.hp.android.print;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hp.android.print.preview.ble.BleSuggestionManager;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsDimension;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsLabel;
import com.hp.android.services.analytics.AnalyticsIntents.AnalyticsValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Sends Wi-Fi and BLE analytics events when a message is handled.
 */
public class AnalyticsHandler extends Handler {

  /**
   * The singleton instance of the AnalyticsHandler.
   */
  private static AnalyticsHandler instance;

  /**
   * The app's {@link Context}.
   */
  private Context appContext = EprintApplication.getAppContext();

  /**
   * Construct a {@code AnalyticsHandler}.
   *
   * @param looper The looper used to run the handleMessage code.
   */
  AnalyticsHandler(Looper looper) {
    // The looper decides which thread runs handleMessage; the instance from getInstance uses the
    // main looper, so every report runs on the UI thread.
    super(looper);
  }

  /**
   * Get the singleton instance of the AnalyticsHandler, creating it if necessary.
   *
   * @return The single AnalyticsHandler for the app.
   */
  public static AnalyticsHandler getInstance() {
    // The instance is created on the first call and reused afterwards, so every caller posts to
    // the same handler.
    if (null == instance) {
      instance = new AnalyticsHandler(Looper.getMainLooper());
    }
    return instance;
  }

  /**
   * Sends the BLE software, hardware, capability, Bluetooth, setting and readiness status.
   */
  @SuppressWarnings("unchecked")
  private void reportBleStatus() {
    // Each of the six checks turns a boolean into a matching YES/NO value and sends it at once.
    // The events go out in this order: software, hardware, capable, Bluetooth enabled, setting,
    // ready.
    final AnalyticsValue blePrintersSupportValue =
      BleSuggestionManager.isBleSoftwareSupported() ?
        AnalyticsValue.BLE_SW_YES :
        AnalyticsValue.BLE_SW_NO;
    // This three-argument form carries only a YES/NO string. The count reports below add a fourth,
    // numeric argument.
    final Intent blePrinterSupportIntent = AnalyticsIntents.eventIntent(
      AnalyticsDimension.APP.getLabel(),
      AnalyticsLabel.BLE_SOFTWARE.getLabel(),
      blePrintersSupportValue.getValue());
    appContext.startService(blePrinterSupportIntent);

    final AnalyticsValue bleHardwareValue =
      BleSuggestionManager.hasBleHardware(appContext) ?
        AnalyticsValue.BLE_HW_YES :
        AnalyticsValue.BLE_HW_NO;
    final Intent bleHardwareIntent = AnalyticsIntents.eventIntent(
      AnalyticsDimension.APP.getLabel(),
      AnalyticsLabel.BLE_HARDWARE.getLabel(),
      bleHardwareValue.getValue()
    );
    appContext.startService(bleHardwareIntent);

    final AnalyticsValue bleCapableValue =
        BleSuggestionManager.isBleCapable(appContext) ?
            AnalyticsValue.BLE_CAPABLE_YES :
            AnalyticsValue.BLE_CAPABLE_NO;
    final Intent bleCapableIntent = AnalyticsIntents.eventIntent(
        AnalyticsDimension.APP.getLabel(),
        AnalyticsLabel.BLE_CAPABLE.getLabel(),
        bleCapableValue.getValue()
    );
    appContext.startService(bleCapableIntent);

    final AnalyticsValue blueToothIsEnabledValue =
        BleSuggestionManager.isBluetoothEnabled() ?
            AnalyticsValue.BLE_BT_ENABLED_YES :
            AnalyticsValue.BLE_BT_ENABLED_NO;
    final Intent blueToothIsEnabledIntent = AnalyticsIntents.eventIntent(
        AnalyticsDimension.APP.getLabel(),
        AnalyticsLabel.BLE_BT_ENABLED.getLabel(),
        blueToothIsEnabledValue.getValue()
    );
    appContext.startService(blueToothIsEnabledIntent);

    final AnalyticsValue settingValue =
        BleSuggestionManager.isBleSettingEnabled() ?
            AnalyticsValue.BLE_SETTING_YES :
            AnalyticsValue.BLE_SETTING_NO;
    final Intent settingsIntent = AnalyticsIntents.eventIntent(
        AnalyticsDimension.APP.getLabel(),
        AnalyticsLabel.BLE_SETTINGS.getLabel(),
        settingValue.getValue()
    );
    appContext.startService(settingsIntent);


    final AnalyticsValue bleReadyValue =
        BleSuggestionManager.isBleReady(appContext) ?
            AnalyticsValue.BLE_READY_YES :
            AnalyticsValue.BLE_READY_NO;
    final Intent bleReadyIntent = AnalyticsIntents.eventIntent(
        AnalyticsDimension.APP.getLabel(),
        AnalyticsLabel.BLE_READY.getLabel(),
        bleReadyValue.getValue()
    );
    appContext.startService(bleReadyIntent);
  }

  /**
   * Sends the number of Wi-Fi Direct devices and printers.
   */
  private void reportWifiStatus() {
    // A null collection from the Wi-Fi Direct manager counts as zero, so both events are always
    // sent. For example, null devices and three printers send "0"/0 and "3"/3.
    final Collection<?> devices = EprintApplication.getWifiDirectManager().getDevices();
    final int devicesSize = null != devices ? devices.size() : 0;
    final Collection<?> printers = EprintApplication.getWifiDirectManager().getPrinters();
    final int printersSize = null != printers ? printers.size() : 0;

    // The count is passed twice: as the event's string value and as its numeric value.
    final Intent wifiDevicesIntent = AnalyticsIntents.eventIntent(
        AnalyticsDimension.APP.getLabel(),
        AnalyticsLabel.WIFI_DEVICES.getLabel(),
        String.valueOf(devicesSize),
        devicesSize
    );
    appContext.startService(wifiDevicesIntent);

    final Intent wifiPrintersIntent = AnalyticsIntents.eventIntent(
        AnalyticsDimension.APP.getLabel(),
        AnalyticsLabel.WIFI_PRINTERS.getLabel(),
        String.valueOf(printersSize),
        printersSize
    );
    appContext.startService(wifiPrintersIntent);
  }

  /**
   * Sends the number of wireless access points detected from a scan.
   */
  private void reportWifiAccessPoints() {
    // The manager is looked up through the application context of the app context rather than
    // through the appContext field.
    final WifiManager manager = ((WifiManager)EprintApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));

    // If there is no manager, Wi-Fi is off or fine location is not granted, no access-point event
    // is sent at all. This differs from the Wi-Fi Direct report, which sends zero.
    if ((null != manager) && manager.isWifiEnabled() && PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      // Getting the access points.
      final List<ScanResult> accessPoints = manager.getScanResults();
      // A null scan result list also suppresses the event. An empty list still sends "0" with 0.
      if (null != accessPoints) {
        final int accessPointsSize = accessPoints.size();
        final Intent accessPointsIntent = AnalyticsIntents.eventIntent(
                AnalyticsDimension.APP.getLabel(),
                AnalyticsLabel.ACCESS_POINTS.getLabel(),
                String.valueOf(accessPointsSize),
                accessPointsSize
        );

        appContext.startService(accessPointsIntent);
      }
    }
  }

  /**
   * Sends the number of discovered printers that have BLE information.
   */
  private void reportBlePrinters() {
    // The discovered printers are copied into a new list so that the removals below change only
    // the copy, not the discovery manager's list.
    final List<CombinedPrinter> blePrinters = new ArrayList<CombinedPrinter>(DiscoveryManager.getInstance().getPrinterList().getAllPrinters());

    // Keep only the printers with BLE information.
    for (final Iterator<CombinedPrinter> iter = blePrinters.iterator(); iter.hasNext(); ) {
      final CombinedPrinter printer = iter.next();
      // Printers without BLE information are dropped. For example, 5 discovered printers of which
      // 2 have BLE information send "2" with 2.
      if (null == printer.getBleInformation()) {
        iter.remove();
      }
    }

    final Intent blePrintersIntent = AnalyticsIntents.eventIntent(
      AnalyticsDimension.APP.getLabel(),
      AnalyticsLabel.BLE_PRINTERS_DETECTED.getLabel(),
      String.valueOf(blePrinters.size()),
      blePrinters.size()
    );
    appContext.startService(blePrintersIntent);
  }

  @Override
  public void handleMessage(final Message msg) {
    // The reports always run in this order: Wi-Fi Direct counts, access points, BLE status, BLE
    // printers. Any message, whatever its what or arguments, triggers all four.
    reportWifiStatus();
    reportWifiAccessPoints();
    reportBleStatus();
    reportBlePrinters();
  }
}
