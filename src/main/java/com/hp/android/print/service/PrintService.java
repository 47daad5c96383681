package com.hp.android.print.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.hp.android.print.DebugLog;
import com.hp.android.print.IntentKeys;
import com.hp.android.print.PrintDialogFactory;
import com.hp.android.print.R;
import com.hp.android.print.UsageTracker;
import com.hp.eprint.job.PrintJob;

/**
 * Service that keeps the print job slots and reports job status to bound
 * clients.
 */
public class
PrintService
extends
Service
{
  final PrintDialogFactory printBinder;

  static final String TAG = PrintService.class.getSimpleName();

  static final boolean DEBUG = DebugLog.isLoggable(TAG, Log.DEBUG);

  /**
   * Timings in milliseconds for Vibrator.vibrate. The first entry is the delay before the motor
   * starts; after that, on and off durations alternate.
   */
  private static final long[] VIBRATE_PATTERN = { 50, 100, 50, 100, 50, 100, 200, 400, 50, 400, 50, 400, 200, 100, 50, 100, 50, 100 };

  /** Whether the service notification is showing */
  static boolean notificationActive = false;

  /** Maximum number of simultaneous print jobs */
  static final int TICKETS = 8;

  /**
   * The slot index is the ticket. printJobs, jobStatuses and jobErrors are parallel arrays of
   * TICKETS entries, so index i in all three describes the same job. Locking is always done on
   * printJobs.
   */
  static PrintJob[] printJobs = new PrintJob[TICKETS];

  static JobStatus[] jobStatuses = new JobStatus[TICKETS];

  static String[] jobErrors = new String[TICKETS];

  /**
   * Returns null both for an out-of-range ticket and for an empty slot, so callers cannot tell the
   * two apart. Reads without taking the lock.
   */
  static PrintJob
  getPrintJob(int ticket)
  {
    if (ticket >= 0 && ticket < printJobs.length) {
      return printJobs[ticket];
    }
    return null;
  }

  /**
   * There is no bounds check, so a ticket outside 0..TICKETS-1 throws
   * ArrayIndexOutOfBoundsException. The slot's status and error are left as they were.
   */
  static void
  setPrintJob(
              int ticket,
              PrintJob job)
  {
    synchronized (printJobs) {
      printJobs[ticket] = job;
    }
  }

  /**
   * Like setPrintJob, this throws on an out-of-range ticket and leaves the status and error of the
   * slot untouched.
   */
  static void
  clearPrintJob(int ticket)
  {
    synchronized (printJobs) {
      printJobs[ticket] = null;
    }
  }

  /**
   * Only the job references are cleared; statuses and error strings stay in place.
   */
  static void
  clearAllJobs()
  {
    synchronized (printJobs) {
      for (int i = 0; i < TICKETS; i++) {
        printJobs[i] = null;
      }
    }
  }

  /**
   * Shows the ongoing notification that opens the job controller.
   * 
   * @param service
   */
  static void
  showNotification(PrintService service)
  {
    CharSequence title = service.getSuperText(R.string.print_service_name);
    CharSequence text = service.getSuperText(R.string.print_service_description);
    CharSequence ticker = service.getText(R.string.print_service_running);
    Notification notification = new Notification(R.drawable.ic_nb_print, ticker, System.currentTimeMillis());
    Intent intent = new Intent(service, PrintJobController.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    notification.setLatestEventInfo(service, title, text, PendingIntent.getActivity(service, 0, intent, 0));
    // These flags stop the user from dismissing the notification. It goes away only through
    // cancelNotification.
    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    // Id 0 must match the id used in cancelNotification.
    service.notificationManager.notify(0, notification);
  }

  /**
   * Cancels the notification if no job is left, otherwise sends the state of
   * every job to the listener.
   * 
   * @param service
   */
  static void
  reportJobs(PrintService service)
  {
    // With no job left, the listener gets no call at all.
    if (allSlotsEmpty()) {
      service.cancelNotification();
    }
    else {
      synchronized (printJobs) {
        for (int i = 0; i < TICKETS; i++) {
          PrintJob job = printJobs[i];
          if (job != null) {
            try {
              JobInfo info = new JobInfo(service, job, i, jobStatuses[i], jobErrors[i]);
              // Listener calls are made while holding the printJobs lock, so the slots cannot
              // change during a report.
              service.callback.onJobUpdated(info);
            }
            catch (RemoteException e) {
              // A failed call for one job does not stop the reports for the remaining slots.
              Log.e(TAG, "\t\t\t\t\tUnexpected remote exception.", e);
            }
          }
        }
      }
    }
  }

  /**
   * The friendly names of each status, indexed by status code.
   */
  private String[] jobStatusNames;

  private String[] analyticsStatusNames;

  private String[] rasterStatusNames;

  public PrintService()
  {
    super();
    printBinder = new PrintControlStub(this);
  }

  private final JobBinder jobBinder = new JobBinderStub(this);

  private Handler handler;

  Toast toast;

  NotificationManager notificationManager;

  private Vibrator vibrator;

  /** Listener for updates to the state of any job */
  JobUpdateListener callback;

  private String lastError;

  /**
   * Calls the cancel notification method of a manager.
   */
  final void
  cancelNotification()
  {
    notificationManager.cancel(0);
  }

  /**
   * Returns true if every slot is empty.
   */
  static boolean
  allSlotsEmpty()
  {
    synchronized (printJobs) {
      for (int i = 0; i < TICKETS; i++) {
        if (printJobs[i] != null) {
          return false;
        }
      }
      return true;
    }
  }

  static boolean
  allSlotsFull()
  {
    synchronized (printJobs) {
      for (int i = 0; i < TICKETS; i++) {
        if (printJobs[i] == null) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Returns the lowest free index, or -1 when all TICKETS slots are taken. Passing -1 on to
   * setPrintJob would throw.
   */
  static int
  findFreeSlot()
  {
    synchronized (printJobs) {
      for (int ticket = 0; ticket < TICKETS; ticket++) {
        if (printJobs[ticket] == null) {
          return ticket;
        }
      }
      return -1;
    }
  }

  /**
   * Picks a job that is queued and marks it printing. Returns the
   * position in the list where it was found.
   * 
   * @return The ticket belonging to the first queued print job. -1 will be returned if no job is queued.
   */
  final int
  startQueuedJob()
  {
    // Jobs start in slot order, not in submission order: a queued job in slot 0 goes before one in
    // slot 5, whichever came first.
    synchronized (printJobs) {
      for (int i = 0; i < TICKETS; i++) {
        if (printJobs[i] != null && jobStatuses[i] == JobStatus.QUEUED) {
          JobStatus newStatus = JobStatus.PRINTING;
          jobStatuses[i] = newStatus;
          // The error is reset to an empty string, not null.
          jobErrors[i] = "";
          /* Tell everyone that we're on it */
          if (callback != null) {
            try {
              callback.onJobStatusChanged(i, 1, 1, newStatus, "");
            }
            catch (RemoteException e) {
              /* Ignore: the listener went away. */
            }
          }
          // Starting a job clears the failure reported by getLastError.
          lastError = null;
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Reports a job failure for the given status code.
   * 
   * @param ticket
   * @param statusCode
   */
  final void
  jobStatusChanged(
                   int ticket,
                   int statusCode)
  {
    /* Handle failed jobs */
    lastError = null;

    // Both names stay null for a statusCode outside jobStatusNames. If analyticsStatusNames is the
    // shorter array, friendlyName can be set while rawName stays null.
    String friendlyName = null;
    String rawName = null;

    try {
      friendlyName = jobStatusNames[statusCode];
      rawName = analyticsStatusNames[statusCode];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // Invalid statusCode; handled below.
    }
    // Unknown codes are only logged; the job is not marked failed and the user is not notified.
    if (friendlyName != null) {
      lastError = friendlyName;
      String msg = getText(R.string.print_job_failure) + ": " + friendlyName;
      notifyUser(msg);
      failJob(ticket, friendlyName);
    }
    else {
      Log.e(TAG, "\t\t\tjobStatusChanged received an invalid eJobStatus: " + statusCode);
    }

    // Codes below 3 are never tracked, and neither is a name equal to analytics_no_report.
    if (statusCode >= 3) {
    	if (rawName != null && !rawName.equals(getString(R.string.analytics_no_report))) {
    		UsageTracker.trackEvent("psJobFailure", rawName);
    	}
    }
  }

  /**
   * Associate a user-friendly error string with a job.
   * 
   * @param ticket
   *          job to be marked failed
   * @param error
   *          message explaining failure reason
   */
  final void
  failJob(
          int ticket,
          String error)
  {
    if (DEBUG) {
      String s = "Job failed with ticket: " + ticket;
    }

    // Double check: not the same job more than once
    if (jobStatuses[ticket] != JobStatus.FAILED) {
      PrintJob job = getPrintJob(ticket);
      if (DEBUG) {
        String s = "Call to getPrintJob() returned: " + job;
      }
      // An empty slot is left untouched.
      if (job != null) {
        /* Mark the job failed and tell the listener. */
        jobStatuses[ticket] = JobStatus.FAILED;
        jobErrors[ticket] = error;
        if (callback != null) {
          try {
            callback.onJobDone(ticket, false);
            callback.onJobUpdated(new JobInfo(
                                   this,
                                   job,
                                   ticket,
                                   jobStatuses[ticket],
                                   jobErrors[ticket]));
          }
          catch (RemoteException e) {
            // Ignore: somebody stopped listening.
          }
        }
      }
    }
  }

  /**
   * Show a user-friendly message using a toast and vibrate.
   * 
   * @param msg
   */
  final void
  notifyUser(String msg)
  {
    if (msg != null) {
      // The message is handed to the handler created in onCreate, which shows it; vibration starts
      // right away. A repeat index of -1 plays the pattern once.
      Message message = new Message();
      message.what = 0;
      message.obj = msg;
      handler.sendMessage(message);
      vibrator.vibrate(VIBRATE_PATTERN, -1);
    }
  }

  /**
   * Query the most-recent job failure reason. New errors will overwrite older
   * failure reasons.
   * 
   * @return last job failure reason, or null if none is set
   */
  final String
  getLastError()
  {
    return lastError;
  }

  /**
   * Removes the job in the given slot and notifies the listener.
   * 
   * @param ticket
   */
  final void
  removeJob(int ticket)
  {
    // An empty or out-of-range ticket does nothing and makes no listener call.
    if (getPrintJob(ticket) != null) {
      clearPrintJob(ticket);
      if (callback != null) {
        try {
          // The second argument tells the listener whether this was the last job.
          callback.onJobDone(ticket, allSlotsEmpty());
        }
        catch (RemoteException e) {
          // Ignore: the listener went away.
        }
      }
      // Of the methods here, only removeJob resets notificationActive.
      if (allSlotsEmpty()) {
        cancelNotification();
        notificationActive = false;
      }
    }
  }

  /**
   * Gets a status name from rasterStatusNames.
   */
  final String
  getRasterStatus(int status)
  {
    // There is no bounds check; status must be a valid index into the raster_status array.
    return rasterStatusNames[status];
  }

  /**
   * Returns the binder that matches the action of the intent.
   */
  @Override
  public IBinder
  onBind(Intent intent)
  {
    // Each pair of actions maps to one binder. Any other action gets null, so that bind yields no
    // interface.
    if (intent.getAction().equals(IntentKeys.ACTION_BIND_JOBS) ||
        intent.getAction().equals(IntentKeys.ACTION_BIND_JOBS_COMPAT)) {
      return jobBinder;
    }
    else if (intent.getAction().equals(IntentKeys.ACTION_BIND_PRINT) ||
             intent.getAction().equals(IntentKeys.ACTION_BIND_PRINT_COMPAT)) {
      return printBinder;
    }
    return null;
  }

  @Override
  public boolean
  onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind when clients bind again after all of them have
    // unbound.
    return true;
  }

  @Override
  public void
  onCreate()
  {
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // Load strings
    Resources res = getResources();
    jobStatusNames = res.getStringArray(R.array.job_status);
    analyticsStatusNames = res.getStringArray(R.array.analytics_job_status);
    rasterStatusNames = res.getStringArray(R.array.raster_status);
    // Create a Handler so we can pass messages to the UI thread.
    handler = new ServiceHandler(this);
    // One Toast is created here and reused; TAG is only its initial text.
    toast = Toast.makeText(this, TAG, Toast.LENGTH_LONG);
    // Center the text on this Toast.
    toast.setGravity(Gravity.CENTER, 0, 0);
    // The thread receives this service and is started last, after every field above has been set.
    printJobThread = new PrintJobThread(this);
    printJobThread.start();
  }

  /**
   * Stops the job thread when the service is destroyed
   */
  @Override
  public void
  onDestroy()
  {
    if (printJobThread != null) {
      // This only requests a stop; it does not wait for the thread to end.
      printJobThread.requestStop();
    }
    cancelNotification();
  }

  private CharSequence
  getSuperText(int resId)
  {
    return super.getText(resId);
  }

  /**
   * Thread that runs the print jobs.
   */
  PrintJobThread printJobThread;

}
