/*
 * Runs print jobs on a dedicated looper thread. run creates a handler and then opens a condition,
 * so startJob and requestStop can post job and shutdown messages to it. For each job, processJob
 * binds the raster provider and builds a driver print context and Job through createJob and
 * createPrintContext. sendPages then pulls raster rows from the provider and pushes them to the
 * driver, page by page and copy by copy. The driver calls back through busyWait and
 * displayPrinterStatus, which read and set the shared volatile running, cancelled and failed
 * flags. The result reaches the print service as either a removed job or a failed job with a
 * message.
 */
package com.hp.android.print.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.hp.android.print.DebugLog;
import com.hp.android.print.FileDeletionHakim;
import com.hp.android.print.R;
import com.hp.android.print.RasterStatus;
import com.hp.android.print.PrintPreferences;
import com.hp.android.print.RasterProvider;
import com.hp.android.print.UsageTracker;
import com.hp.eprint.job.ColorMode;
import com.hp.eprint.job.DuplexMode;
import com.hp.eprint.job.PrintJob;
import com.hp.eprint.job.PrintQuality;
import com.hp.eprint.media.MediaSize;
import com.hp.eprint.media.MediaType;
import com.hp.print.apdk.JDSystemServices;
import com.hp.print.apdk.Job;
import com.hp.print.apdk.PrintContext;
import com.hp.print.apdk.UserInterface;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Thread to handle a print job with the raster provider.
 *
 */
final class PrintJobThread extends Thread implements UserInterface {
    
    static final String logTag = PrintJobThread.class.getSimpleName();
    /**
     * Evaluated once when the class loads, so a later change of log level does not affect this
     * thread.
     */
    private static final boolean loggable = DebugLog.isLoggable(
            logTag, Log.DEBUG);

    /**
     * Sent to the handler to initiate job sending. Assumes
     * {@link PrintJobThread#printJob} has been set to something.
     */
    static final int MSG_SEND_JOB = 2;
    
    /**
     * Sent to the handler to request shutdown.
     */
    static final int MSG_SHUTDOWN = 1;
    
    /**
     * Number of pages printed in this job so far.
     */
    int pagesPrinted;

    /**
     * Handler for requesting shutdown and sending the print job.
     */
    Handler handler = null;

    /**
     * Raster provider service.
     */
    RasterProvider rasterProvider = null;
    
    /**
     * Once signaled, this condition variable assures us that the handler is
     * correctly initialized and ready to be used for messaging.
     */
    private final ConditionVariable ready;

    /**
     * True as long as we are sending rasters.
     */
    private volatile boolean running = false;

    /** True after print job cancellation has been requested. */
    private volatile boolean cancelled = false;
    
    /**
     * Whether printing is failed.
     */
    volatile boolean failed = false ;
    
    /**
     * Error message to display.
     */
    String errorMessage;
    
    /**
     * The owning print service; it supplies strings and binding, and receives job results and
     * status changes.
     */
    PrintService service = null;
    
    /**
     * The job being printed now.
     */
    PrintJob printJob = null;

    /**
     * Id of the job being printed.
     */
    int jobId = -1;
    
    /**
     * False until the cancellation has been logged for the current job.
     */
    private volatile boolean cancelNotified = false;

    /**
     * True if an active connection to the raster provider exists.
     */
    boolean connected; 

    /**
     * The connection passed to bindService and unbindService for the raster provider; it is bound
     * once per job in processJob.
     */
    final ServiceConnection serviceConnection = new RasterConnection(this);
        
    PrintJobThread(final PrintService service) { 
        // Runs at the highest priority the thread group allows.
        setPriority(getThreadGroup().getMaxPriority());
        this.service = service;
        // Starts closed, so startJob and requestStop block until run has created the handler.
        ready = new ConditionVariable();
    }

