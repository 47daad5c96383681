/*
 * Passes printer status monitoring start and stop requests on to the WPrint connection, with the
 * printer address and the caller's reply Messenger. It keeps the addresses being monitored in
 * memory, so a second start for the same address is dropped rather than passed on. onBind returns
 * no binder, so it is used only through startService. START_NOT_STICKY means it is not recreated
 * after being killed, and the address list is lost with it.
 */
package com.hp.android.print.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.local.wprint.WPrintConnection;

import java.util.ArrayList;

public class PrinterStatusMonitorService extends Service
{
  private final String TAG = PrinterStatusMonitorService.class.getName();

  // keep track of the address of each printer whose status monitoring was started
  private final ArrayList<String> monitoredPrinterAddresses = new ArrayList<String>();

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Intents without a printer-address extra do nothing. Actions other than start or stop are
    // passed on without touching the list. Stop removes the address whether or not it was tracked.
    if (intent.hasExtra("printer-address"))
    {
      String address = intent.getStringExtra("printer-address");
      if (intent.getAction().equals("org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS"))
      {
        if (monitoredPrinterAddresses.contains(address))
        {
          // duplicated, just ignore it
          Logger.info(TAG, "Received printer monitoring duplicated");
          return START_NOT_STICKY;
        }
        else
        {
          monitoredPrinterAddresses.add(address);
        }
      }
      else if (intent.getAction().equals("org.ralvino.intent.ACTION_STOP_MONITORING_PRINTER_STATUS"))
      {
        monitoredPrinterAddresses.remove(address); // no matter monitoring started or not, remove
      }

      // relay the monitoring intent to WPrint service
      Bundle bundle = new Bundle();
      bundle.putString("printer-address", address);
      // The new intent carries only the action and the address. The reply Messenger is passed
      // separately. A RemoteException is logged, and the list keeps its change.
      Intent msg = new Intent(intent.getAction()).putExtras(bundle);
      try
      {
        WPrintConnection.getInstance().sendIntent(msg, (Messenger) intent.getParcelableExtra("org.ralvino.intent.extra.REPLY_TO"));
      }
      catch(RemoteException e)
      {
        Logger.warning(TAG, "Error when sending message to wprint", e);
      }
    }

    return START_NOT_STICKY;
  }

}
