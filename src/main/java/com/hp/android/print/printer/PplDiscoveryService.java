package com.hp.android.print.printer;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.auth.EPrintAccountManager;
import com.hp.android.print.utils.GeoLocationHelper;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.StorageManager;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.directory.DirectoryList;
import com.hp.eprint.ppl.data.directory.Disclaimer;
import com.hp.eprint.ppl.data.directory.DisclaimerDisplayPolicy;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.ppl.data.service.ServiceList;
import com.hp.eprint.ppl.operation.ServiceDiscoveryOperation;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Handles PPL discovery intents one at a time on the IntentService worker thread, answering
 * through broadcasts.
 */
public class PplDiscoveryService extends IntentService{

	private static final String TAG = PplDiscoveryService.class.getName();

	private static final String NAME = PplDiscoveryService.class.getSimpleName();
	private static final String PREFIX = PplDiscoveryService.class.getPackage().getName();

	public static final String ACTION_FIND_SERVICE_BY_KEYWORDS = PREFIX + ".action.FIND_SERVICE_BY_KEYWORDS";
	public static final String ACTION_SERVICE_BY_KEYWORDS_FOUND = PREFIX + ".action.SERVICE_BY_KEYWORDS_FOUND";

	public static final String ACTION_UPDATE_DIRECTORY = PREFIX + ".action.UPDATE_DIRECTORY";

	public static final String EXTRA_SERVICE_LIST = PREFIX + ".extra.SERVICE_LIST";
	public static final String EXTRA_SERVICE_SEARCH_KEYWORDS = PREFIX + ".extra.SERVICE_SEARCH_KEYWORDS";



	public PplDiscoveryService(){
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String action = intent.getAction();
		if (action == null){
			Log.w(TAG, NAME + " started with no defined action. Quitting");
		}
		else {
			Log.d(TAG, NAME + " started with action " + action);

			// Suggested, single and nearby searches check activation and connectivity themselves,
			// so they sit before the shared check below.
			if (action.equals("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER")){ 
				findSuggestedService();
			}

			else if (action.equals("com.hpeprint.intent.action.FIND_SINGLE_PRINTER")){ 
				findSinglePrinter(intent);
			}

			else if (action.equals(ACTION_FIND_SERVICE_BY_KEYWORDS)){
				findServicesKeywords(intent);
			}

			else if (action.equals("com.hpeprint.intent.action.RESET_PRINTER_DATA")){
				// Refetches directories when the server is reachable, otherwise drops the cache so
				// stale directories are not kept.
				if (isActivated() && isConnected())
					fetchServerData();
				else
					deleteCachedData();
			}

			else if (action.equals("org.ralvino.intent.action.FIND_PRINTER")){
				findServicesNearby();
			}

			else if (!isActivated() || !isConnected()) {//Check for activation and Internet connectivity
				Log.d(TAG, "User is not activated or not connected to the Internet. Quitting");
			}
			else if (action.equals(ACTION_UPDATE_DIRECTORY)){
				updateDirectory(intent);
			}
		}
	}
	//IntentService functions end

	//Interface functions
	public static Bundle getIfAvailable(Service service){
		Bundle ret = null;
		Log.d(TAG, "Getting service if available");
		if (isActivated() && isConnected()){
			ServiceDiscoveryOperation serviceDiscovery = new ServiceDiscoveryOperation(getClientInfo());
			Service s = serviceDiscovery.getService(service.getUri());
			if (s != null){
				if (setDirectoryInfo(s)){
					ret = s.getIntentBundle();
				}
			}	
		}
		else {
			Log.d(TAG, "User is not activated or not connected to the Internet. Quitting");
		}
		return ret;
	}