    /**
     * Requests the thread to send rasters.
     */
    private boolean sendPages(Job apdkJob) {

        // Set here and cleared in the finally block, so the outer loop body runs once per call;
        // displayPrinterStatus reads it to tell whether rows are being sent.
        running = true;
        int copies = printJob.getCopies();

        if (loggable) {
            String message = "### Copies to send: " + copies;
        }

        int pagesForCopy = 0;
        while (running) {
            try {
                // A single buffer sized to one raster row is reused for every row of every copy.
                byte [] rasterBuffer = new byte [rasterProvider.getRasterRowBytes()];
                int apdkResult = 0;
                RasterStatus ready = RasterStatus.SUCCESS;
                
                // Print rasters of one copy of the job. 
                // Uninterruptible except in case of cancellation or error.
                while(!cancelled && !failed && apdkResult == 0 && 
                        copies > 0) {

                    // The inner loop stops on cancellation, on failure, on a nonzero driver
                    // result, or once no copies remain. Each call either fills the buffer with one
                    // row or reports a page or job boundary.
                    ready = rasterProvider.provideRaster(rasterBuffer);

                    if (ready == RasterStatus.SUCCESS) {
                        ColorMode colorMode = rasterProvider.getColorMode();
                        // Greyscale rows go in the first buffer argument of sendRasters and color
                        // rows in the second; the unused argument is null.
                        apdkResult = colorMode == ColorMode.GREY_K ? apdkJob.sendRasters(rasterBuffer, 0, null, 0) : apdkJob.sendRasters(null, 0, rasterBuffer, 0);
                    } else if (ready == RasterStatus.END_OF_PAGE) { 
                        pagesForCopy ++;
                        pagesPrinted++;
                        if (loggable) {
                            String message = "End of page " + pagesForCopy + 
                                    ". Total pages printed so far: " +
                                    pagesPrinted;
                        }
                        // Ejects the finished page; any nonzero driver result fails the job.
                        apdkResult = apdkJob.newPage();
                        if (apdkResult != 0) {
                            Log.e(logTag, "RasterProvider failed to eject " +
                                    "page: " + ready);
                            errorMessage = service.getText(
                                    R.string.print_job_failure).toString();
                            failed = true;
                        }

                    } else if (ready == RasterStatus.END_OF_JOB) { 
                        pagesForCopy ++;
                        pagesPrinted++;
                        if (loggable) {
                            String message = "End of last page. Number of pages: " +
                                    pagesForCopy + ". Total pages printed so far: " +
                                    pagesPrinted;
                        }
                        // Counts one copy as done. For example, with 2 copies the first END_OF_JOB
                        // leaves 1, and the loop goes on to the next copy.
                        copies--;
                        apdkResult = apdkJob.newPage();
                        // In duplex mode an odd page count gets one extra newPage call; for
                        // example, a 3-page copy ends with a fourth newPage.
                        if (apdkResult == 0 && printJob.getDuplexMode() 
                                != DuplexMode.NONE && pagesForCopy % 2 == 1) {
                            apdkResult = apdkJob.newPage();
                        }

                        if (apdkResult == 0 && copies > 0) {
                            // Before another copy starts, the provider must report SUCCESS or
                            // END_OF_JOB, or the job fails. When copies reach zero, ready stays
                            // END_OF_JOB and the check below passes.
                            ready = rasterProvider.getStatus();
                        }

                        if (apdkResult != 0 || (ready != RasterStatus.SUCCESS 
                                && ready != RasterStatus.END_OF_JOB)) {
                            Log.e(logTag, "Failed starting a new copy." +
                                    " Driver error: " + apdkResult +
                                    ". Raster status: " + ready);
                            errorMessage = service.getText(
                                    R.string.print_job_failure).toString();
                            failed = true;
                        }

                        // The page count restarts for each copy, so the duplex parity check
                        // applies per copy while pagesPrinted keeps the running total.
                        pagesForCopy = 0;

                    } else { // Irrecoverable error.
                        Log.e(logTag, "RasterProvider failure: " + ready);
                        errorMessage = service.getText(
                                R.string.print_job_failure).toString();
                        failed = true;
                    }
                }

            } catch (IllegalStateException re) {
                // Any exception or error in the raster loop, remote ones included, becomes a
                // generic job failure instead of ending the thread.
                Log.e(logTag, "Should not happen.", re);
                errorMessage = service.getText(
                        R.string.print_job_failure).toString();
                failed = true;
            } catch (IllegalArgumentException iae) {
                Log.e(logTag, "Should not happen.", iae);
                errorMessage = service.getText(
                        R.string.print_job_failure).toString();
                failed = true;
            } catch (Throwable t) {
                Log.e(logTag, "Should not happen.", t);
                errorMessage = service.getText(
                        R.string.print_job_failure).toString();
                failed = true;
            } finally {
                // The driver job is flushed whether the loop ended normally, by cancellation, or
                // through an exception.
                flushJob(apdkJob);
                running = false;
            }
        }

        // Unless the job was cancelled or failed, it is considered a success.
        return !cancelled && !failed;
    }
    
