/*
 * A lazily created singleton Observable that turns system connectivity broadcasts into
 * ConnectivityUpdate objects for its observers. Its constructor registers two receivers on the
 * application context: one for general connectivity changes and one for Wi-Fi Direct broadcasts.
 * Both receivers pass their results to sendUpdate. sendUpdate drops updates while
 * ActivityLifeCycle reports no activities; otherwise it notifies observers and clears the
 * ImageLoader cache when connectivity comes up. The Wi-Fi Direct connected flag is read and
 * written through WifiUtils.
 */
package com.hp.eprint.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.printer.manager.PrinterMonitoring;
import com.hp.android.print.utils.ImageLoader;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.WifiUtils;

import java.util.Observable;

/**
 * Listen any changes on connectivity
 */
public class ConnectivityController extends Observable{
	private static final String TAG = ConnectivityController.class.getName();
	private static ConnectivityController mConnectivityController;
	/**
	 * Total time to wait for an IP, in milliseconds. It is polled in 100 ms slices, so there are
	 * at most 30 sleeps.
	 */
	private final int GET_IP_TIMEOUT = 3000;
	private final int GET_IP_SLEEP_SLICE = 100;
  private final ConnectivityChangedReceiver mConnectivityChangedReceiver;
  private final IntentFilter mConnectivityChangedFilter;
  private final WiFiDirectBroadcastReceiver mWifiP2pConnectionReceiver;
  private final IntentFilter mWiFiDirectBroadcastFilter;  
  private Context mContext;
	
	public enum Type{
		WiFiDirect,
		Wifi
	}
	