	/**
	 * Looks up the directory named by the nested printer bundle; returns null when the id is
	 * unknown. A missing printer bundle throws.
	 */
	public static Bundle getDirectoryInfo(Bundle bundle){
		DirectoryList directoryList = getDirectoryList();
		String directoryId = bundle.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE").getString("DIRECTORY_ID");
		Directory d = directoryList.get(directoryId);
		Bundle ret = null;
		if (d == null){
			Log.e(TAG, "Directory id " + directoryId + " not found");
		}
		else {
			ret = d.getIntentBundle();
		}
		return ret;
	}
	//Interface functions end

	//Directory fetch
	private static void deleteCachedData(){
		Log.d(TAG, "Deleting cached data");
		StorageManager.delete(DirectoryList.class);
	}
	//Directory fetch end

	//Suggested printer functions
	private void findSuggestedService(){
		// No broadcast is sent in any failure case here, unlike the nearby search.
		if (!isConnected() || !isActivated())
			Log.d(TAG, "Not connected");
		else {
			Location location = GeoLocationHelper.getLocation();
			if (location == null) {
				Log.w(TAG, "Location is null. Cannot retrieve suggested service");
			}
			else {
				Service service = null;

				//Take the first nearby service as the suggested one
				if (service == null){
					ServiceDiscoveryOperation serviceDiscovery = new ServiceDiscoveryOperation(getClientInfo());
					List<Service> serviceList = serviceDiscovery.getServices(location);
					if (serviceList.size() > 0){
						service = serviceList.get(0);
					}
				}

				// A service whose directory is unknown is not suggested.
				if (service != null && setDirectoryInfo(service)){//If there was a nearby service and its directory really exists, communicate it
					Intent i = new Intent("com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
					i.putExtras(service.getIntentBundle());
					sendBroadcast(i);
				}
			}
		}
	}
	//Suggested printer functions end

	//Single printer functions
	private void findSinglePrinter(Intent i){
		if (!isConnected() || !isActivated()){
			Log.d(TAG, "Not connected");
		}
		else {
			Location location = GeoLocationHelper.getLocation();
			if (location == null){
				Log.w(TAG, "Location is null. Cannot retrieve suggested service");
			}
			else {
				String printerId = i.getStringExtra("com.hpeprint.intent.extra.PPL_PRINTER_ID");
				String directoryId = i.getStringExtra("com.hpeprint.intent.extra.PPL_PRINTER_DIRECTORY_ID");

				ServiceDiscoveryOperation serviceDiscovery = new ServiceDiscoveryOperation(getClientInfo());
				List<Service> serviceList = serviceDiscovery.getServices(location);

				Intent intent = null;
				// A match whose directory is unknown is skipped, and the search continues to the
				// not-found broadcast.
				for (Service s : serviceList){
					if (s.getId().equals(printerId) && s.getDirectoryId().equals(directoryId)){
						intent = new Intent("com.hpeprint.intent.action.SINGLE_PRINTER_FOUND");
						if (setDirectoryInfo(s)){
							intent.putExtras(s.getIntentBundle());
							sendBroadcast(intent);
							Log.d(TAG, "Single printer found: " + intent.getExtras());
							return;
						}
					}
				}

				//Printer not found
				Intent actualIntent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
				actualIntent.addCategory("com.hpeprint.intent.category.PPL");
				sendBroadcast(actualIntent);
				Log.d(TAG, "Single printer not found: " + printerId + ", " + directoryId);
			}
		}
	}
	//Single printer functions end

	//Nearby printer functions
	private void findServicesNearby(){
		Location location = GeoLocationHelper.getLocation();
		if (location == null || !isActivated() || !isConnected()){
			Log.d(TAG, "Cannot retrieve nearby services");
			Intent actualIntent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
			actualIntent.addCategory("com.hpeprint.intent.category.PPL");
			sendBroadcast(actualIntent);
			return;
		}

		ServiceDiscoveryOperation serviceDiscovery = new ServiceDiscoveryOperation(getClientInfo());
		List<Service> serviceList = serviceDiscovery.getServices(location);
		// Removes services without a known directory, so an all-unknown result also ends in
		// not-found.
		setDirectoryInfo(serviceList);

		if (serviceList.isEmpty()){
			Intent actualIntent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
			actualIntent.addCategory("com.hpeprint.intent.category.PPL");
			sendBroadcast(actualIntent);
		}
		else {
			Intent intent;
			for (Service service : serviceList){
				try {
					intent = new Intent("org.ralvino.intent.action.PRINTER_FOUND");
					intent.addCategory("com.hpeprint.intent.category.PPL");
					intent.putExtras(service.getIntentBundle());
					sendBroadcast(intent);
				}
				catch (Exception e){//Failed to retrieve Bundle
					Log.d(TAG, "Ignoring malformed PPL service: " + service.getDisplay(), e);
				}
			}
		}
	}
	//Nearby printer functions end

	//Find service by keywords functions
	private void findServicesKeywords(Intent intent){
		String keywords = intent.getStringExtra(EXTRA_SERVICE_SEARCH_KEYWORDS);

		Location location = GeoLocationHelper.getLocation();
		if (location == null)
			Log.d(TAG, "Location is null. Search by keywords will not consider user location");

		List<Service> serviceList = new ArrayList<Service>();
		if (isActivated() && isConnected()){
			ServiceDiscoveryOperation serviceDiscovery = new ServiceDiscoveryOperation(getClientInfo());
			serviceList.addAll(serviceDiscovery.getServices(location, keywords));
			setDirectoryInfo(serviceList);
		}

		Intent actualIntent = new Intent(ACTION_SERVICE_BY_KEYWORDS_FOUND);
		actualIntent.putParcelableArrayListExtra(EXTRA_SERVICE_LIST, (ArrayList<? extends Parcelable>) ServiceList.getIntentBundles(serviceList));
		sendBroadcast(actualIntent);
	}
	//Find service by keywords functions end

	//Directory functions
	//Fetch cloud data from the server and save it locally
	//For now it is just the directory list
	private static void fetchServerData(){
		fetchDirectoryList();
	}

	/**
	 * Marks the directory's disclaimers as accepted and persists the whole list; an unknown id
	 * only logs.
	 */
	private static void updateDirectory(Intent intent){
		//Setting disclaimers accepted flag
		String directoryId = intent.getStringExtra("DIRECTORY_ID");
		DirectoryList directoryList = getDirectoryList();
		Directory d = directoryList.get(directoryId);
		if (d == null){
			Log.w(TAG, "Directory \"" + directoryId + "\" not found while trying to persist disclaimers acceptance flag");
		}
		else {
			d.setDisclaimersAccepted(true);
			StorageManager.persist(directoryList, DirectoryList.class);
		}
	}

	//Sets the directory info to a service
	//If there is no directory in the storage, it fetches the directory from the server
	//Returns true iff the directory really exists
	private static boolean setDirectoryInfo(Service service){
		DirectoryList directoryList = getDirectoryList();
		// An empty stored list triggers one more server fetch.
		if (directoryList.size() == 0)//If storage has no directories, fetch them
			directoryList = fetchDirectoryList();
		Directory d = directoryList.get(service.getDirectoryId());
		service.setDirectory(d);
		return (d != null);
	}

	/**
	 * Removes from the caller's list every service whose directory is unknown; the list must
	 * support removal.
	 */
	private static void setDirectoryInfo(List<Service> serviceList){
		if (serviceList.size() != 0){
			DirectoryList  directoryList = getDirectoryList();
			if (directoryList.size() == 0)//If storage has no directories, fetch them
				directoryList = fetchDirectoryList();
			Directory d = null;
			for (Iterator<Service> i = serviceList.iterator(); i.hasNext();){
				Service s = i.next();
				d = directoryList.get(s.getDirectoryId());
				if (d != null)
					s.setDirectory(d);
				else
					i.remove();
			}
		}
	}

	/**
	 * Tries storage, then the server; fetches again if the result is still empty, so an empty
	 * server answer costs two calls.
	 */
	private static DirectoryList getDirectoryList(){
		DirectoryList ret = StorageManager.retrieve(DirectoryList.class);
		if (ret == null)
			ret = fetchDirectoryList();
		if (ret == null || ret.size() == 0)
			ret = fetchDirectoryList();
		return ret;
	}
	//Directory functions end

	//Fetch from server
	private static DirectoryList fetchDirectoryList(){
		ServiceDiscoveryOperation serviceDiscovery = new ServiceDiscoveryOperation(getClientInfo());
		List<Directory> directoryList = serviceDiscovery.getDirectories();
		updateDirectories(directoryList);
		DirectoryList ret = new DirectoryList(directoryList);
		StorageManager.persist(ret, DirectoryList.class);
		return ret;
	}
	//Fetch from server end

	//Copies the disclaimers accepted flag from the stored directories to the fetched ones,
	//so already accepted directories stay selected.
	//Skips a directory without tracked disclaimers, new to the storage,
	//or whose number of disclaimers or disclaimers changed
	private static void updateDirectories(List<Directory> directories){
		// Must run before the fetched list is persisted, or the stored flags are lost.
		if (directories.size() == 0)
			return;//Everything is empty. Nothing to compare
		DirectoryList storedDirList = StorageManager.retrieve(DirectoryList.class);
		if (storedDirList == null)
			return;//Everything is empty. Nothing to compare
		Directory d, storedDir;
		next:
		for (Iterator<Directory> i = directories.iterator(); i.hasNext(); ){
			d = i.next();
			if (d.getNumberOfDisclaimers() == 0)
				continue;//Nothing to check here
			if (d.getDisclaimerDisplayPolicy() == DisclaimerDisplayPolicy.ALWAYS)//Disclaimers always shown
				continue;
			storedDir = storedDirList.get(d.getId());
			//This is a new directory or the number of disclaimers changed
			if (storedDir == null || d.getNumberOfDisclaimers() != storedDir.getNumberOfDisclaimers())
				continue;
			Vector<Disclaimer> disclaimers = d.getDisclaimers().getList();
			Vector<Disclaimer> storedDisclaimers = storedDir.getDisclaimers().getList();
			Disclaimer disclaimer, storedDisclaimer;
			int limit = d.getNumberOfDisclaimers();
			// A changed disclaimer leaves this directory with the fetched flag.
			for (int j = 0; j < limit; j++){
				disclaimer = disclaimers.get(j);
				storedDisclaimer = storedDisclaimers.get(j);
				if (!TextUtils.equals(disclaimer.getTitle(), storedDisclaimer.getTitle()) || !TextUtils.equals(disclaimer.getText(), storedDisclaimer.getText()))
					continue next;//One disclaimer has changed
			}
			//Copy the acceptance flag from the stored directory
			d.setDisclaimersAccepted(storedDir.isDisclaimersAccepted());
		}
	}
	//Disclaimers functions end

	//Utility functions
	private static boolean isActivated(){
		return EPrintAccountManager.isDefaultAccountRegistered(EprintApplication.getAppContext());
	}

	private static boolean isConnected(){
		// Needs both a non Wi-Fi Direct connection and Internet reachability.
		return NetworkUtils.isConnectedAndNotWirelessDirect(EprintApplication.getAppContext()) && NetworkUtils.isConnectedToInternet(EprintApplication.getAppContext());
	}

	private static RemoteClientInfo getClientInfo(){
		return EPrintAccountManager.getDefaultAccount(EprintApplication.getAppContext());
	}
	//Utility functions end

	//Destruction
	@Override
	public void onDestroy(){
		Log.d(TAG, NAME + " destroyed");
		super.onDestroy();
	}
	//Destruction end

	//Receiver
	public static class Receiver extends ServiceReceiver {
		@Override
		protected Class<? extends android.app.Service> getServiceClass() {
			return PplDiscoveryService.class;
		}
	}
	//Receiver end
}
