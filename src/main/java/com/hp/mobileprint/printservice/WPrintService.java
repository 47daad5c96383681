/*
 * Runs a long-lived Android print service that takes print requests as Intents, either through
 * startService or through the Messenger handed out by onBind. IntentDispatcher works on the main
 * thread. It handles discovery, DNS validation, media lists and certificates itself, and forwards
 * every other request to JobHandler on a dedicated "JobThread". JobHandler turns each forwarded
 * message into a task on the shared taskExecutor pool. It also delivers job status back to every
 * registered client Messenger. Discovered devices are cached under fingerprint, product id and IP
 * keys, and the cache is cleared on each Wi-Fi change. The service stops itself after 60 seconds
 * with no jobs, no monitors and no keep-alive. onCreate must load native code and build jobHandler
 * before configureJni hands that handler to the native side.
 */
package com.hp.mobileprint.printservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.support.v4.util.Pair;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.c.a.e;
import com.hp.discovery.net.NetworkDevice;
import com.hp.discovery.net.callback.CompletionListener;
import com.hp.mobileprint.analytics.JobLogger;
import com.hp.mobileprint.cloud.http.HttpCloudRequester;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.oauth.OAuthSession;
import com.hp.mobileprint.common.PrintJobStatus;
import com.hp.mobileprint.common.PrintConstants;
import com.hp.mobileprint.common.job.PrintJob;
import com.hp.mobileprint.common.messaging.IncomingRequest;
import com.hp.mobileprint.common.messaging.MessengerChannel;
import com.hp.mobileprint.common.statusmonitor.StatusMonitor;
import com.hp.mobileprint.core.R;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.MediaSizes;
import com.hp.mobileprint.jni.WPrintPaperTrayMappings;
import com.hp.mobileprint.jni.WPrintPaperTypeMappings;
import com.hp.mobileprint.jni.WprintJNI;
import com.hp.mobileprint.jni.wPrintCallbackParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.tasks.BasePrintTask;
import com.hp.mobileprint.printservice.tasks.CancelAllJobsTask;
import com.hp.mobileprint.printservice.tasks.CancelJobTask;
import com.hp.mobileprint.printservice.tasks.DiscoveryHandler;
import com.hp.mobileprint.printservice.tasks.DnsValidationTask;
import com.hp.mobileprint.printservice.tasks.PluginIntentTask;
import com.hp.mobileprint.printservice.tasks.PrinterCapabilitiesStatusTask;
import com.hp.mobileprint.printservice.tasks.PrinterCapabilitiesTask;
import com.hp.mobileprint.printservice.tasks.PrinterInfoTask;
import com.hp.mobileprint.printservice.tasks.PrinterRegistrationTask;
import com.hp.mobileprint.printservice.tasks.PrinterStatusTask;
import com.hp.mobileprint.printservice.tasks.RenderPrintTask;
import com.hp.mobileprint.printservice.tasks.ResumeJobTask;
import com.hp.mobileprint.printservice.tasks.StartJobTask;
import com.hp.mobileprint.printservice.tasks.StartStatusMonitorTask;
import com.hp.mobileprint.printservice.tasks.StopStatusMonitorTask;
import com.hp.mobileprint.printservice.tasks.StoreCertificateTask;
import com.hp.mobileprint.printservice.tasks.ValidateUserTask;
import com.hp.mobileprint.utils.NetworkDeviceUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class WPrintService extends Service
{
  /**
   * Clients set one of these as the Intent action. IntentDispatcher maps most of them to a
   * JobHandler message and answers a few directly. ACTION_GET_PRINT_SERVICE is acted on only by
   * onBind and onRebind; onStartCommand records its startId and does nothing else with it.
   */
  public static final String ACTION_GET_PRINT_SERVICE             = "org.ralvino.intent.ACTION_GET_PRINT_SERVICE";
  public static final String ACTION_GET_PRINT_OPTIONS             = "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS";
  public static final String ACTION_GET_PRINT_OPTIONS_AND_STATUS  = "org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS";
  public static final String ACTION_GET_FINAL_PRINT_SETTINGS      = "org.ralvino.intent.ACTION_GET_FINAL_PRINT_SETTINGS";
  public static final String ACTION_RESUME_PRINT_JOB              = "org.ralvino.intent.ACTION_RESUME_PRINT_JOB";
  public static final String ACTION_CANCEL_PRINT_JOB              = "org.ralvino.intent.ACTION_CANCEL_PRINT_JOB";
  public static final String ACTION_CANCEL_ALL_PRINT_JOBS         = "org.ralvino.intent.ACTION_CANCEL_ALL_PRINT_JOBS";
  public static final String ACTION_PRINT                         = "org.ralvino.intent.ACTION_PRINT";
  public static final String ACTION_VALIDATE_USER                 = "org.ralvino.intent.ACTION_VALIDATE_USER";
  public static final String ACTION_REGISTER_STATUS_RECEIVER      = "org.ralvino.intent.ACTION_REGISTER_STATUS_RECEIVER";
  public static final String ACTION_UNREGISTER_STATUS_RECEIVER    = "org.ralvino.intent.ACTION_UNREGISTER_STATUS_RECEIVER";
  public static final String ACTION_RETURN_PRINT_JOB_STATUS       = "org.ralvino.intent.ACTION_RETURN_PRINT_JOB_STATUS";
  public static final String ACTION_START_DEVICE_DISCOVERY        = "org.ralvino.intent.ACTION_START_DEVICE_DISCOVERY";
  public static final String ACTION_STOP_DEVICE_DISCOVERY         = "org.ralvino.intent.ACTION_STOP_DEVICE_DISCOVERY";
  public static final String ACTION_VALIDATE_DNS_SETTINGS         = "org.ralvino.intent.ACTION_VALIDATE_DNS_SETTINGS";
  public static final String ACTION_CANCEL_VALIDATE_DNS_SETTINGS  = "org.ralvino.intent.ACTION_CANCEL_VALIDATE_DNS_SETTINGS";
  public static final String ACTION_GET_MEDIA_LIST                = "org.ralvino.intent.ACTION_GET_MEDIA_LIST";
  public static final String ACTION_GET_PRINTER_STATUS            = "org.ralvino.intent.ACTION_GET_PRINTER_STATUS";
  public static final String ACTION_START_MONITORING_PRINTER_STATUS = "org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS";
  public static final String ACTION_STOP_MONITORING_PRINTER_STATUS = "org.ralvino.intent.ACTION_STOP_MONITORING_PRINTER_STATUS";
  public static final String ACTION_GET_SUPPLIES_HANDLING_INTENT  = "org.ralvino.intent.ACTION_GET_SUPPLIES_HANDLING_INTENT";
  public static final String ACTION_STORE_CERTIFICATE             = "org.ralvino.intent.ACTION_STORE_CERTIFICATE";
  public static final String ACTION_IDENTIFY_PRINTER              = "org.ralvino.intent.ACTION_IDENTIFY_PRINTER";

  /**
   * Actions of the reply Intents that IntentDispatcher sends straight to a request's replyTo
   * Messenger, without passing through the job thread.
   */
  public static final String ACTION_RETURN_DNS_VALIDATION_IN_PROGRESS = "org.ralvino.intent.ACTION_RETURN_DNS_VALIDATION_IN_PROGRESS";
  public static final String ACTION_RETURN_CANCEL_VALIDATE_DNS_SETTINGS = "org.ralvino.intent.ACTION_RETURN_CANCEL_VALIDATE_DNS_SETTINGS";
  public static final String ACTION_RETURN_GET_MEDIA_LIST         = "org.ralvino.intent.ACTION_RETURN_GET_MEDIA_LIST";
  public static final String ACTION_RETURN_STORE_CERTIFICATE      = "org.ralvino.intent.ACTION_RETURN_STORE_CERTIFICATE";

  private static final String LOG_TAG           = "wprint";
  /**
   * Suffixes that loadWprintLibraries appends to the prefix read from
   * R.string.wprint_library_prefix. With a prefix "abc", the cjson entry becomes "abccjson".
   */
  private static final String CJSON_LIBRARY     = "cjson";
  private static final String BSNMP_LIBRARY     = "bsnmp";
  private static final String EXPAT_LIBRARY     = "expat";
  private static final String CUPS_LIBRARY      = "cups";
  private static final String JPEG_LIBRARY      = "jpeg";
  private static final String MUPDF_LIBRARY     = "mupdf";
  private static final String PDFIUM_LIBRARY    = "pdfium";

  public  static       int[] PORT_CHECK_ORDER   = PrintConstants.PORT_CHECK_ORDER_DEFAULT;

  /**
   * Process-wide value shared by every thread. Each time JobHandler handles a message that carries
   * an Intent, applyProtocolOverride resets it to -1 and then sets it from preferences and the
   * Intent's extras. It stays -1 only when no service instance is reachable and the Intent carries
   * no override.
   */
  public  static       int  protocol = -1;

  private JobHandler jobHandler;
  private IntentDispatcher dispatcher;
  private Messenger messenger;
  private PrinterLib jni;
  public  File debugDirectory;

  /**
   * Latest startId from onStartCommand. stopSelf(int) stops the service only when this id is still
   * the newest start request, so a start that arrives after the idle stop was scheduled keeps the
   * service alive.
   */
  private int lastStartId = 0;

  /**
   * printMode is 2 whenever debugDirectory exists and defaultMode otherwise. defaultMode is 2 for
   * a debuggable app and 7 otherwise. IntentDispatcher re-checks this on every request and calls
   * jni.setDebugMode only when the value changes.
   */
  private int printMode   = 0;
  private int defaultMode = 0;

  /**
   * Posted on dispatcher by scheduleIdleStop and removed by cancelIdleStop, so at most one idle
   * stop is pending at any time.
   */
  private Runnable stopSelfRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      stopSelf(lastStartId);
    }
  };

  /**
   * One map holds three kinds of keys. A fingerprint key and an IP-address key each map to a
   * one-element list. A product-id key maps to a list that can hold several devices sharing that
   * product id at different addresses. Reads and writes in this class hold the map's own monitor.
   */
  private final HashMap<String,List<NetworkDevice>> deviceCache = new HashMap<String,List<NetworkDevice>>();

  /**
   * Static, so the load sequence in loadWprintLibraries runs at most once per process, even when
   * several service instances are created.
   */
  private static AtomicBoolean mLibrariesLoaded = new AtomicBoolean(false);
  private static final int MAX_DEVICES_PER_TYPE = 10;
  /**
   * With MAX_DEVICES_PER_TYPE = 10, the core pool is 11 threads and the maximum pool is 11 * 2 - 1
   * = 21 threads.
   */
  private static final int CORE_POOL_SIZE       = MAX_DEVICES_PER_TYPE + 1;
  private static final int MAX_POOL_SIZE        = CORE_POOL_SIZE * 2 - 1;

  /**
   * Passes each name and the context to e.a in a fixed order: four names without the prefix first,
   * then the prefixed names, a PDF name, and the bare prefix last. Only an UnsatisfiedLinkError
   * from the bare prefix is rethrown to the caller; the optional groups are logged and skipped.
   */
  public static void loadWprintLibraries(final String wPrintLibName, Context context)
  {
    Log.d(LOG_TAG, "Enter loadWprintLibraries");
    // getAndSet(true) is atomic, so only the first caller in the process sees false and runs the
    // sequence. Concurrent or later callers only log.
    if (!mLibrariesLoaded.getAndSet(true))
    {
      Log.d(LOG_TAG, "mLibrariesLoaded was false, try to load libraries");

      try
      {
        // adding GNUTLS related Libraries
        e.a(context, "gmp");
        e.a(context, "nettle");
        e.a(context, "hogweed");
        e.a(context, "gnutls");
      }
      catch (UnsatisfiedLinkError e)
      {
        Log.e(LOG_TAG, "did not find GNUTLS libraries");
        e.printStackTrace();
      }

      // These five calls are not wrapped in a try, so an UnsatisfiedLinkError from any of them
      // leaves this method at once and reaches onCreate.
      e.a(context, wPrintLibName + CJSON_LIBRARY);
      e.a(context, wPrintLibName + BSNMP_LIBRARY);
      e.a(context, wPrintLibName + EXPAT_LIBRARY);
      e.a(context, wPrintLibName + CUPS_LIBRARY);
      e.a(context, wPrintLibName + JPEG_LIBRARY);


      // Records whether either PDF variant succeeded. pdfium is tried first and mupdf only when
      // pdfium failed. When both fail, only a log line results and the method continues.
      boolean pdfSupportPresent = false;

      try
      {
        e.a(context, wPrintLibName + PDFIUM_LIBRARY);
        pdfSupportPresent = true;
      }
      catch (UnsatisfiedLinkError e)
      {
        Log.e(LOG_TAG, "did not find pdfium lib");
      }

      if (!pdfSupportPresent)
      {
        try
        {
          e.a(context, wPrintLibName + MUPDF_LIBRARY);
          pdfSupportPresent = true;
        }
        catch (UnsatisfiedLinkError e)
        {
          Log.e(LOG_TAG, "did not find mupdf lib");
        }
      }

      if (!pdfSupportPresent)
      {
        Log.d(LOG_TAG, "no PDF support");
      }

      try
      {
        // The bare prefix comes last, after every name that precedes it. A failure here is logged
        // and rethrown, so the service cannot be created without it.
        e.a(context, wPrintLibName);
      }
      catch (UnsatisfiedLinkError e)
      {
        Log.d(LOG_TAG, "Not able to load native library");
        e.printStackTrace();
        throw e;
      }
    }
    else
    {
      Log.d(LOG_TAG, "mLibrariesLoaded was true, so libs should already be loaded");
    }
  }

  /**
   * Names pool threads "wPrintTask #1", "wPrintTask #2" and so on. The counter is never reset, so
   * numbers keep growing as threads above the core size time out and are replaced.
   */
  private static final ThreadFactory    threadFactory = new ThreadFactory()
  {
    private final AtomicInteger threadCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r)
    {
      return new Thread(r, "wPrintTask #" + threadCount.getAndIncrement());
    }
  };

  /**
   * The bounded queue decides when the pool grows. Up to 11 tasks get core threads, the next 128
   * wait in the queue, and only then do extra threads start, up to 21. The next task is rejected,
   * so 21 + 128 = 149 tasks can be in flight before rejection. Threads above the core size exit
   * after 1 second idle.
   */
  private static final BlockingQueue<Runnable> taskQueue     = new LinkedBlockingQueue<Runnable>(128);
  public  static final Executor                      taskExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1,
                                                                                      TimeUnit.SECONDS, taskQueue, threadFactory);

  /**
   * Returns true when the task was handed to taskExecutor, or to execute() below Honeycomb.
   * Returns false only when the pool rejected it, after letting the task report the rejection
   * itself. The monitor start and stop cases in JobHandler use this result to decide whether to
   * wait on a lock.
   */
  private static <T extends BasePrintTask> boolean executeTask(T task)
  {
    boolean didExecute = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
     {
      try
      {
        task.executeOnExecutor(taskExecutor, new Void[0]);
      }
      catch (RejectedExecutionException e)
      {
        Log.e(LOG_TAG, "RejectedExecutionException received");
        task.reportRejectedExecution();
        return didExecute;
      }
    }
    else
    {
      task.execute(new Void[0]);
    }
    return true;
  }

  /**
   * Needs jobHandler and debugDirectory already set, because it passes the handler to jni.startJob
   * and checks the directory for the debug mode. onCreate calls it only after both exist.
   */
  private void configureJni()
  {
    // request application info from the package manager
    ApplicationInfo appInfo = getApplicationInfo();
    if (appInfo == null) throw new NullPointerException("appInfo is null!");

    // store the default debug mode for this app
    defaultMode = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? 2 : 7;

    // set and pass thru the current debug mode
    printMode = (debugDirectory.exists()) ? 2 : defaultMode;
    jni.setDebugMode(printMode);

    // for older devices getting the total memory API isn't available, so use available as fallback.
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
    manager.getMemoryInfo(memInfo);
    // totalMem exists only from Jelly Bean on. Older releases pass available memory instead, which
    // is usually a smaller figure than the total.
    long ram = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? memInfo.totalMem : memInfo.availMem;

    // The native side receives jobHandler here. JobHandler.jobCallback is marked @Keep and turns a
    // (what, params) pair into a MSG_STATUS_CALLBACK message on the job thread.
    jni.startJob(ram, jobHandler);

    jni.setApplicationId(getString(R.string.wprint_application_id));
    jni.setDefaultMediaSize(getString(R.string.default_media_size_name));
  }

  /**
   * Called at the start of every JobHandler message, so any work on the job thread stops the
   * pending idle countdown. Synchronized on the service together with scheduleIdleStop, so the two
   * never interleave.
   */
  private synchronized void cancelIdleStop()
  {
    dispatcher.removeCallbacks(stopSelfRunnable);
  }

  /**
   * Removes before reposting, so the 60 000 ms countdown restarts from now and never doubles up. A
   * request arriving 50 seconds in pushes the stop to 60 seconds after that request.
   */
  private synchronized void scheduleIdleStop()
  {
    cancelIdleStop();
    dispatcher.postDelayed(stopSelfRunnable, IDLE_STOP_DELAY_MS);
  }

  /**
   * Both Wi-Fi actions trigger wifiReceiver. onDestroy unregisters it.
   */
  private void registerWifiReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    registerReceiver(wifiReceiver, filter);
  }

  public NetworkDevice findDevice(String productId, String ipAddress, String fingerprint)
  {
    NetworkDevice device = null;

    // The lock is reentrant, which allows addNetworkDevice to call this while already holding
    // deviceCache.
    synchronized (deviceCache)
    {
      List<NetworkDevice> deviceList = null;

      //check by fingerprint if available
      if(fingerprint != null)
      {
        deviceList = deviceCache.get(fingerprint);
        if (deviceList != null && !deviceList.isEmpty())
        {
          return deviceList.get(0);
        }
      }

      // check by productId
      if(productId != null)
      {
        deviceList = deviceCache.get(productId);
      }
      // When productId is null, deviceList still holds the fingerprint lookup, which is null or
      // empty at this point, so the loop finds nothing.
      if(deviceList != null)
      {
        for (NetworkDevice device1 : deviceList)
        {
          // TextUtils.equals treats two nulls as equal, so a null ipAddress matches a cached
          // device whose address is also null.
          if (TextUtils.equals(ipAddress, device1.getAddress()))
          {
            return device1;
          }
        }
      }
      // next, check by IP address (synchronized so this can't clear before we pull entries out)
      deviceList = deviceCache.get(ipAddress);

      if (deviceList != null && !deviceList.isEmpty())
      {
        device = deviceList.get(0);
      }
    }

    return device;
  }

  public PrinterLib getJni()
  {
    return jni;
  }

  /**
   * A newcomer replaces a matching cached device only when it has at least as many discovery
   * results; ties go to the newcomer. Example: the cached device has 2 discoveries and the new one
   * has 1, so the call logs and returns. With 2 or 3, the old device is removed and the new one is
   * stored under its fingerprint, product id and IP keys.
   */
  public void addNetworkDevice(NetworkDevice newDevice)
  {
    synchronized (deviceCache)
    {
      String productId = newDevice.getProductId();
      String location = newDevice.getInetAddress().getHostAddress();
      String fingerprint = newDevice.getFingerprint();

      List<NetworkDevice> discoveries = newDevice.getDiscoveries();

      // discoveries must hold at least one entry, because the log at the end reads the element at
      // size - 1.
      int numberOfDiscoveries = discoveries.size();

      //find matching device (if possible)
      NetworkDevice currentDevice = findDevice(productId, location, fingerprint);

      if(currentDevice == null || numberOfDiscoveries >= currentDevice.getDiscoveries().size())
      {
        // removeNetworkDevice clears the old product-id entry and IP key. The old fingerprint key
        // is replaced only when the newcomer has a non-empty fingerprint.
        if (currentDevice != null) removeNetworkDevice(currentDevice);
        if (!TextUtils.isEmpty(fingerprint))
        {
          List<NetworkDevice> deviceList = new ArrayList<>();
          deviceList.add(newDevice);
          deviceCache.put(fingerprint, deviceList);
        }
      }
      else{
        Log.d(LOG_TAG, "addNetworkDevice(): skipping replace for ip=" + location + " because current NetworkDevice has more discovery results");
        return;
      }
      // Appends to the existing list instead of replacing it, so one product id can list devices
      // at several addresses.
      if (!TextUtils.isEmpty(productId))
      {
        List<NetworkDevice> deviceList = deviceCache.get(productId);
        if (deviceList == null)
        {
          deviceList = new ArrayList<NetworkDevice>();
        }
        deviceList.add(newDevice);
        deviceCache.put(productId, deviceList);
      }

      // Each IP key always maps to a fresh one-element list, so a new device at an address drops
      // whatever was cached there.
      if (!TextUtils.isEmpty(location))
      {
        List<NetworkDevice> deviceList = new ArrayList<NetworkDevice>();
        deviceList.add(newDevice);
        deviceCache.put(location, deviceList);
      }

      // Logs the last discovery result's protocol, port, resource path and priority. With three
      // results, it logs the third.
      NetworkDevice discoveryDevice = discoveries.get(numberOfDiscoveries-1);
      Log.v(LOG_TAG, "Added NetworkDevice[" + numberOfDiscoveries + "]:  protocol=" + discoveryDevice.getDiscoveryProtocol() +
        ", ip=" + location + ", port=" + discoveryDevice.getPort() + ", resourcePath=" +
        NetworkDeviceUtils.getResourcePath(discoveryDevice) + ", priority=" + NetworkDeviceUtils.getPriority(discoveryDevice));
    }
  }

  /**
   * Hands the status to the job thread, so all job-status updates and deliveries to clients happen
   * in one order on one thread.
   */
  public void postStatus(PrintJobStatus status)
  {
    jobHandler.postJobStatus(status);
  }
  public void postMonitorStatus(String monitorKey, PrintJobStatus status) { this.jobHandler.postMonitorStatus(monitorKey, status); }

  public JobHandler getJobHandler()
  {
    return this.jobHandler;
  }

  /**
   * 60 000 ms, the delay scheduleIdleStop uses before stopSelfRunnable runs.
   */
  private static final int IDLE_STOP_DELAY_MS = 60000;

  /**
   * The product-id list loses only this device, found with List.remove(Object); other devices
   * under that product id stay. The IP key is dropped whole, and any fingerprint key is left in
   * place.
   */
  public void removeNetworkDevice(NetworkDevice device)
  {
    synchronized (deviceCache)
    {
      String productId = device.getProductId();

      if (!TextUtils.isEmpty(productId))
      {
        List<NetworkDevice> list = deviceCache.get(productId);
        if (list != null)
        {
          list.remove(device);
        }
      }

      String location = device.getInetAddress().getHostAddress();

      if (!TextUtils.isEmpty(location))
      {
        deviceCache.remove(location);
      }
    }
  }

  /**
   * Only ACTION_GET_PRINT_SERVICE gets the Messenger binder; any other Intent gets null. The
   * service also starts itself, so it keeps running as a started service after clients unbind,
   * until the idle stop ends it.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    IBinder binder = null;
    if (intent != null && TextUtils.equals(intent.getAction(), ACTION_GET_PRINT_SERVICE))
    {
      Intent startServiceIntent = new Intent(this, WPrintService.class);
      startServiceIntent.setAction(intent.getAction());
      startService(startServiceIntent);

      // Drops any queued keep-alive or audit message, so the state set by this bind is the latest
      // one applied.
      dispatcher.removeMessages(IntentDispatcher.MSG_NO_IDLE);
      dispatcher.removeMessages(IntentDispatcher.MSG_PROTOCOL_AUDIT);

      // Put at the front, so keep-alive is forwarded to the job thread before requests already
      // queued on the dispatcher.
      dispatcher.sendMessageAtFrontOfQueue(dispatcher.obtainMessage(IntentDispatcher.MSG_NO_IDLE, intent));

      binder = messenger.getBinder();
    }
    return binder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    jni = new WprintJNI();
    // The path is external storage, then the debug directory name, then the package name. Creating
    // or deleting this directory switches debug mode on the next dispatched request, with no
    // restart.
    debugDirectory = new File(Environment.getExternalStorageDirectory() + File.separator +
      getString(R.string.wprint_debug_directory) + File.separator + getPackageName());
    dispatcher = new IntentDispatcher(this);
    messenger = new Messenger(dispatcher);

    // make sure native code is loaded
    String wPrintLibName = getResources().getString(R.string.wprint_library_prefix);
    // Runs before JobHandler and configureJni touch jni. A load failure is rethrown by
    // loadWprintLibraries and aborts onCreate.
    loadWprintLibraries(wPrintLibName, this);

    // create the thread that will handle print jobs
    HandlerThread thread = new HandlerThread("JobThread");
    thread.start();
    // Job messages run on their own looper, so blocking waits in JobHandler (monitor start and
    // stop) never stall the main thread.
    jobHandler = new JobHandler(this, thread.getLooper(), jni);
    
    // initialize the wPrint debug and job subsystems
    configureJni();

    // What 0 matches no case in JobHandler. With no keep-alive, jobs or monitors, it only runs the
    // end-of-message check, which starts the first 60-second idle countdown.
    jobHandler.sendEmptyMessage(0);
    
    registerWifiReceiver();

    JobLogger.initialize(this);
  }

  /**
   * Tears down in reverse of setup: discovery and DNS work first, then the job looper, then the
   * native side, then the Wi-Fi receiver.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    dispatcher.stopDiscovery();
    dispatcher.cancelDnsValidation();
    // Looper.quit discards messages still queued on the job thread, so pending statuses and
    // requests are dropped.
    jobHandler.quit();
    jni.shutdown();
    // stop listening for Wi-Fi state changes
    unregisterReceiver(wifiReceiver);
  }

  /**
   * Called because onUnbind returns true. A returning client reuses the binder from onBind, and
   * keep-alive is restored the same way as in onBind.
   */
  @Override
  public void onRebind(Intent intent)
  {
    if (intent != null && TextUtils.equals(intent.getAction(), ACTION_GET_PRINT_SERVICE))
    {
      Intent startServiceIntent = new Intent(this, WPrintService.class);
      startServiceIntent.setAction(intent.getAction());

      dispatcher.removeMessages(IntentDispatcher.MSG_NO_IDLE);
      dispatcher.removeMessages(IntentDispatcher.MSG_PROTOCOL_AUDIT);

      dispatcher.sendMessageAtFrontOfQueue(dispatcher.obtainMessage(IntentDispatcher.MSG_NO_IDLE, intent));
    }
  }

  /**
   * A null intent, as the system sends when it restarts a sticky service, only starts the idle
   * countdown. ACTION_GET_PRINT_SERVICE, sent by onBind itself, only updates lastStartId. Every
   * other Intent goes to the dispatcher as MSG_MESSAGE.
   */
  @Override
  public int onStartCommand(Intent intent, int flags,int startId)
  {
    lastStartId = startId;
    int status = super.onStartCommand(intent, flags, startId);

    if (intent == null)
    {
      scheduleIdleStop();
    }
    else if (!TextUtils.equals(intent.getAction(), ACTION_GET_PRINT_SERVICE))
    {
      dispatcher.sendMessage(dispatcher.obtainMessage(IntentDispatcher.MSG_MESSAGE, intent));
    }
    return status;
  }

  /**
   * The audit message carries no Intent. The dispatcher therefore schedules the idle stop and
   * forwards MSG_PROTOCOL_AUDIT, which clears keepAlive on the job thread, so the service can stop
   * 60 seconds after the last client leaves.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    dispatcher.removeMessages(IntentDispatcher.MSG_PROTOCOL_AUDIT);
    dispatcher.removeMessages(IntentDispatcher.MSG_NO_IDLE);
    dispatcher.sendMessageAtFrontOfQueue(dispatcher.obtainMessage(IntentDispatcher.MSG_PROTOCOL_AUDIT));

    return true; // request rebind when clients reconnect
  }

  /**
   * Runs on JobThread and holds the state of active jobs, client status receivers, statuses
   * waiting for their job, and status monitors. Request messages become tasks on taskExecutor.
   * Status messages are applied and fanned out here. After each message it decides whether the
   * service may start its idle countdown.
   */
  public static class JobHandler extends Handler
  {
    public  static final int MSG_TERMINATE               = 1;
    public  static final int MSG_RENDER_PAGES            = 2;
    public  static final int MSG_RENDER_FINAL            = 3;
    public  static final int MSG_SEND_PAGES              = 4;
    public  static final int MSG_CANCEL_JOB              = 5;
    public  static final int MSG_RESUME_JOB              = 6;
    public  static final int MSG_STATUS_CALLBACK         = 7;
    public  static final int MSG_CANCEL_ALL_PRINT_JOBS   = 8;
    public  static final int MSG_REGISTER_RECEIVER       = 9;
    public  static final int MSG_UNREGISTER_RECEIVER     = 10;
    /**
     * MSG_NO_IDLE (13) and MSG_PROTOCOL_AUDIT (18) have the same values as IntentDispatcher's
     * constants of the same names.
     */
    public  static final int MSG_NO_IDLE                 = 13;
    public  static final int MSG_GET_PRINTER_STATUS      = 14;
    public  static final int MSG_START_MONITOR_PRINTER_STATUS = 15;
    public  static final int MSG_STOP_MONITOR_PRINTER_STATUS = 16;
    public  static final int MSG_MONITOR_STATUS_CALLBACK     = 17;
    public  static final int MSG_PROTOCOL_AUDIT          = 18;
    public  static final int MSG_FLUSH_STATUSES          = 19;
    public  static final int MSG_GET_SUPPLIES_HANDLING_INTENT= 20;
    public  static final int MSG_GET_FINAL_PRINT_SETTINGS_AND_PRINTER_STATUS = 21;
    private static final int MSG_UPDATE_CAPABILITIES         = 22;
    public  static final int MSG_VALIDATE_USER               = 23;
    public  static final int MSG_REGISTER_PRINTER            = 24;


    /**
     * The idle check at the end of handleMessage schedules a stop only while this count is 0.
     */
    private AtomicInteger activeJobCount = new AtomicInteger(0);

    // thread safe queue of jobs
    private final LinkedList<PrintJob> jobs               = new LinkedList<PrintJob>();
    /**
     * Client Messengers registered through MSG_REGISTER_RECEIVER. Each job status is sent to all
     * of them, and any that throws RemoteException is dropped.
     */
    private final LinkedList<Messenger> messengers = new LinkedList<Messenger>();

    /**
     * Statuses whose job was not in jobs when they arrived. They are retried on each status
     * callback and on MSG_FLUSH_STATUSES. Only the job thread touches this list.
     */
    private ArrayList<PrintJobStatus> pendingStatuses = new ArrayList<PrintJobStatus>();

    /**
     * Keyed by monitor key. postMonitorStatus resolves its key here, and a non-empty map blocks
     * the idle stop.
     */
    public ConcurrentHashMap<String, StatusMonitor> monitors = new ConcurrentHashMap<String, StatusMonitor>();

    public final Object monitorLock = new Object();

    /**
     * Set by MSG_NO_IDLE and cleared by MSG_PROTOCOL_AUDIT. While true, no idle stop is scheduled,
     * whatever the job count.
     */
    private boolean keepAlive = false;

    // weak reference to service so we don't hold up GC
    private final WeakReference<WPrintService> serviceRef;
    /**
     * Created once in the constructor and passed to every task that takes them, so all tasks share
     * the same two client objects.
     */
    private AuthSession cloudJobClient;
    private CloudRequester cloudPrinterClient;

    private PrinterLib jni;
    
    public JobHandler(WPrintService instance, Looper looper, PrinterLib jni)
    {
      super(looper);
      serviceRef = new WeakReference<WPrintService>(instance);
      this.jni = jni;
      initClients();
    }

    /**
     * Resets protocol to -1, then reads the protocol preference, using the
     * R.string.default__protocol value when the preference is unset. An int extra
     * "protocol-override" wins over both. Example: the stored preference is "3"; an Intent
     * carrying protocol-override 5 gives 5, and one without it gives 3. The preference string must
     * parse as an int, or parseInt throws.
     */
    private void applyProtocolOverride(Intent intent, WPrintService instance)
    {
      protocol = -1;
      Resources resources;
      if( instance != null)
      {
        resources = instance.getResources();
        // Turns the resource id into its full name and resolves that name again in this package,
        // then reads the string under the resulting id as the fallback.
        String protocolMacro = instance.getResources().getResourceName(R.string.default__protocol);
        int protocolResource = resources.getIdentifier(protocolMacro,"string",instance.getPackageName());
        protocol = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(instance).getString(instance.getString(R.string.preference_key__protocol),resources.getString(protocolResource)) );
      }
      // did the bundle come with a protocol override?
      Bundle bundle = intent.getExtras();
      if (bundle != null && bundle.containsKey("protocol-override"))
      {
        protocol = intent.getIntExtra("protocol-override", protocol);
      }
    }

    /**
     * Returns true once a job with the status's job id is found, whether or not any client
     * receives the message. False means the caller keeps the status pending. A status with a job
     * state becomes the job's status and removes the job when done. A status with an empty state
     * is stored as the job's last status instead. Clients get ACTION_RETURN_PRINT_JOB_STATUS
     * carrying the job handle.
     */
    private boolean updateJobStatus(PrintJobStatus status)
    {
      Bundle extras = null;
      // Looks up by job id only. A null status also leaves job null and yields false.
      PrintJob  job    = findJob((status != null) ? status.getJobID() : null, null);
      boolean complete = false;

      if (job != null)
      {
        if (status != null)
        {//update our job model with the status bundle
          extras = status.getStatusBundle();           
          if (!TextUtils.isEmpty(status.getJobState()))
          { 
            job.setStatus(status);

            // if this is a terminal status, remove the job from the active job list
            if (status.isJobDone())
            {
              // jobs is shared with addJob and findJob, which other threads may call, so removal
              // holds its lock.
              synchronized (jobs)
              {
                jobs.remove(job);
              }
            }

            // allow print job to fill the status bundle
            if (job.getStatus() != null)
              job.getStatus().fillInStatusBundle(extras);

            // log final print job state
            if (extras.containsKey("print-job-done-result"))
              JobLogger.logEvent( "job-state", "print-job-done",
                extras.getString("print-job-done-result") );
          }
          else
          { job.setLastStatus(status);
          
            // allow job to fill the status bundle
            if (job.getLastStatus() != null)
              job.getLastStatus().fillInStatusBundle(extras);
          }
        }

        // Each registered Messenger gets the same Intent as the obj of a message whose what is 0.
        Intent outIntent = new Intent(ACTION_RETURN_PRINT_JOB_STATUS);

        if (extras != null)
        {
          extras.putString("print-job-handle", job.getJobHandle());
          outIntent.putExtras(extras);
        }

        complete = true;

        synchronized (messengers)
        {
          // Failed Messengers are collected and removed after the loop, because removing during
          // the for-each would throw ConcurrentModificationException.
          List<Messenger> bad = new ArrayList<Messenger>();

          for (Messenger msg : messengers)
          {
            try
            {
              msg.send(Message.obtain(null, 0, outIntent));
            }
            catch (RemoteException ex)
            {
              bad.add(msg);
            }
          }
          messengers.removeAll(bad);
        }
      }

      return complete;
    }

    private void initClients()
    {
      cloudPrinterClient = new HttpCloudRequester();
      cloudJobClient = new OAuthSession();
    }
    
    /**
     * Retries every pending status against the job list and removes those that found their job.
     * Example: pending holds A for job 1 and B for job 2, and only job 1 is registered now. A is
     * delivered and removed, and B stays. Removal runs in a second loop, because the first loop
     * iterates the same list.
     */
    private void flushCompletedStatuses()
    {
      ArrayList<PrintJobStatus> completed = new ArrayList<PrintJobStatus>();

      for (PrintJobStatus status : pendingStatuses)
      {
        if (updateJobStatus(status)) completed.add(status);
      }

      for (PrintJobStatus status : completed)
      {
        pendingStatuses.remove(status);
      }
    }

    @Keep
    private void jobCallback(int what, wPrintCallbackParams params)
    {
      sendMessage(obtainMessage(MSG_STATUS_CALLBACK, what, 0, params));
    }

    /**
     * Matches on job id or on job handle, whichever is non-empty, and returns the first match in
     * insertion order. When both are empty it returns null without taking the lock.
     */
    public PrintJob findJob(String jobId, String jobHandle)
    {

      PrintJob job = null;
      if (!TextUtils.isEmpty(jobId) || !TextUtils.isEmpty(jobHandle))
      {
        synchronized (jobs)
        {
          for (PrintJob myJob : jobs)
          {

            if (!TextUtils.isEmpty(jobId) && myJob.getJobId().equals(jobId) || !TextUtils.isEmpty(jobHandle) && myJob.getJobHandle().equals(jobHandle))
            {

              job = myJob;
              break;
            }
          }
        }
      }
      return job;
    }

    /**
     * Quitting the job looper discards any messages still queued on it.
     */
    public  void quit()
    {
      getLooper().quit();
    }

    public void addJob(PrintJob job)
    {
      synchronized (jobs)
      {
        jobs.add(job);
      }
    }

    /**
     * MSG_STATUS_CALLBACK handling uses obj only when it is a PrintJobStatus, which is true of
     * messages posted here.
     */
    public void postJobStatus(PrintJobStatus status)
    {
      sendMessage(obtainMessage(MSG_STATUS_CALLBACK, 0, 0, status));
    }

    /**
     * The monitor is resolved now, not when the message is handled. An unknown key gives a pair
     * whose first is null, and the handler then ignores it.
     */
    public void postMonitorStatus(String monitorKey, PrintJobStatus status)
    {
      sendMessage(obtainMessage(MSG_MONITOR_STATUS_CALLBACK, 0, 0, Pair.create(monitors.get(monitorKey), status)));
    }

    /**
     * Walks jobs from newest to oldest. It counts each job not already canceled and remembers any
     * negative cancel result, but keeps going. Example: three jobs, one already canceled, and the
     * other two return 0 and -1. cancelledCount is 2, the return is -1, and the log says "error:
     * communication-error". Logging runs after the lock is released.
     */
    public int cancelAllJobs()
    {
      int status = 0;
      int cancelledCount = 0;
      String result;

      synchronized (jobs)
      {
        ListIterator<PrintJob> jobIt = jobs.listIterator(jobs.size());

        while (jobIt.hasPrevious())
        {
          PrintJob job = jobIt.previous();

          // cancel every job that has not finished yet
          if (!job.isCanceled()) 
          {
            int jobStatus = job.cancel();

            if (jobStatus < 0) { status = -1; }
            ++cancelledCount;
          }
        }

        result = (status == -1) ? "error: communication-error" : "ok";
      }

      // log the result together with the number of cancelled jobs
      JobLogger.logEvent( "job-state", "print-job-all-cancelled",
        result, cancelledCount );

      return status;
    }

    /**
     * Every message first refreshes the protocol (when it carries an Intent) and stops any pending
     * idle countdown. It then runs its case, and ends with the idle check that may start a new
     * countdown.
     */
    @Override
    public void handleMessage(Message msg)
    {
      Intent intent     = null;
      WPrintService instance = null;
      Pair<StatusMonitor, PrintJobStatus> pair = null;

      synchronized (this)
      {
        // The service may already be collected, in which case get() returns null.
        instance = serviceRef.get();
      }

      // Done before the switch, so any task built from this message reads the protocol as set for
      // this request.
      if (msg.obj != null && msg.obj instanceof Intent)
      {
        intent = (Intent)msg.obj;
        applyProtocolOverride(intent, instance);
      }

      // a message is being handled, so the pending idle stop is removed
      instance.cancelIdleStop();

      switch (msg.what)
      {
        // stop the thread's run loop
        case MSG_TERMINATE:
        {
          // Quits the job looper. The idle check below is skipped for this message.
          quit();
          break;
        }
        case MSG_RENDER_PAGES:
        {
          // Each task receives the message wrapped in an IncomingRequest, together with the
          // service, the native interface and both cloud clients. The task then runs on
          // taskExecutor, not on this thread.
          executeTask(new PrinterCapabilitiesTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        case MSG_RENDER_FINAL:
        {
          executeTask(new RenderPrintTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        case MSG_SEND_PAGES:
        {
          executeTask(new StartJobTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        case MSG_CANCEL_JOB:
        {
          executeTask(new CancelJobTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        // resumes printing if the job is paused
        case MSG_RESUME_JOB:
        {
          executeTask(new ResumeJobTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        case MSG_STATUS_CALLBACK:
        {
          // Any obj that is not a PrintJobStatus gives null, so the message only flushes the
          // pending statuses.
          PrintJobStatus status = (msg.obj instanceof PrintJobStatus) ? (PrintJobStatus)msg.obj : null;

          // Older pending statuses are retried before this one, so a job's earlier updates reach
          // clients first when they become deliverable together.
          flushCompletedStatuses();
            
          // if we weren't able to use this status now, save it for later.
          if (status != null && !updateJobStatus(status))
          {
            pendingStatuses.add(status);
          }
          break;
          
        }
        case MSG_CANCEL_ALL_PRINT_JOBS:
        {
          executeTask(new CancelAllJobsTask(new IncomingRequest(msg), instance));
          break;
        }
        case MSG_REGISTER_RECEIVER:
        {
          // A Messenger already in the list is not added again, so one client gets each status
          // once.
          synchronized (messengers)
          {
            // add new messenger for status updates
            if (msg.replyTo != null && !messengers.contains(msg.replyTo))
            {
              messengers.add(msg.replyTo);
            }
          }
          break;
        }
        case MSG_UNREGISTER_RECEIVER:
        {
          synchronized (messengers)
          {
            // remove messenger now that client has unregistered
            if (msg.replyTo != null)
            {
              messengers.remove(msg.replyTo);
            }
          }
          break;
        }
        case MSG_NO_IDLE:
        case MSG_PROTOCOL_AUDIT:
        {
          // Both cases share this block. MSG_NO_IDLE sets keepAlive and MSG_PROTOCOL_AUDIT clears
          // it. Only the keep-alive case reads "print-app-identifier" and passes a non-empty value
          // to jni.setApplicationId.
          keepAlive = msg.what == MSG_NO_IDLE;
          if (keepAlive && intent != null)
          {
            String appID = intent.getStringExtra("print-app-identifier");
            if (!TextUtils.isEmpty(appID))
            {
              jni.setApplicationId(appID);
            }
            applyProtocolOverride(intent, instance);
          }
          break;
        }
        case MSG_GET_PRINTER_STATUS:
        {
          executeTask(new PrinterStatusTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        case MSG_START_MONITOR_PRINTER_STATUS:
        {
            // Blocks the job thread until something calls notify on
            // StartStatusMonitorTask.monitorLock. wait() releases the lock while blocked, so the
            // task can take it. The wait happens only when executeTask accepted the task; a
            // rejected task runs nothing, so waiting would never end. An interrupt ends the wait
            // early.
            synchronized (StartStatusMonitorTask.monitorLock)
            {
              if (executeTask(new StartStatusMonitorTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient)))
              {
                try
                {
                  StartStatusMonitorTask.monitorLock.wait();
                }
                catch(InterruptedException e)
                {
                }
              }
            }
          break;
        }
        case MSG_STOP_MONITOR_PRINTER_STATUS:
        {
            // Same blocking pattern as the start case, on StopStatusMonitorTask.monitorLock. Later
            // job messages wait until the stop task notifies or the thread is interrupted.
            synchronized (StopStatusMonitorTask.monitorLock)
            {
              if (executeTask(new StopStatusMonitorTask(new IncomingRequest(msg), instance)))
              {
                try
                {
                  StopStatusMonitorTask.monitorLock.wait();
                }
                catch(InterruptedException e)
                {
                }
              }
            }
          break;
        }
        case MSG_MONITOR_STATUS_CALLBACK:
        {
          // Messages from postMonitorStatus carry a Pair of monitor and status. A missing monitor
          // leaves first null, and nothing is updated.
          pair = (msg.obj instanceof Pair<?,?>) ? (Pair<StatusMonitor, PrintJobStatus>)msg.obj : null;
          if (pair != null && pair.first != null)
            pair.first.setStatus(pair.second);
          break;
        }
        case MSG_FLUSH_STATUSES:
        {
          flushCompletedStatuses();
          break;
        }
        case MSG_GET_SUPPLIES_HANDLING_INTENT:
        {
          executeTask(new PluginIntentTask(new IncomingRequest(msg), instance));
          break;
        }
        case MSG_GET_FINAL_PRINT_SETTINGS_AND_PRINTER_STATUS:
        {
          executeTask(new PrinterCapabilitiesStatusTask(new IncomingRequest(msg), instance, jni, cloudJobClient, cloudPrinterClient));
          break;
        }
        // Stores the capabilities twice: in PrinterInfoTask's cache under the monitor's printer
        // address, and on the monitor itself. A null monitor skips both.
        case MSG_UPDATE_CAPABILITIES:
        {
          //store them away
          Pair<StatusMonitor, wPrintPrinterCapabilities> capabilitiesPair =
            (msg.obj instanceof Pair<?,?>) ? (Pair<StatusMonitor, wPrintPrinterCapabilities>)msg.obj : null;
          if(capabilitiesPair != null && capabilitiesPair.first != null) {
            PrinterInfoTask.updateCapabilities(capabilitiesPair.first.getPrinterAddress(), capabilitiesPair.second);
            capabilitiesPair.first.setCapabilities(capabilitiesPair.second);
          }
          break;
        }
        case MSG_VALIDATE_USER:
        {
          executeTask(new ValidateUserTask(new IncomingRequest(msg), instance, jni));
          break;
        }
        case MSG_REGISTER_PRINTER:
        {
          executeTask(new PrinterRegistrationTask(new IncomingRequest(msg), instance, jni));
          break;
        }
        default:
          break;
      }

      // A countdown starts only when this is not a terminate message, keepAlive is false,
      // activeJobCount is 0, and both jobs and monitors are empty. Because every message first
      // cancels the countdown, each message that passes this check restarts the full 60 seconds.
      if (msg.what != MSG_TERMINATE && !keepAlive && activeJobCount.get() == 0)
      {
        synchronized (jobs)
        {
          if (jobs.isEmpty() && monitors.isEmpty())
          {
            instance.scheduleIdleStop();
          }
        }
      }
    }
  }

  /**
   * Pairs the discovery request's data Uri with the handler running it. EMPTY is one shared
   * instance with both parts null, used to mark a free slot.
   */
  private static class DiscoverySlot extends Pair<Uri, DiscoveryHandler>
  {
    public static final DiscoverySlot EMPTY = new DiscoverySlot(null, null);
    public DiscoverySlot(Uri data, DiscoveryHandler handler)
    {
      super(data, handler);
    }
  }

  /**
   * Created in onCreate, so it runs on the main looper. It answers discovery, DNS validation,
   * media list and certificate requests itself. It also re-checks the debug mode on each request
   * and forwards every other recognised action to jobHandler.
   */
  private static class IntentDispatcher extends Handler
  {
    public static final int MSG_MESSAGE                   = 0;
    public static final int MSG_NO_IDLE                   = 13;
    public static final int MSG_PROTOCOL_AUDIT            = 18;

    private static final int STATUS_IDLE = 0;
    private static final int STATUS_BUSY = 1;

    // weak reference to service so we don't hold up GC
    private final WeakReference<WPrintService> serviceRef;

    /**
     * Slot 0 holds discovery started without a multicast interface, and slot 1 discovery with one.
     * Each kind has at most one running handler.
     */
    private DiscoverySlot discoverySlots[] = { DiscoverySlot.EMPTY, DiscoverySlot.EMPTY };

    /**
     * validateDnsTask is non-null while a validation runs; its completion listener sets it back to
     * null. certificateTask holds the latest certificate task.
     */
    private DnsValidationTask    validateDnsTask;
    private StoreCertificateTask certificateTask;

    public IntentDispatcher(WPrintService instance)
    {
      serviceRef = new WeakReference<WPrintService>(instance);
    }

    /**
     * Stops every occupied slot and marks it EMPTY. onDestroy calls this.
     */
    void stopDiscovery()
    {
      for (int i = 0; i < discoverySlots.length; i++)
      {
        if (discoverySlots[i].second != null)
        {
          discoverySlots[i].second.stopDiscovery();
          discoverySlots[i] = DiscoverySlot.EMPTY;
        }
      }
    }

    void cancelDnsValidation()
    {
      if (validateDnsTask != null)
      {
        validateDnsTask.cancelValidation();
      }
    }
    
    @Override
    public void handleMessage(Message msg)
    {
      if (msg == null) return;
      
      // A non-Intent obj becomes an empty Intent. Its null action matches none of the branches
      // below, so nothing is forwarded.
      Intent intent = (msg.obj instanceof Intent) ? (Intent)msg.obj : new Intent();

      WPrintService instance = serviceRef.get();
      if (instance == null) return;

      // A message with no payload starts the idle countdown, and an audit is also passed on to
      // the job thread.
      if (msg.obj == null)
      {
        // Reached for messages without an obj, such as the audit from onUnbind.
        instance.scheduleIdleStop();
        if (msg.what == MSG_PROTOCOL_AUDIT)
          instance.jobHandler.sendMessage(instance.jobHandler.obtainMessage(JobHandler.MSG_PROTOCOL_AUDIT));
      }
      else
      {
        int what = -1;

        // check for any debug level changes
        int printMode = (instance.debugDirectory.exists()) ? 2 : instance.defaultMode;
        // Re-checked on every request, so creating or deleting debugDirectory takes effect without
        // restarting the service. jni is called only when the mode actually changes.
        if (printMode != instance.printMode)
        {
          instance.printMode = printMode;
          instance.jni.setDebugMode(instance.printMode);
        }

        switch (msg.what)
        {
          case MSG_NO_IDLE:
          {
            // Keep-alive messages from onBind and onRebind are forwarded under JobHandler's code,
            // and at the front of its queue.
            what = JobHandler.MSG_NO_IDLE;
            break;
          }
          default:
          {
            // requests are forwarded to the job thread as job messages
     
            if (TextUtils.equals(intent.getAction(), ACTION_GET_PRINT_OPTIONS))
            {
              // GET_PRINT_OPTIONS runs PrinterCapabilitiesTask, and GET_FINAL_PRINT_SETTINGS below
              // runs RenderPrintTask. Each action's code selects the task in JobHandler's switch.
              what = JobHandler.MSG_RENDER_PAGES;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_GET_PRINT_OPTIONS_AND_STATUS))
            {
              what = JobHandler.MSG_GET_FINAL_PRINT_SETTINGS_AND_PRINTER_STATUS;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_GET_FINAL_PRINT_SETTINGS))
            {
              what = JobHandler.MSG_RENDER_FINAL;
            }
            // resumes printing the pages
            else if (TextUtils.equals(intent.getAction(), ACTION_RESUME_PRINT_JOB))
            {
              what = JobHandler.MSG_RESUME_JOB;
            }
            // cancels a running job
            else if (TextUtils.equals(intent.getAction(), ACTION_CANCEL_PRINT_JOB))
            {
              what = JobHandler.MSG_CANCEL_JOB;
            }
            // cancels all running job
            else if (TextUtils.equals(intent.getAction(), ACTION_CANCEL_ALL_PRINT_JOBS))
            {
              what = JobHandler.MSG_CANCEL_ALL_PRINT_JOBS;
            }
            // executes the print job
            else if (TextUtils.equals(intent.getAction(), ACTION_PRINT))
            {
              what = JobHandler.MSG_SEND_PAGES;
            }
            // executes the user validation request
            else if (TextUtils.equals(intent.getAction(), ACTION_VALIDATE_USER))
            {
              what = JobHandler.MSG_VALIDATE_USER;
            }
            // adds a receiver to the messenger list
            else if (TextUtils.equals(intent.getAction(), ACTION_REGISTER_STATUS_RECEIVER))
            {
              what = JobHandler.MSG_REGISTER_RECEIVER;
            }
            // removes a receiver from the messenger list
            else if (TextUtils.equals(intent.getAction(), ACTION_UNREGISTER_STATUS_RECEIVER))
            {
              what = JobHandler.MSG_UNREGISTER_RECEIVER;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_GET_PRINTER_STATUS))
            {
              what = JobHandler.MSG_GET_PRINTER_STATUS;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_START_MONITORING_PRINTER_STATUS))
            {
              what = JobHandler.MSG_START_MONITOR_PRINTER_STATUS;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_STOP_MONITORING_PRINTER_STATUS))
            {
              what = JobHandler.MSG_STOP_MONITOR_PRINTER_STATUS;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_GET_SUPPLIES_HANDLING_INTENT))
            {
              what = JobHandler.MSG_GET_SUPPLIES_HANDLING_INTENT;
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_STOP_DEVICE_DISCOVERY))
            {
              // With a data Uri, every slot whose stored Uri equals it is stopped and freed.
              // Without one, the slot is picked by the multicast extra and freed even when it
              // holds no handler.
              Bundle extras = intent.getExtras();
              Uri    data   = intent.getData();

              String multicastInterface = (extras != null ?
                extras.getString("multicast-network-ifc") : null);

              if (data != null)
              {
                for (int i = 0; i < discoverySlots.length; i++)
                {
                  DiscoverySlot slot = discoverySlots[i];

                  // EMPTY slots hold a null Uri, which equals() never matches, so slot.second is a
                  // handler whenever this branch runs.
                  if (data.equals(slot.first))
                  {
                    slot.second.stopDiscovery();
                    discoverySlots[i] = DiscoverySlot.EMPTY;
                  }
                }
              }
              else
              {
                // Example: no "multicast-network-ifc" extra stops slot 0, and a non-empty one
                // stops slot 1.
                int slot = 0;

                if (!TextUtils.isEmpty(multicastInterface))
                { 
                  slot = 1;
                }

                DiscoveryHandler discoveryHandler = discoverySlots[slot].second;
                if (discoveryHandler != null) discoveryHandler.stopDiscovery();
                discoverySlots[slot] = DiscoverySlot.EMPTY;
              }
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_START_DEVICE_DISCOVERY))
            {
              Bundle extras  = intent.getExtras();
              Uri    data    = intent.getData();

              boolean scanInProgress = true;
              String  multicastInterface = null;
              String  serverAddresses[]  = null;
              String  searchDomains[]    = null;
              ArrayList<Bundle> directedDiscoveryList      = null;

              if (extras != null)
              {
                // "discovery-mode" defaults to true when absent, the same value scanInProgress has
                // when there are no extras at all.
                scanInProgress = extras.getBoolean("discovery-mode", true);
                multicastInterface = extras.getString("multicast-network-ifc");
                serverAddresses = extras.getStringArray("settings.discovery.server_ips");
                searchDomains = extras.getStringArray("settings.discovery.search_domains");
                directedDiscoveryList = extras.getParcelableArrayList("directed_discovery_bundle");
              }

              int slot = (TextUtils.isEmpty(multicastInterface)) ?
                0 :  // no multicast interface given
                1;   // multicast

              DiscoveryHandler handler = discoverySlots[slot].second;

              // A running handler for the same client and network is kept, with new filters and a
              // restart. Otherwise any old handler is stopped and a new one is built from this
              // request, so one slot never runs two discoveries.
              if (handler != null &&
                        handler.matchesNetwork(new MessengerChannel(msg.replyTo), multicastInterface))
              { // if a discovery handler is there, and it's connected to the same client, let's just update parameters.
                handler.setServiceFilters(serverAddresses, searchDomains);
                handler.restartDiscovery(scanInProgress, directedDiscoveryList);
              }
              else
              { // if a discovery handler is there, and it's connected to a different client, let's kill it.
                if (handler != null) handler.stopDiscovery();
                handler = new DiscoveryHandler(instance, instance.jni, new IncomingRequest(msg), scanInProgress);
                handler.setServiceFilters(serverAddresses, searchDomains);
                handler.startDiscovery(directedDiscoveryList);
              }

              // The slot takes this request's data Uri even when the handler was reused, so a
              // later stop with that Uri finds it.
              discoverySlots[slot] = new DiscoverySlot(data, handler);
            }
            // validate search domain
            else if (TextUtils.equals(intent.getAction(), ACTION_VALIDATE_DNS_SETTINGS))
            {
              // Only one DNS validation runs at a time. A second request while one is active gets
              // an ACTION_RETURN_DNS_VALIDATION_IN_PROGRESS reply, and no reply at all when it has
              // no replyTo.
              final Messenger replyTo = msg.replyTo;

              if (validateDnsTask == null)
              {
                Bundle extras  = intent.getExtras();

                String serverAddresses[] = null;
                String searchDomains[]   = null;

                if (extras != null)
                {
                  serverAddresses = extras.getStringArray("settings.discovery.server_ips");
                  searchDomains   = extras.getStringArray("settings.discovery.search_domains");
                }

                validateDnsTask = new DnsValidationTask(new CompletionListener()
                {
                  @Override
                  public void onComplete()
                  {
                    // Clearing the field lets the next ACTION_VALIDATE_DNS_SETTINGS request start
                    // a new validation.
                    if (validateDnsTask != null)
                    {
                      validateDnsTask = null;
                    }
                  }
                }, instance, new IncomingRequest(msg), serverAddresses, searchDomains);
                validateDnsTask.startValidation();
              }
              else if (replyTo != null)
              {
                Message replyMessage = Message.obtain();

                if (replyMessage != null)
                {
                  replyMessage.obj = new Intent(ACTION_RETURN_DNS_VALIDATION_IN_PROGRESS);

                  try
                  {
                    replyTo.send(replyMessage);
                  }
                  catch (RemoteException e)
                  {
                    // the client can no longer be reached
                  }
                }
              }
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_CANCEL_VALIDATE_DNS_SETTINGS))
            {
              // A running validation is told to cancel. With none running, the caller gets
              // ACTION_RETURN_CANCEL_VALIDATE_DNS_SETTINGS back directly, so it still receives an
              // answer.
              if (validateDnsTask != null)
              {
                validateDnsTask.cancelValidation();
              }
              else
              {
                final Messenger replyTo = msg.replyTo;
                if (replyTo != null)
                {
                  Message replyMessage = Message.obtain();

                  if (replyMessage != null)
                  {
                    replyMessage.obj = new Intent( ACTION_RETURN_CANCEL_VALIDATE_DNS_SETTINGS);

                    try
                    {
                      replyTo.send(replyMessage);
                    }
                    catch (RemoteException e)
                    {
                      // the client can no longer be reached
                    }
                  }
                }
              }
            }
            else if (TextUtils.equals(intent.getAction(),ACTION_GET_MEDIA_LIST))
            {
              // Answered on this thread from the three static name lists, under the keys
              // media-size-name, media-source and media-type. Nothing is forwarded and nothing is
              // sent without a replyTo.
              Messenger replyTo = msg.replyTo;
              Message   replyMessage;

              if (replyTo != null)
              {
                replyMessage = Message.obtain();

                if (replyMessage != null)
                {
                  replyMessage.obj = new Intent(ACTION_RETURN_GET_MEDIA_LIST).
                        putStringArrayListExtra("media-size-name",
                                                MediaSizes.getAllSizeNames()).
                        putStringArrayListExtra("media-source",
                                                WPrintPaperTrayMappings.getAllPaperTrayNames()).
                        putStringArrayListExtra("media-type",
                                                WPrintPaperTypeMappings.getAllPaperTypeNames());
  
                  try
                  {
                    replyTo.send(replyMessage);
                  }
                  catch (RemoteException e)
                  {
                    // the client can no longer be reached
                  }
                }
              }
            }
            else if (TextUtils.equals(intent.getAction(),ACTION_IDENTIFY_PRINTER))
            {
              // ACTION_IDENTIFY_PRINTER runs PrinterRegistrationTask on the job thread's schedule.
              what = JobHandler.MSG_REGISTER_PRINTER;
            }
            else if (TextUtils.equals(intent.getAction(),ACTION_STORE_CERTIFICATE))
            {
              // extras is used without a null check, so an ACTION_STORE_CERTIFICATE Intent must
              // carry extras.
              Bundle extras = intent.getExtras();

              // Cancel path: a task is created when none exists, then cancelled, and the field is
              // cleared. The client always gets "install-certificate-cancelled" back when it
              // supplied a replyTo.
              if (extras.containsKey("cancel-certificate-install") &&
                extras.getBoolean("cancel-certificate-install"))
              {
                if (certificateTask == null)
                {
                  certificateTask = new StoreCertificateTask(new IncomingRequest(msg), instance, instance.jni);
                }

                certificateTask.cancel(true);
                certificateTask = null;

                Intent replyIntent = new Intent(ACTION_RETURN_STORE_CERTIFICATE);

                replyIntent.putExtra("certificate-handling", "install-certificate-cancelled");

                Messenger replyTo = msg.replyTo;

                if (replyTo != null)
                {
                  Message replyMessage = Message.obtain();

                  if (replyMessage != null)
                  {
                    replyMessage.obj = replyIntent;

                    try
                    {
                      replyTo.send(replyMessage);
                    }
                    catch (RemoteException e)
                    {
                      // the client can no longer be reached
                    }
                  }
                }
              }
              else
              { 
                // Install path: a previous task that is not yet cancelled is cancelled and
                // replaced, so at most one live install task is held in the field.
                if (certificateTask != null &&
                  !certificateTask.isCancelled())
                {
                  certificateTask.cancel(true);
                  certificateTask = null;
                }
  
                if (certificateTask == null)
                { 
                  certificateTask = new StoreCertificateTask(new IncomingRequest(msg), instance, instance.jni);
                }

                // execute the task in our parallel background thread pool.
                executeTask(certificateTask);
              }
            }
            break;
          }
        }

        // then forward it on to the job thread so we don't have two different handlers causing contention
        if (what != -1)
        {
          // Message.obtain(msg) copies obj, args and replyTo, so the job thread sees the same
          // Intent and reply channel under the new what code.
          Message forward = Message.obtain(msg);
          if (forward != null)
          {
            forward.what = what;
            // Keep-alive is handled ahead of requests already queued on the job thread, while
            // other requests keep their arrival order.
            if (what == JobHandler.MSG_NO_IDLE)
              instance.jobHandler.sendMessageAtFrontOfQueue(forward);
            else
              instance.jobHandler.sendMessage(forward);
          }
        }
      }
    }
  }

  /**
   * Registered with no Handler, so it runs on the main thread. The two strings are the values of
   * the WifiManager actions in the filter. Either change clears both the device cache and
   * PrinterInfoTask's cache, so lookups after a network change never return entries from before
   * it.
   */
  private BroadcastReceiver wifiReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent bcast)
    {
      String action = bcast.getAction();
      if (TextUtils.equals("android.net.wifi.WIFI_STATE_CHANGED", action) ||
        TextUtils.equals("android.net.wifi.STATE_CHANGE", action))
      {
        Log.v(LOG_TAG, "Received " + action + " - clearing caches");
        deviceCache.clear();
        PrinterInfoTask.clearCache();
      }
    }
  };

}
