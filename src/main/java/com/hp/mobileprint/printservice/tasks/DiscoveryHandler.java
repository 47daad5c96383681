/*
 * Runs three printer discovery mechanisms side by side for one client request: a factory-built
 * device discovery, a DNS-SD browser and a ping-based discovery controller. Each callback becomes
 * an Intent that is sent back over the request's reply channel. When the context is a
 * WPrintService, found devices are registered with it before the client is told, and every device
 * report carries a Bundle from buildDeviceBundle. The constructor wires all callbacks but starts
 * nothing. setServiceFilters stores the names and filters that startDiscovery and restartDiscovery
 * pass to the DNS-SD browser, so they apply only if set first; stopDiscovery halts all three
 * mechanisms.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.hp.net.discovery.DeviceDiscovery;
import com.hp.net.discovery.DiscoveryCallback;
import com.hp.discovery.net.NetworkDevice;
import com.hp.net.discovery.NetworkInterfaceHelper;
import com.hp.discovery.DiscoveryManager;
import com.hp.net.discovery.dnssd.DnsSdCallback;
import com.hp.net.discovery.factory.DiscoveryFactory;
import com.hp.printdiscovery.DiscoveryController;
import com.hp.printdiscovery.DiscoveryListener;
import com.hp.mobileprint.common.PrintConstants;
import com.hp.mobileprint.common.CommonHelper;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.common.messaging.ReplyChannel;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.printservice.WPrintService;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiscoveryHandler
{
	private final Context context;
	private final DeviceDiscovery discoveryService;
	private final DiscoveryManager dnsSdClient;
	private final DiscoveryController pingService;
	private final ReplyChannel callback;
	private final PrinterLib printerClient;
	/**
	 * Interface name taken from the request extras, or null when there are none; it is fixed for
	 * the handler's life and compared in matchesNetwork.
	 */
	private final String networkInterfaceName;
	/**
	 * Decides whether a found printer with an IPP or IPPS port is also queried directly in
	 * onDeviceFound.
	 */
	public boolean pingEnabled = false;
	/**
	 * Both arrays stay null until setServiceFilters is called, and the DNS-SD browser receives
	 * them as they are at start time.
	 */
	private String serviceNames[];
	private String serviceFilters[];

	public DiscoveryHandler(Context context, PrinterLib printerClient, ClientRequest clientRequest, boolean enabled)
	{
		this.context = context;
		this.callback = clientRequest.replyChannel;
		this.printerClient = printerClient;

		Bundle extras = null;

		// Extras are read only when the message payload is an Intent; any other payload leaves the
		// interface name null and ping off.
		if(clientRequest.getMessage().obj instanceof Intent)
		{
			Intent intent = (Intent)clientRequest.getMessage().obj;

			extras = intent.getExtras();
		}

		if(extras != null)
		{
			networkInterfaceName = extras.getString("multicast-network-ifc");
			// Bundle.getInt returns 0 for a missing key, so ping is enabled only when the extra is
			// present and equals the exact value compared here.
			pingEnabled = extras.getInt(Intent.EXTRA_ALARM_COUNT) == 666;
		}
		else
		{
			networkInterfaceName = null;
		}

		discoveryService = DiscoveryFactory.create(context, enabled, networkInterfaceName);

		discoveryService.setCallback(new DiscoveryCallback()
		{
			@Override
			public void onDiscoveryFailed()
			{
				Intent returnIntent = new Intent();
				// Sent through sendResult, so a failure to deliver this error is not logged.
				returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR");
	
				Bundle bundle = new Bundle();
				bundle.putString("print-error", "discovery-failed");
				returnIntent.putExtras(bundle);

				sendResult(returnIntent);
			}

			@Override
			public void onDeviceRemoved(NetworkDevice device)
			{
				// The device is dropped from the service's list before the client hears about the
				// removal.
				if(DiscoveryHandler.this.context instanceof WPrintService)
				{
					WPrintService service = (WPrintService)DiscoveryHandler.this.context;

					service.removeNetworkDevice(device);
				}

				Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_REMOVED");
				intent.putExtras(buildDeviceBundle(device));

				sendMessage(intent, false);
			}

			@Override
			public void onActiveDiscoveryDone()
			{
				Intent returnIntent = new Intent();
				returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_ACTIVE_DISCOVERY_DONE");

				sendResult(returnIntent);
			}

			@Override
			public void onDeviceFound(final NetworkDevice device)
			{
				if(DiscoveryHandler.this.context instanceof WPrintService)
				{
					final WPrintService service = (WPrintService)DiscoveryHandler.this.context;

					service.addNetworkDevice(device);

					List<NetworkDevice> services = device.getServices();

					String queue = null;
					// A port of 0 afterwards means neither an IPP nor an IPPS service was found,
					// which suppresses the direct query below.
					int port = 0;

					// An IPP service wins; an IPPS service is used only if no IPP one follows
					if(services != null && !services.isEmpty())
					{
						Iterator<NetworkDevice> i = services.iterator();

						while(i.hasNext())
						{
							NetworkDevice resolvedService = i.next();

							if(TextUtils.equals(resolvedService.getServiceType(), "_ipp._tcp"))
							{
								port = resolvedService.getPort();
								queue = resolvedService.getAttributes().getString("rp");
								break;
							}
							else if(TextUtils.equals(resolvedService.getServiceType(), "_ipps._tcp"))
							{
								port = resolvedService.getPort();
								queue = resolvedService.getAttributes().getString("rp");
							}
						}
					}

					if(pingEnabled && port != 0)
					{
						final ConnectionParams connectionParams = new ConnectionParams(ConnectionParams.CONNECTION_IPP, device.getAddress(), port, queue, null);

						// The query runs on its own thread so the discovery callback returns at
						// once. Nothing here waits for or reads its result.
						Thread thread = new Thread()
						{
							@Override
							public void run()
							{
								DiscoveryHandler.this.printerClient.queryPrinter(connectionParams, null);
							}
						};

						thread.start();
					}
				}

				// Each distinct Bonjour name among the services is reported once, built from the
				// first service carrying it. For example, services named A, A, B give two resolved
				// messages, for the first A and for B.
				if(device.getServices().size() > 0)
				{
					ArrayList<String> names = new ArrayList<String>();
					List<NetworkDevice> services = device.getServices();

					if(services != null && !services.isEmpty())
					{
						Iterator<NetworkDevice> i = services.iterator();

						while(i.hasNext())
						{
							NetworkDevice secondaryDevice = i.next();

							if(!names.contains(secondaryDevice.getBonjourName()))
							{
								names.add(secondaryDevice.getBonjourName());

								Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");

								intent.putExtras(buildDeviceBundle(secondaryDevice));

								sendMessage(intent, false);
							}
						}
					}
				}
				else
				{
					// A device with no services is reported as itself.
					Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");
					intent.putExtras(buildDeviceBundle(device));

					sendMessage(intent, false);
				}
			}

			@Override
			public void onDiscoveryStopped()
			{
				Intent returnIntent = new Intent();
				returnIntent.setAction("org.ralvino.intent.ACTION_RETURN_STOP_DEVICE_DISCOVERY");

				sendResult(returnIntent);
			}
		});

		dnsSdClient = new DiscoveryManager(new DnsSdCallback()
		{
			@Override
			public void onNoServer()
			{								
				Log.d("PRINT_LIB", "No DNS-SD Server!");

				Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_NO_DNSSD_SERVICES");

				sendMessage(intent, false);

				// Checked for null because this callback object is created before its result is
				// assigned to the field.
				if(DiscoveryHandler.this.dnsSdClient != null)
				{
					DiscoveryHandler.this.dnsSdClient.stop();
				}
			}

			@Override
			public void onServiceResolved(NetworkDevice device)
			{								
				// Same registration and report as onDeviceResolved, applied to DNS-SD results.
				if(DiscoveryHandler.this.context instanceof WPrintService)
				{
					((WPrintService)DiscoveryHandler.this.context).addNetworkDevice(device);
				}

				Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");
				intent.putExtras(buildDeviceBundle(device));

				sendMessage(intent, false);
			}
		});

		pingService = new DiscoveryController(new DiscoveryListener()
		{
			@Override
			public void onDeviceDiscovered(NetworkDevice device)
			{
				// Every discovered device ends up in onDeviceResolved whatever its pingPrinter
				// attribute holds.
				if(device.getAttributes().containsKey("pingPrinter"))
				{
					boolean usePrinterPing = device.getAttributes().getBoolean("pingPrinter");

					// The device is reported either way; the port probe runs only when a ping is requested
					if(usePrinterPing && CommonHelper.findOnlinePort(device.getAddress()) != -1)
					{	
						onDeviceResolved(device);
					}
					else
					{
						onDeviceResolved(device);
					}
				}
				else
				{
					onDeviceResolved(device);
				}
			}
		});	    
	}

	private void sendResult(Intent returnIntent)
	{
		sendMessage(returnIntent, true);
	}

	/**
	 * Wraps the Intent as the obj of a message with what 0 and no target handler. Nothing is sent
	 * when the request had no reply channel. A RemoteException is always swallowed; the flag only
	 * decides whether its stack trace is printed, and sendResult passes true to keep it silent.
	 */
	private void sendMessage(Intent returnIntent, boolean clearClient)
	{  
		try
		{
			if(callback != null)
			{		
				Message msg = Message.obtain(null, 0, returnIntent);

				callback.send(msg);
			}
		}
		catch(RemoteException e)
		{	
			if(!clearClient)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers the device with the service when there is one, then sends the resolved message to
	 * the client.
	 */
	private void onDeviceResolved(NetworkDevice device)
	{
		if(DiscoveryHandler.this.context instanceof WPrintService)
		{
			((WPrintService)DiscoveryHandler.this.context).addNetworkDevice(device);
		}

		Intent intent = new Intent("org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED");
		intent.putExtras(buildDeviceBundle(device));

		sendMessage(intent, false);
	}

	/**
	 * Copies a device into the keys the client reads. Name and address are always set. Optional
	 * strings are added only when non-empty, so an absent key means unknown. Service types and
	 * attributes are written as two lists in matching order.
	 */
	private Bundle buildDeviceBundle(NetworkDevice device)
	{
		Bundle bundle = new Bundle();

		bundle.putParcelable("network-device", device.toParcelable());
		bundle.putString("device.discovery.device_name", device.getDeviceName());
		bundle.putString("device.discovery.device_address", device.getInetAddress().getHostAddress());

		String bonjourName = device.getBonjourName();

		if(!TextUtils.isEmpty(bonjourName))
		{
			bundle.putString("device.discovery.device_bonjour_name", bonjourName);
		}

		String bonjourDomain = device.getBonjourDomainName();

		if(!TextUtils.isEmpty(bonjourDomain))
		{
			bundle.putString("device.discovery.device_bonjour_domain_name", bonjourDomain);
		}

		String hostname = device.getHostname();

		if(!TextUtils.isEmpty(hostname))
		{
			bundle.putString("device.discovery.device_hostname", hostname);
		}

		String addressType = device.getAddressType().name();

		if(!TextUtils.isEmpty(addressType))
		{
			bundle.putString("device.discovery.type", addressType);
		}

		Bundle deviceAttribs = device.getAttributes();

		if(deviceAttribs.containsKey("note"))
		{
			String deviceLocationNote = deviceAttribs.getString("note");

			if(!TextUtils.isEmpty(deviceLocationNote))
			{
				bundle.putString("device.discovery.location_note", deviceLocationNote);
			}
		}

		if(deviceAttribs.containsKey("Duplex"))
		{
			String bonjourDuplex = deviceAttribs.getString("Duplex");

			// Only the exact value "T" gives true. Any other value gives false, and a missing key
			// leaves the flag out entirely.
			bundle.putBoolean("device.discovery.duplex", !TextUtils.isEmpty(bonjourDuplex) && TextUtils.equals(bonjourDuplex, "T"));
		}

		if(deviceAttribs.containsKey("Color"))
		{
			String bonjourColor = deviceAttribs.getString("Color");

			bundle.putBoolean("device.discovery.color", !TextUtils.isEmpty(bonjourColor) && TextUtils.equals(bonjourColor, "T"));
		}

		if(deviceAttribs.containsKey("Scan"))
		{
			String bonjourScan = deviceAttribs.getString("Scan");

			bundle.putBoolean("device.discovery.scan", !TextUtils.isEmpty(bonjourScan) && TextUtils.equals(bonjourScan, "T"));
		}

		if(deviceAttribs.containsKey("air"))
		{
			String airMode = deviceAttribs.getString("air");

			// Any value other than "none", including a null one, marks the device as needing
			// authentication; "none" or a missing key adds nothing.
			if(!TextUtils.equals(airMode, "none"))
			{
				bundle.putBoolean("device.discovery.needs_auth", true);
			}
		}

		if(deviceAttribs.containsKey("printer-icons-url"))
		{
			Object printerIconsURLCollection = deviceAttribs.get("printer-icons-url");

			if(printerIconsURLCollection != null)
			{
				// A single string is split on commas, so "a,b" becomes ["a", "b"]. Any other
				// non-null value is read as a string list, and an empty list adds nothing.
				if(printerIconsURLCollection instanceof String)
				{
					String iconsURLtring = (String)printerIconsURLCollection;

					if(!iconsURLtring.isEmpty())
					{
						String[] iconsURLs = iconsURLtring.split(",");

						bundle.putStringArray("device.discovery.icon_urls", iconsURLs);
					}
				}
				else
				{
					ArrayList<String> iconURLList = deviceAttribs.getStringArrayList("printer-icons-url");

					if(iconURLList != null && !iconURLList.isEmpty())
					{
						String[] iconURLs = iconURLList.toArray(new String[iconURLList.size()]);

						bundle.putStringArray("device.discovery.icon_urls", iconURLs);
					}
				}
			}
		}

		List<NetworkDevice> svcs = device.getServices();

		final ArrayList<String> serviceTypes = new ArrayList<String>();
		final ArrayList<Bundle> serviceAttributes = new ArrayList<Bundle>();

		if(svcs != null && !svcs.isEmpty())
		{
			Iterator<NetworkDevice> i = svcs.iterator();

			while(i.hasNext())
			{
				NetworkDevice service = i.next();

				serviceTypes.add(service.getServiceType());
				serviceAttributes.add(service.getAttributes());
			}
		}

		// Both lists are always put, and they are empty when the device has no services.
		bundle.putStringArrayList("network-device-services", serviceTypes);
		bundle.putParcelableArrayList("network-device-attributes", serviceAttributes);

		return bundle;
	}

	/**
	 * Stops in the same order as startDiscovery starts.
	 */
	public synchronized void stopDiscovery()
	{
		discoveryService.stop();
		dnsSdClient.stop();
		pingService.stopDiscovery();
	}

	/**
	 * Uses whatever serviceNames and serviceFilters hold now, and hands the ping list straight to
	 * the controller.
	 */
	public void startDiscovery(ArrayList<Bundle> arrayList)
	{
		discoveryService.start();
		dnsSdClient.start(context, PrintConstants.DNS_SD_SERVICE_TYPES, serviceNames, serviceFilters);
		pingService.startDiscovery(arrayList);
	}

	public void restartDiscovery(boolean stopActiveDiscoveryService, ArrayList<Bundle> pingDeviceList)
	{
		// The DNS-SD browser is stopped and started again, so filters changed since the last start
		// take effect.
		discoveryService.restart(stopActiveDiscoveryService);
		dnsSdClient.stop();
		dnsSdClient.start(context, PrintConstants.DNS_SD_SERVICE_TYPES, serviceNames, serviceFilters);
		pingService.restartDiscovery(pingDeviceList);
	}

	public void setServiceFilters(String[] serviceNames, String[] serviceFilters)
	{
		this.serviceNames = serviceNames;
		this.serviceFilters = serviceFilters;
	}

	/**
	 * Matches only when the channel is this handler's own channel (by identity or equals), or this
	 * handler has none, and both interface names resolve to the same interface. Two null lookups
	 * count as a match. Any IOException from the lookups yields false.
	 */
	public boolean matchesNetwork(ReplyChannel channel, String networkInterfaceName)
	{  					
		boolean matchesNetwork = false;

		if(callback == channel || callback == null || callback.equals(channel))
		{
			try
			{
				NetworkInterface src = NetworkInterfaceHelper.findInterface(context, this.networkInterfaceName);
				NetworkInterface dst = NetworkInterfaceHelper.findInterface(context, networkInterfaceName);

				if(src == dst || (src != null && src.equals(dst)))
				{
					matchesNetwork = true;
				}
			}
			catch(IOException e)
			{
			}
		}

		return matchesNetwork;
	}
}