    /**
     * A null job is skipped. A flush result of 0 or 1 is not logged; only values above 1 are
     * reported as errors.
     */
    private static void flushJob(Job apdkJob) {
        if (apdkJob != null) {
            final int flush = apdkJob.flush();
            if (flush > 1) {
                Log.e(logTag, "flush: " + flush);
            }
        }
    }
    
    final void logPrintedPages() {
        if (loggable) {
            String message = "Logging printed pages: " + pagesPrinted 
                    + "; mime type: " + printJob.getComment();
        }
        // The mime type comes from the job comment unless the raster intent carries an
        // original_mime_type extra, which then takes its place.
        String mimeType =  printJob.getComment();
        Intent rasterIntent = printJob.getRasterIntent();
        if (rasterIntent.hasExtra("original_mime_type")) {
            mimeType = rasterIntent.getStringExtra("original_mime_type");
        }
        // Every usage event carries this job's page count as its value.
        UsageTracker.trackEvent("pagePrinted", "mimeType", mimeType, pagesPrinted);
        
        UsageTracker.trackEvent("pagePrinted", "smartphoneModel", Build.MODEL, pagesPrinted);
        UsageTracker.trackEvent("pagePrinted", "androidVersion", Build.VERSION.RELEASE, pagesPrinted);
        UsageTracker.trackEvent("pagePrinted", "printerModel", printJob.getPrinter().getModel(), pagesPrinted);
        UsageTracker.trackEvent("pagePrinted", "pagePrinted", "pagePrinted", pagesPrinted);
        UsageTracker.trackEvent("pagePrinted", "applicationVersion", service.getString(R.string.app_version_name_analytics), pagesPrinted);
        UsageTracker.trackEvent("pagePrinted", "duplex", printJob.getDuplexMode().name(), pagesPrinted);
        PrintPreferences preferences = new PrintPreferences(service.getBaseContext());
        // The preference defaults to true, so the firstPrint event is sent only until the flag has
        // been stored as false.
        if (preferences.getBoolean("firstPrint", true)) {
            preferences.putBoolean("firstPrint", false);
            UsageTracker.trackEvent("pagePrinted", "firstPrint", "firstPrint", pagesPrinted);
        }
    }