	/**
	 * Registration happens only here, when getInstance is first called.
	 */
	private ConnectivityController(){
		mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
    mConnectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    mWifiP2pConnectionReceiver = new WiFiDirectBroadcastReceiver();
    mWiFiDirectBroadcastFilter = new IntentFilter();
		mContext = EprintApplication.getAppContext();
		mContext.registerReceiver(mConnectivityChangedReceiver, mConnectivityChangedFilter);
		
		mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		mWiFiDirectBroadcastFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiP2pConnectionReceiver, mWiFiDirectBroadcastFilter);
	}
	
	public static ConnectivityController getInstance(){
		Log.d(TAG,"::getInstance");
		
		// When called off the UI thread, this only logs a warning with a stack trace; the instance
		// is still created or returned.
		if(!UiUtils.isRunningOnUiThread()){
			Log.w( TAG, "Not runnning on UI thread", new Exception());
		}	
		
    if(mConnectivityController == null){
    	mConnectivityController = new ConnectivityController();
    }
    
		return mConnectivityController;
	}
	
	public class ConnectivityUpdate{
		public Type type;
		/**
		 * Always a non-null literal in this class, which matters because sendUpdate unboxes it.
		 */
		public Boolean hasConnectivity;
		
		public ConnectivityUpdate(final Type type, final Boolean hasConnectivity){
			this.type = type;
			this.hasConnectivity = hasConnectivity;
		}
	}
	
	private void sendUpdate(final ConnectivityUpdate update){
		
		Log.d(TAG,"::sendUpdate:" + update);
		
		// While no activity exists, updates are discarded rather than queued, so observers miss
		// changes that happen while the app is closed.
		if(ActivityLifeCycle.hasNoActivity()){
			Log.d(TAG,"Ignoring update due to application closed");
		} else {		
			// setChanged is required before notifyObservers; without it, java.util.Observable
			// delivers nothing.
			setChanged();
			notifyObservers(update);
			
			
			// When connectivity comes up, clean the ImageLoader cache
			// so that images are not loaded from an empty file.
			if (update.hasConnectivity) {
				ImageLoader.getInstance().clearCache();
			}
		}
	}
	
	/*
	 * WifiP2p delivers status change updates very rapidly. It may occur that after the 
	 * connection was established, status becomes 1 (INVITED). In that case the WiFi Direct
	 * connected flag is cleared but no disconnection update is sent.
	 */
	private class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {    	
    	Log.d(TAG,"::WiFiDirectBroadcastReceiver:onReceive:" + 
    			UiUtils.bundleToString(intent.getExtras()));
    	
      String action = intent.getAction();
      
      // Only the this-device action is handled. The state, peers and connection actions registered
      // in the constructor reach this method but are ignored.
      if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
    		WifiP2pDevice mDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

        // The WifiUtils flag makes this edge-triggered: an update is considered only when the
        // device status crosses between CONNECTED and not CONNECTED.
        if (mDevice.status == WifiP2pDevice.CONNECTED && 
        		WifiUtils.isWifiDirectConnected() == false) {
        	Log.d(TAG,"WiFi Direct connected");
        	WifiUtils.setWifiDirectConnected(true);
        	
					ConnectivityUpdate update = new ConnectivityUpdate(Type.WiFiDirect,true);
					sendUpdate(update);
					
        } else if (mDevice.status != WifiP2pDevice.CONNECTED &&
        		WifiUtils.isWifiDirectConnected()) {
        	Log.d(TAG,"WiFi Direct disconnected");
        	WifiUtils.setWifiDirectConnected(false);
        	
        	if (mDevice.status != WifiP2pDevice.INVITED) {
		    	ConnectivityUpdate update = new ConnectivityUpdate(Type.WiFiDirect, false);
				sendUpdate(update);
			}
        }
      }
    }
  }

	private final class ConnectivityChangedReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			Log.d(TAG,"::ConnectivityChangedReceiver:onReceive:" 
					+ UiUtils.bundleToString(intent.getExtras()));

			final NetworkInfo networkInfo = 
					(NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			// The waiting loop below runs inside onReceive on the main thread, because the
			// receiver was registered without a handler. It can block that thread for up to
			// GET_IP_TIMEOUT.
			if(networkInfo.isConnected()){
				
				//
				// It is necessary to wait until IP is set for this device.
				// If not, information relative to old IP can be retrieved even though the device is already
				// connected to another wifi.
				//
				int counter = GET_IP_TIMEOUT;
				
				while(!WifiUtils.isWifiConnected(context) && !WifiUtils.isWifiDirect(context)){
					
					try{
						Thread.sleep(GET_IP_SLEEP_SLICE);
					} catch (final InterruptedException exception) {
						Log.e(TAG, "Sleep exception", exception);
					}
						
					// Trace: after the 30th sleep, counter reaches 0 and the loop breaks even if
					// the check would now pass, so the method returns without sending an update.
					counter -= GET_IP_SLEEP_SLICE;
					if(counter <= 0){
						break;
					}
				}
				
				if(counter <= 0) {
					Log.w(TAG,"Timeout waiting for IP. Giving up...");
					return;
				}

				Log.d(TAG,"IP available. Moving on...");
				// This runs only after an IP is available, and before observers hear about the new
				// connection.
				PrinterMonitoring.flushPendingStopMonitoringPrinterStatus();
				
				if(WifiUtils.isWifiDirect(context)){
					Log.d(TAG,"WiFi connected/WiFi Direct connected");

					ConnectivityUpdate update = new ConnectivityUpdate(Type.WiFiDirect,true);
					sendUpdate(update);
				} else {
					Log.d(TAG,"WiFi connected");
					
					ConnectivityUpdate update = new ConnectivityUpdate(Type.Wifi,true);
					sendUpdate(update);
				}

			} else {			
				// Losing the network while Wi-Fi Direct is still active is reported as Wi-Fi
				// Direct connected, not as a loss of connectivity.
				if(WifiUtils.isWifiDirect(context)){
					Log.d(TAG,"WiFi disconnected/WiFi Direct connected");

					ConnectivityUpdate update = new ConnectivityUpdate(Type.WiFiDirect,true);
					sendUpdate(update);
				} else {
					Log.d(TAG,"WiFi disconnected");
					
					ConnectivityUpdate update = new ConnectivityUpdate(Type.Wifi,false);
					sendUpdate(update);		
				}
			}
		}
	}
}