    /**
     * Connects to the raster provider, prints the current job and reports
     * the result to the print service.
     */
    static void processJob(PrintJobThread thread) {
        Intent rasterIntent = thread.printJob.getRasterIntent();
        // If binding is refused, the wait is skipped and the job fails just below.
        if (thread.service.bindService(rasterIntent, thread.serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Wait up to 5 seconds for the connection.
            int retries = 5;
            // Polls the connected flag once per second; retries-- > 0 allows at most 5 sleeps,
            // about 5 seconds.
            while (!thread.connected && retries-- > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Log.e(logTag, "Should not happen.", e);
                }
            }
        }

        if (!thread.connected) {
            Log.e(logTag, "Could not connect to the RasterProvider!!! Giving up...");
            // Without a connection, the job fails with the generic message and no driver work
            // starts.
            thread.service.failJob(thread.jobId, thread.service.getText(R.string.print_job_failure).toString());
        } else {
            // Reset per job because sendPages counts into it and logPrintedPages reports it after
            // a success.
            thread.pagesPrinted = 0;
            boolean success = false;
            try {
                try {
                    Job apdkJob = thread.createJob();
                    // A null driver job means createJob has already set failed, or the job was
                    // cancelled, so sendPages is skipped.
                    success = apdkJob != null ? thread.sendPages(apdkJob) : false;
                } catch (Throwable t) {
                    Log.e(logTag, "Unpredicted error.", t);
                    UsageTracker.trackError("pjtJobFailed:", t.getClass().getSimpleName());
                    thread.errorMessage = thread.service.getText(R.string.print_job_failure).toString();
                    thread.failed = true;
                }
            } finally {
                // The provider is unbound on every path once connected. connected is cleared so
                // the next job waits for a fresh connection.
                thread.service.unbindService(thread.serviceConnection);
                thread.connected = false;
                // A job that was cancelled without failing takes neither branch, so it is neither
                // removed nor failed here.
                if (success) {
                    thread.logPrintedPages();
                    // Releases this job's reference to the raster data URI once it has printed
                    // successfully.
                    FileDeletionHakim.releaseReference(thread.service, thread.printJob.getRasterIntent().getData());
                    thread.service.removeJob(thread.jobId);
                } else if (thread.failed) {
                    // The service's last error, when present, replaces the thread's own message; a
                    // null or empty result falls back to the generic failure text.
                    String serviceMessage = thread.service.getLastError();
                    if (serviceMessage != null) {
                        thread.errorMessage = serviceMessage;
                    }
                    if (thread.errorMessage == null || thread.errorMessage.length() == 0) {
                        thread.errorMessage = thread.service.getText(R.string.print_job_failure).toString();
                    }
                    // Message 3 shows the failure to the user.
                    Message message = new Message();
                    message.what = 3;
                    message.obj = thread.service.getText(R.string.print_job_failure) + ": " + thread.errorMessage;
                    // Placed at the front of the handler queue, so it is handled ahead of any
                    // messages already waiting.
                    thread.handler.sendMessageAtFrontOfQueue(message);
                    thread.service.failJob(thread.jobId, thread.errorMessage);
                }
            }
        }
    }
    
    /**
     * Create a new APDK job for the print job.
     * 
     * @return an APDK job object if successful; {@code null} otherwise.
     */
    final Job createJob() {
        // Flags are reset per job so that an earlier cancellation or failure does not carry over;
        // resetting cancelNotified lets logCancelled track again.
        cancelled = false;
        failed = false;
        cancelNotified = false;

        try {
            PrintContext apdkCltx = createPrintContext();
            if (apdkCltx != null) {
                Job apdkJob = new Job(apdkCltx);
                int driverResult = apdkJob.getConstructorError();
                // A constructor error above 1 aborts the job. A result of 1 is tracked and logged
                // as a warning, and the job is still returned.
                if (driverResult > 1) {
                    Log.e(logTag, "new Job: " + driverResult);
                    UsageTracker.trackError("pjtFatalDriverError", Integer.toString(driverResult));
                    
                    errorMessage = service.getText(
                            R.string.print_job_failure).toString();
                    failed = true ;
                    return null;
                } else {
                    if (driverResult != 0) {
                        UsageTracker.trackError("pjtNormalDriverError", Integer.toString(driverResult));
                        String logMessage = new StringBuilder().append("new Job: ").append(driverResult).toString();
                        Log.w(logTag, logMessage);
                    }
                    return apdkJob;
                }
            }
            // A null context after a cancellation does not count as a failure; otherwise the job
            // fails, and processJob supplies a generic message if none was set.
            failed = !cancelled;
        } catch (RemoteException e) {
            Log.e("TAG", "Could not connect to raster provider", e);
            errorMessage = service.getText(R.string.print_job_failure).toString();
            failed = true;
        }

        return null;
    }

    /**
     * Create APDK print context.
     * 
     * @return a print context or {@code null}.
     * @throws RemoteException the remote rasterProvider is not working properly.
     */
    private PrintContext createPrintContext() throws RemoteException {
        InetAddress address = printJob.getPrinter().address;
        
        if (loggable) {
            String message = "Provided IP adress: " + address;
        }

        // Try to reach the printer up to 5 times, 3 seconds apart.
        JDSystemServices sysSrv = null;
        int retries = 5;
        boolean connecting = true;
        // Makes up to 5 attempts. Only a failed connection, which the constructor reports as
        // IllegalArgumentException, retries, with a 3-second wait unless cancelled; a driver
        // error ends at once.
        while (connecting && retries > 0) {
            retries--;
            // Cancellation is checked before each attempt, so a cancel during the 3-second wait
            // ends the loop on the next pass.
            if (cancelled) {
                return null;
            }

            try {
                sysSrv = new JDSystemServices(this, address);
                int driverResult = sysSrv.getConstructorError();
                
                // Unlike the Job constructor check, any positive result here is fatal and returns
                // without a retry.
                if (driverResult > 0) {
                    Log.e(logTag, "new JDSystemServices: " + driverResult);
                    errorMessage = service.getText(
                            R.string.print_job_failure).toString();
                    return null;
                } else {
                    if (driverResult != 0) {
                        String logMessage = new StringBuilder().append("new JDSystemServices: ").append(driverResult).toString();
                        Log.w(logTag, logMessage);
                    }
                    connecting = false;
                }
            } catch (IllegalArgumentException se) {
                String logMessage = new StringBuilder().append("Could not connect to the printer:").append(se.getMessage()).toString();
                Log.e(logTag, logMessage);
                UsageTracker.trackError("pjtJobFailed:", "pjtPrinterConnectionFailed");
                if (retries == 0) {
                    errorMessage = service.getText(
                            R.string.job_status_comm_problem).toString();
                    return null;
                }
                if (!cancelled) {    
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) { }    
                }
            }
        }

        final boolean isLaserJet = printJob.getPrinter().isLaserJet();
        final MediaSize mediaSize = printJob.getMediaSize();
        final PrintQuality printQuality = printJob.getPrintQuality();
        final MediaType mediaType = printJob.getMediaType();
        final ColorMode colorMode = printJob.getColorMode();
        int mediaSource = printJob.getInputBin().getValue();
        final DuplexMode duplexMode = printJob.getDuplexMode();
        final boolean fullBleed = printJob.isFullMedia();
        
        // Enum ordinals are passed to the driver, so the declaration order of MediaSize,
        // PrintQuality, MediaType and ColorMode decides which values the driver receives.
        PrintContext apdkCltx = new PrintContext(sysSrv, 0, 0, 
                mediaSize.ordinal(), printQuality.ordinal(),
                mediaType.ordinal(), colorMode.ordinal(), false);
        
        int driverResult = apdkCltx.getConstructorError();
        
        if (driverResult > 0) {
            Log.e(logTag, "new PrintContext: " + driverResult);
            errorMessage = service.getText(
                    R.string.print_job_failure).toString();
            return null;
        } else {
            if (driverResult != 0) {
                String logMessage = new StringBuilder().append("new PrintContext: ").append(driverResult).toString();
                Log.w(logTag, logMessage);
            }
        }
        
        // LaserJet printers take custom and photo sizes from source 2; other
        // printers take photo media from source 6 instead of source 7.
        if (isLaserJet) {
            if (mediaSize == MediaSize.CUSTOM 
                    || mediaSize == MediaSize.PHOTO 
                    || mediaSize == MediaSize.PHOTO_5x7 
                    || mediaSize == MediaSize.PHOTO_L) {
                mediaSource = 2;
            }
        } else if ((mediaSize == MediaSize.PHOTO 
                        || mediaSize == MediaSize.PHOTO_5x7 
                        || mediaSize == MediaSize.PHOTO_L)
                && mediaSource == 7 
                && (mediaType == MediaType.PHOTO 
                        || mediaType == MediaType.ADVANCED_PHOTO)) {
            mediaSource = 6;
        }
        

        // A media source error is only logged; the job goes on.
        driverResult = apdkCltx.setMediaSource(mediaSource);

        if (driverResult != 0) {
            String logMessage = new StringBuilder().append("setMediaSource: ").append(driverResult).toString();
            Log.w(logTag, logMessage);
        }
        
        // Full bleed is applied only on non-LaserJet printers without duplex. In the other cases
        // it is logged, and setPaperSize is not called.
        if (fullBleed) {
            if (isLaserJet) {
                Log.w(logTag, "full-bleed not supported by LaserJet");
            } else if (duplexMode != DuplexMode.NONE) {
                Log.w(logTag, "full-bleed not supported in duplex mode");
            } else {
                driverResult = apdkCltx.setPaperSize(mediaSize.ordinal(), fullBleed);
                if (driverResult > 0) {// essential print feature
                    String logMessage = new StringBuilder().append("setPaperSize: ").append(driverResult).toString();
                    Log.e(logTag, logMessage);
                    errorMessage = service.getText(R.string.print_job_failure).toString();
                    return null;
                } else if (driverResult != 0) {
                    String logMessage = new StringBuilder().append("setPaperSize: ").append(driverResult).toString();
                    Log.w(logTag, logMessage);
                }
            }
        }
        
        if (mediaSize == MediaSize.CUSTOM) {
            // Width and height are truncated to int before they reach the driver; for example,
            // 100.9 becomes 100.
            final int w = (int) printJob.getMediaWidth();
            final int h = (int) printJob.getMediaHeight();

            driverResult = apdkCltx.setCustomSize(w, h);

            if (driverResult > 0) {// essential print feature
                String logMessage = new StringBuilder().append("setCustomSize: ").append(driverResult).toString();
                Log.e(logTag, logMessage);
                errorMessage = service.getText(R.string.print_job_failure).toString();
                
                return null;
            } else if (driverResult != 0) {
                String logMessage = new StringBuilder().append("setCustomSize: ").append(driverResult).toString();
                Log.w(logTag, logMessage);
            }
        }

        // A failed duplex selection is only logged; the job still prints.
        if (!apdkCltx.selectDuplexPrinting(duplexMode.ordinal())) {
            String logMessage = new StringBuilder().append("selectDuplexPrinting(").append(printJob.getDuplexMode()).append("): fail").toString();
            Log.w(logTag, logMessage);
        }

        final int interactiveFlags = printJob.getChangeFlags();
        // A printer hint is sent only when the job has nonzero change flags, and its result is
        // only logged.
        if (interactiveFlags != 0) {
            int set_printer_hint = 2;
            driverResult = apdkCltx.setPrinterHint(set_printer_hint, interactiveFlags);

            if (driverResult != 0) {
                String logMessage = new StringBuilder().append("setPrinterHint: ").append(driverResult).toString();
                Log.w(logTag, logMessage);
            }
        }

        // These values are read only after every setting above has been applied, so beginJob
        // receives the area and resolution of the final configuration.
        final float printableWidth = apdkCltx.printableWidth();
        final float printableHeight = apdkCltx.printableHeight();
        final int resolutionX = apdkCltx.effectiveResolutionX();
        final int resolutionY = apdkCltx.effectiveResolutionY();

        RasterStatus rasterStatus = rasterProvider.beginJob(printJob, 
                printableWidth, printableHeight, resolutionX, resolutionY);

        if (rasterStatus != RasterStatus.SUCCESS) {
            Log.e(logTag, "IRasterProvider::init() returned: " +
                    rasterStatus);
            // The failure text is looked up by the service from the returned status ordinal.
            errorMessage = service.getRasterStatus(rasterStatus.ordinal());
            
            return null;
        } else {
            // The back-page rotation flag is true only for BOOK duplex when the context reports
            // that back pages need rotating.
            rasterProvider.nextRaster(duplexMode == DuplexMode.BOOK && apdkCltx.rotateImageForBackPage());
            
            final int pixelsPerRow = rasterProvider.getRasterWidth();

            // The provider's raster width is passed as both pixel counts; a positive result
            // aborts, because rows of that width could not be sent.
            driverResult = apdkCltx.setPixelsPerRow(pixelsPerRow, pixelsPerRow);

            if (driverResult > 0) {// essential for printing raster
                String logMessage = new StringBuilder().append("setPixelsPerRow(").append(pixelsPerRow).append(",").append(pixelsPerRow).append("): ").append(driverResult).toString();
                Log.e(logTag, logMessage);
                errorMessage = service.getText(R.string.print_job_failure).toString();
                
                return null;
            } else if (driverResult != 0) {
                String logMessage = new StringBuilder().append("setPixelsPerRow: ").append(driverResult).toString();
                Log.w(logTag, logMessage);
            }
        }

        return apdkCltx;
    }

    private void logCancelled() {
        // Tracks the cancellation only once per job; createJob clears the flag for the next job.
        if (!cancelNotified) {
            UsageTracker.trackError("pjtNormalDriverError", "pjtJobCancelled");
            cancelNotified = true;
        }
    }
    
    /**
     * Waits for the internal handler to be initialized, then sends the job to
     * it for printing.
     */
    final void startJob() {
        // Blocks until run has opened the condition, so handler is never null below.
        ready.block();
        if (loggable) {
            String message = "Sending job to print message. Thread is alive: " +
                    handler.getLooper().getThread().isAlive();
        }
        handler.sendEmptyMessage(MSG_SEND_JOB);
    }

    /**
     * Initiates printing cancellation.
     * 
     * @param id the id of the job to cancel
     */
    final synchronized void cancelJob(int id) {
        // Synchronized, and ignored when no job is set or the id belongs to another job. The flag
        // is then seen by the raster loop, the connect retries and busyWait.
        if (printJob != null && id == jobId) {
            cancelled = true ;    
        }
    }
    
    /**
     * Requests shutdown of the thread. Waits for the handler to be ready first.
     */
    final void requestStop() {
        ready.block();
        // Shutdown is queued behind any earlier messages, so a job already posted is handled
        // first.
        handler.sendEmptyMessage(MSG_SHUTDOWN);
    }

    // UserInterface methods

    @Override
    public final int busyWait(int msec) {

        int result = 0;

        // Cancellation is checked first, so a cancelled job is never also marked failed here.
        if (cancelled) {
            logCancelled();
            result = 1;
        } else if ((msec > 200 && msec < 1000) || msec == 5000) {
            if (loggable) {
                String message = "busyWait - ERROR CONDITION (msec): " + msec;
            }
            failed = true;
            
            UsageTracker.trackError("pjtNormalDriverError", "pjtJobFailed:" + msec);
            result = 1;
            
        } else if (msec != 0) {
            try {
                if (loggable) {
                    String message = "busyWait: " + msec;
                }
                // Any other nonzero wait sleeps on this thread; a wait of zero returns 0 at once.
                sleep(msec);
            } catch (InterruptedException ie) {
                
                Log.e(logTag, "busyWait: ", ie);
                
                // Somebody wants us to terminate.
                cancelled = true;
                logCancelled();
                result = 1;
            }
        }

        return result;
    }

    @Override
    public final void displayPrinterStatus(int status) {
            
        String message = "displayPrinterStatus: " + status;

        // Statuses of 1 or less are ignored; any higher status is forwarded to the service.
        if (status > 1) {
            // For status 2, a user cancel suppresses the report; while rows are being sent, the
            // job is marked failed before the status is forwarded.
            if (status == 2) {
                if (cancelled) { // print cancelled by the user
                    return;
                }

                if (running) { // we are sending bits 
                    failed = true;
                }
            }
            service.jobStatusChanged(jobId,status);
        }
    }

    // Runs a looper whose handler receives the job and shutdown requests.
    @Override
    public final void run() {
        // The looper must exist before the handler is created on this thread.
        Looper.prepare();
        
        handler = new PrintJobHandler(this);

        // Now that the handler is here, let requestStop() and startJob()
        // send messages to it.
        ready.open();
        
        // Dispatches handler messages on this thread for as long as the looper runs.
        Looper.loop();
        
    }
}
