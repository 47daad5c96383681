/*
 * Starts a print job from a client request and builds the reply intent for it. runPrintJob reads
 * the printer address, input files, MIME type and credentials from the request extras and looks
 * the printer up through the inherited getPrinterInfo. It then submits either to a cloud printer
 * (an address containing "@") or, after rendering each file, through the native PrinterLib
 * following authentication and a parameter check. On success it registers a LocalPrintJob or a
 * polling CloudPrintJob with the service's job handler and returns the request extras; otherwise
 * it returns an error action carrying a "print-error" string. applyPclOverride runs before the
 * local submission because the pclOverride value it sets is copied into the job parameters, and
 * trackJobSettings records the final settings for analytics.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.analytics.JobLogger;
import com.hp.mobileprint.cloud.eprint.job.BundlePrintSettings;
import com.hp.mobileprint.cloud.eprint.job.CloudDocumentRenderer;
import com.hp.mobileprint.cloud.eprint.job.DocumentRenderer;
import com.hp.mobileprint.cloud.eprint.job.JobSubmitter;
import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.cloud.eprint.printer.PrinterCapabilities;
import com.hp.mobileprint.cloud.http.CloudRequester;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.job.CloudPrintJob;
import com.hp.mobileprint.common.job.LocalPrintJob;
import com.hp.mobileprint.common.job.PrintJob;
import com.hp.mobileprint.common.jobinfo.PrintJobInfo;
import com.hp.mobileprint.common.messaging.ClientRequest;
import com.hp.mobileprint.jni.ColorModeMappings;
import com.hp.mobileprint.jni.ConnectionParams;
import com.hp.mobileprint.jni.OrientationMappings;
import com.hp.mobileprint.jni.PrinterLib;
import com.hp.mobileprint.jni.QualityMappings;
import com.hp.mobileprint.jni.SidesMappings;
import com.hp.mobileprint.jni.MediaSizes;
import com.hp.mobileprint.jni.WPrintPaperTrayMappings;
import com.hp.mobileprint.jni.WPrintPaperTypeMappings;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;
import com.hp.mobileprint.util.ProtocolMappings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class StartJobTask extends PrinterInfoTask {

    private static final String TAG = StartJobTask.class.getSimpleName();
    /**
     * Kept alongside the copies handed to the superclass: authSession signs in for rendering and
     * cloud jobs, cloudService backs cloud submission and rendering, and printJobs does local
     * authentication, parameter checks and submission.
     */
    private final AuthSession authSession;
    private final PrinterLib printJobs;
    private final CloudRequester cloudService;

    /**
     * PCL type chosen by the print-to-file address scheme; it stays 0 unless applyPclOverride
     * finds a scheme, and it is copied into the job parameters before local submission.
     */
    private int pclOverride = 0;

    public StartJobTask(ClientRequest request,
                        WPrintService service,
                        PrinterLib printJobs,
                        AuthSession authSession,
                        CloudRequester cloudService) {
        super(request, service, printJobs, authSession, cloudService);
        this.authSession = authSession;
        this.cloudService = cloudService;
        this.printJobs = printJobs;
    }

    @NonNull
    private String getScalingName(wPrintJobParams jobParams) {
        // fill_page takes precedence over fit_to_page, and with both false the name sent is
        // "none".
        return jobParams.fill_page
                ? "fill-page"
                : jobParams.fit_to_page
                ? "fit-to-page"
                : "none";
    }

   /**
    * Sends one analytics event per job setting, using the mapping classes to turn the native
    * numeric codes into names; runPrintJob calls it after the library calls with the final merged
    * job parameters.
    */
   private void trackJobSettings(String mimeType,
                                 String connectivity,
                                 ConnectionParams connectionParams, wPrintJobParams jobParams) {
        JobLogger.trackEvent("job-setting", "connectivity", connectivity);
       Log.d(TAG,"PrintAnalyticsTracker.trackEvent num copies value: " + jobParams.num_copies);
       // Deliberately throws and catches an exception to log a stack trace, then continues.
       if (jobParams.num_copies > 999) {
           Log.e(TAG,"PrintAnalyticsTracker.trackEvent num copies greater than 999 value: " + jobParams.num_copies);
           String msg = "intentional Exception";
           try {
                   throw new Exception ("]:->" + (msg == null ? "" : msg) + " 1---");
           } catch (Exception e) {
                   e.printStackTrace();
           }
       }
       JobLogger.trackEventValue("job-setting", "copies", "copies", jobParams.num_copies);
       JobLogger.trackEvent("job-setting", "full-bleed", jobParams.borderless != 0 ? "on" : "off");
       JobLogger.trackEvent("job-setting",
                "media-size-name",
                MediaSizes.getSizeName(jobParams.media_size));
        JobLogger.trackEvent("job-setting",
                "media-source",
                WPrintPaperTrayMappings.getPaperTrayName(jobParams.media_tray));
        JobLogger.trackEvent("job-setting",
                "media-type",
                WPrintPaperTypeMappings.getPaperTypeName(jobParams.media_type));
        JobLogger.trackEvent("job-setting",
                "mime-type",
                mimeType);
        JobLogger.trackEvent("job-setting",
                "print-color-mode",
                ColorModeMappings.getModeName(jobParams.color_space));
        JobLogger.trackEvent("job-setting",
                "print-document-category",
                jobParams.document_category);
        JobLogger.trackEvent("job-setting",
                "print-quality",
                QualityMappings.getQualityName(jobParams.quality));
        JobLogger.trackEvent("job-setting",
                "print-scaling",
                getScalingName(jobParams));
        JobLogger.trackEvent("job-setting",
                "protocol",
                ProtocolMappings.getProtocolName(connectionParams.protocolType));
        JobLogger.trackEvent("job-setting",
                "sides",
                SidesMappings.getSidesName(jobParams.duplex));
        JobLogger.trackEvent("job-setting",
                "orientation-requested",
                OrientationMappings.getOrientationName(jobParams.orientation_requested));
        JobLogger.trackEvent("job-setting",
                "media-ready-used",
                jobParams.media_ready_used ? "active" : "inactive");
        // Exactly one pin-printing value is sent, and support is tested first, so a printer
        // without PIN support reports "not-supported" even when the request enabled PIN printing.
        if (!jobParams.pin_printing_supported) {
            JobLogger.trackEvent("job-setting", "pin-printing", "not-supported");
        } else if (jobParams.pin_printing_required) {
            JobLogger.trackEvent("job-setting", "pin-printing", "required");
        } else if (jobParams.enable_pin_printing) {
            JobLogger.trackEvent("job-setting", "pin-printing", "optional-yes");
        } else {
            JobLogger.trackEvent("job-setting", "pin-printing", "optional-no");
        }
   }

    // The address scheme selects the PCL type override; the path is the output address.
    private String applyPclOverride(String address) {
        // A null or empty address is returned unchanged and leaves pclOverride as it was.
        if (!TextUtils.isEmpty(address)) {
            Log.d(TAG, "print to file PCL_TYPE override original address: " + address);
            Uri uri = Uri.parse(address);
            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                int pclType = 1;
                if (scheme.equalsIgnoreCase("PCLNONE")) {
                    pclType = 0;
                } else if (scheme.equalsIgnoreCase("PCL3GUI") || scheme.equalsIgnoreCase("PCL3")) {
                    pclType = 1;
                } else if (scheme.equalsIgnoreCase("PCL5")) {
                    pclType = 2;
                } else if (scheme.equalsIgnoreCase("PCLm")) {
                    pclType = 3;
                } else if (scheme.equalsIgnoreCase("PCLJPG")) {
                    pclType = 4;
                }
                Log.d(TAG, "print to file sending PCL_TYPE override value: " + pclType);
                pclOverride = pclType;
            }
            // A schemeless address leaves pclOverride alone but is still reduced to its parsed
            // path.
            address = uri.getPath();
            Log.d(TAG, "print to file PCL_TYPE override new address: " + address);
        }
        return address;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. A separator
     * is appended to the base so that "/data/ab" does not count as inside "/data/a", and the base
     * itself fails the test. A null base is taken as the working directory, and an IOException
     * yields false.
     */
    private static boolean isWithinDirectory(File base, File target) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * runPrintJob passes either "ok" or "error: " followed by the print-error string sent to the
     * client.
     */
    private void trackJobStarted(String result) {
        JobLogger.trackEvent("job-state",
                "print-job-started",
                result);
    }

    /**
     * Returns null when the request has no extras. The error code uses 0 or above for success and
     * -1 for failure; on success a local job stores the code as its job id, and a cloud job is
     * used whenever cloudJobId is set.
     */
    protected Intent runPrintJob(Void... args) {
        Intent intent = null;
        // Default type, used when neither the intent nor the extras name one.
        String mimeType = "image/hpimage";
        String jobHandle = null;
        JobSubmitter cloudPrintJob = null;

        // Later steps read this as a gate: the local path only submits when it is still
        // non-negative after the lookup and the render loop.
        int importFailedErrorCode = -1;
        String cloudJobId = null;
        // Becomes the "print-error" text on failure; after each step a null value means that step
        // found no error.
        String importFailedJson = null;
        String actionToSet = "org.ralvino.intent.ACTION_RETURN_PRINT_STARTED";

        jobHandle = getJobHandle(requestIntent);

        if(this.requestExtras != null) {

            PrintJobInfo printJobInfo;
            String printerAddress;
            boolean isPrintToFile = false;
            String[] imagePaths = null;
            String username;
            char[] password = null;

            printerAddress = this.requestExtras.getString("printer-address");

            isPrintToFile = this.requestExtras.getBoolean("print-to-file", false);
            // For print-to-file the address is rewritten to a file path before the lookup, and its
            // scheme sets pclOverride.
            if (isPrintToFile) {
                printerAddress = applyPclOverride(printerAddress);
            }
            // This first lookup sets the baseline status (0 if printer info was found, -1 if not),
            // which the local path relies on still being 0.
            printJobInfo = this.getPrinterInfo(printerAddress, isPrintToFile, false);

            if(printJobInfo == null) {
                importFailedErrorCode = -1;
            } else {
                importFailedErrorCode = 0;
            }

            username = this.requestExtras.getString("job-username", null);

            // The password is removed from the extras because this bundle is later copied into the
            // success reply and handed to the LocalPrintJob.
            if(this.requestExtras.containsKey("job-password")) {
                password = this.requestExtras.getCharArray("job-password");
                this.requestExtras.remove("job-password");
            }

            if(requestIntent != null && !TextUtils.isEmpty(requestIntent.getType())) {

                mimeType = requestIntent.getType();
                if(mimeType.equals("image/*")) {
                    mimeType = "image/hpimage";
                }
            } else if(this.requestExtras != null) {
                mimeType = this.requestExtras.getString("mime-type", "image/hpimage");
            }

            if(requestIntent != null) {
                Uri data = requestIntent.getData();

                if(data != null) {
                    String scheme = data.getScheme();
                    String path = data.getPath();

                    // Only a file: URI with a non-empty path gives a single input file; a
                    // "file-list" extra read below replaces it.
                    if(!TextUtils.isEmpty(scheme) && scheme.equals("file") && !TextUtils.isEmpty(path)) {
                        imagePaths = new String[] { path };
                    }
                }
            }

            if(!TextUtils.isEmpty(jobHandle)) {
                // Stored in the extras so the handle travels with the job object and the success
                // reply, which are both built from this bundle.
                this.requestExtras.putString("print-job-handle", jobHandle);
            }

            if(this.requestExtras.containsKey("file-list")) {
                imagePaths = this.requestExtras.getStringArray("file-list");
            }

            // With no input files the job fails and the reply reports "missing-file-error".
            if(imagePaths != null && imagePaths.length != 0) {
                if(printerAddress.contains("@")) {
                    // The cloud path looks the printer up again and submits with settings built
                    // from the extras and the cloud printer's capabilities for this address.
                    printJobInfo = this.getPrinterInfo(printerAddress, isPrintToFile, false);
                    if (printJobInfo == null) {
                       importFailedErrorCode = -1;
                    } else if ((printJobInfo.getCapabilities() != null) && (printJobInfo.getErrorCode() == null)) {
                        cloudPrintJob = new com.hp.mobileprint.cloud.eprint.job.CloudPrintJob(authSession, cloudService);

                        String submitJobError = cloudPrintJob.submitJob(printerAddress, imagePaths, mimeType, new BundlePrintSettings(this.requestExtras, printJobInfo.getCapabilities().getPrinterCapabilities(printerAddress, null)));
                        // A null error means success; the cloud job id set here is what later
                        // selects a CloudPrintJob over a LocalPrintJob.
                        if(submitJobError == null) {
                            importFailedErrorCode = 0;
                            cloudJobId = cloudPrintJob.getJobId();
                        } else {
                            importFailedJson = submitJobError;
                            importFailedErrorCode = -1;
                        }
                    } else {
                        // Capabilities missing or an error code present: the code becomes
                        // print-error, and a null code falls back to "communication-error" in the
                        // reply.
                        importFailedJson = printJobInfo.getErrorCode();
                        importFailedErrorCode = -1;
                    }
                } else if(printJobInfo == null || !(printJobInfo.getCapabilities() instanceof wPrintPrinterCapabilities)) {
                    importFailedErrorCode = -1;
                } else if(printJobInfo.getJobParams() == null) {
                    importFailedErrorCode = -1;
                } else {
                    // With the default image type, each file's own type, taken from its file name,
                    // is used when it is supported.
                    boolean isJpeg = mimeType.equals(MimeType.HPIMAGE.getMimeType());
                    boolean multipleFilesRendered = true;
                    ArrayList<String> renderedFilePaths = new ArrayList<String>(imagePaths.length);

                    // Signing in is attempted once per job, and it only matters for files that go
                    // through the cloud renderer.
                    boolean isSignedIn = authSession.login(this.requestExtras);

                    for(String currentImagePath : imagePaths) {
                        MimeType currentMimeType = MimeType.fromMimeType(mimeType);

                        if(isJpeg) {
                            MimeType fileMimeType = MimeType.fromFileName(currentImagePath);
                            if(PrinterCapabilities.isSupportedFormat(fileMimeType)) {
                                currentMimeType = fileMimeType;
                            }
                        }

                        // Files whose type PrinterCapabilities does not support are passed to the
                        // printer as they are, and clear multipleFilesRendered so the MIME type is
                        // not switched to PDF.
                        if(!PrinterCapabilities.isSupportedFormat(currentMimeType)) {
                            renderedFilePaths.add(currentImagePath);
                            multipleFilesRendered = false;
                            continue;
                        } else if(!isSignedIn) {
                            importFailedJson = "missing-cloud-auth-token-error";
                            importFailedErrorCode = -1;
                            break;
                        }

                        DocumentRenderer documentRenderer = new CloudDocumentRenderer(authSession, cloudService, serviceRef.get().getContentResolver());
                        // Each render overwrites importFailedJson, so after the loop it holds the
                        // last file's result, reported only when no path remains. A file that
                        // fails is left out of the list but does not stop the loop.
                        importFailedJson = documentRenderer.renderJob(currentImagePath, currentMimeType.getMimeType(), new BundlePrintSettings(this.requestExtras), serviceRef.get().getApplicationContext());

                        if(importFailedJson == null) {
                            renderedFilePaths.add(documentRenderer.getRenderedPath());
                        } else {
                            Log.e(TAG, "Could not render " + currentImagePath + " to PDF!");
                        }
                    }

                    String debugPath = null;

                    // Continues only if the lookup succeeded, sign-in did not fail and at least
                    // one path remains. Example: three supported files, one fails to render: the
                    // other two are submitted as PDF and the leftover render error is cleared.
                    if(importFailedErrorCode >= 0 && renderedFilePaths.size() > 0) {
                        importFailedJson = null;

                        // All inputs went through the renderer, so the submitted files are PDFs;
                        // batches with any unrendered file keep the request's MIME type.
                        if(multipleFilesRendered) {
                            mimeType = MimeType.PDF.getMimeType();
                        }

                        imagePaths = new String[renderedFilePaths.size()];
                        renderedFilePaths.toArray(imagePaths);

                        File debugDirectory = serviceRef.get().debugDirectory;

                        // Debug output is written only when the debug directory exists; a per-job
                        // directory named after the job handle, or after a random UUID when there
                        // is none, is created beside it.
                        if(debugDirectory.exists()) {
                            String directoryName = TextUtils.isEmpty(jobHandle) ? UUID.randomUUID().toString() : jobHandle;

                            File debugParent = debugDirectory.getParentFile();
                            File directory = new File(debugParent, directoryName);

                            // The handle comes from the request, so the resolved directory must
                            // lie under the debug directory's parent; mkdirs returns false for an
                            // existing directory, which leaves debugPath null.
                            if(isWithinDirectory(debugParent, directory) && directory.mkdirs()) {
                                debugPath = directory.getAbsolutePath();
                            }
                        }
                        ConnectionParams printerController = printJobInfo.getConnectionParams();
                        wPrintPrinterCapabilities printerCapabilities = (wPrintPrinterCapabilities)printJobInfo.getCapabilities();

                        // Starts from the printer's default parameters, applies the print-to-file
                        // PCL type, then overlays the request's settings from the extras.
                        wPrintJobParams printJobSettings = new wPrintJobParams((wPrintJobParams) printJobInfo.getJobParams(), printerCapabilities.is_designjet);

                        printJobSettings.pcl_override = pclOverride;

                        printJobSettings.updateJobParams(this.requestExtras);

                        // PIN printing is switched on when the printer requires a password, even
                        // if the request did not ask for it.
                        if (!printJobSettings.enable_pin_printing) {
                            printJobSettings.enable_pin_printing = printerCapabilities.password_required;
                        }

                        // Authentication, parameter check and submission run in that order, each
                        // only when mapPdfError found no error text for the previous return code.
                        if(printerCapabilities.is_user_auth_required) {
                            importFailedErrorCode = printJobs.authenticate(printerController, username, password);
                            importFailedJson = mapPdfError(importFailedErrorCode);
                        }

                        if(importFailedJson == null) {
                            importFailedErrorCode = printJobs.checkJobParams(printerController, printJobSettings, printerCapabilities);
                            importFailedJson = mapPdfError(importFailedErrorCode);

                            if(importFailedJson == null) {
                                // On success the returned code is the native job id kept by
                                // LocalPrintJob; the communication port is added to the extras
                                // that go back to the client.
                                importFailedErrorCode = printJobs.submitJob(printerController, username, password, mimeType, printJobSettings, printerCapabilities, imagePaths, debugPath);
                                this.requestExtras.putInt("communication-port", printJobInfo.getPort());
                                importFailedJson = mapPdfError(importFailedErrorCode);
                            }
                        }

                        // The caller's password array is zeroed once the library calls are done
                        // with it.
                        if(password != null) {
                            Arrays.fill(password, '\0');
                        }

                        // Settings are recorded whether or not authentication, checking or
                        // submission succeeded.
                        String connectivity = this.requestExtras.getString("connectivity", "unknown");
                        trackJobSettings(
                                mimeType, connectivity, printerController, printJobSettings);
                    } else {
                        importFailedErrorCode = -1;
                    }
                }
            } else {
                importFailedErrorCode = -1;
            }

            Log.d(TAG, "StartJobTask: job start result: " + importFailedErrorCode);

            intent = new Intent();
            if(importFailedErrorCode >= 0) {
                trackJobStarted("ok");
                intent.setAction(actionToSet);

                PrintJob job;
                // cloudJobId is set only by a successful cloud submit, so null means a local job.
                if (cloudJobId==null) {
                    job = new LocalPrintJob(importFailedErrorCode, this.requestExtras, this.printJobs);
                } else {
                    // The cloud job reuses the submitter that created it and starts polling its
                    // status straight away.
                    job = new CloudPrintJob(cloudJobId, requestExtras, cloudPrintJob, serviceRef.get());
                    ((CloudPrintJob) job).startPolling();
                }
                // Statuses the native library reported before the job was listed are replayed by
                // the flush message sent next.
                serviceRef.get().getJobHandler().addJob(job);
                // statuses the library reported before the job was listed now find it
                serviceRef.get().getJobHandler().sendEmptyMessage(WPrintService.JobHandler.MSG_FLUSH_STATUSES);
                intent.putExtras(this.requestExtras);
            } else {
                Bundle returnBundle = new Bundle();

                actionToSet = "org.ralvino.intent.ACTION_RETURN_PRINT_ERROR";
                intent.setAction(actionToSet);

                // Files were present, so the failure came from lookup, sign-in, rendering or
                // submission; with no error string the reply says "communication-error".
                if(imagePaths != null && imagePaths.length != 0) {
                    if(importFailedJson != null) {
                        Log.d(TAG, "Error:" + importFailedJson);
                    }

                    if(importFailedJson == null) {
                        importFailedJson = "communication-error";
                    }
                    returnBundle.putString("print-error", importFailedJson);
                } else {
                    returnBundle.putString("print-error", "missing-file-error");
                }
                intent.putExtras(returnBundle);
                trackJobStarted("error: " + returnBundle.getString("print-error"));
            }

            // These are added to both success and error replies; for print-to-file the address
            // sent back is the rewritten file path.
            if(!TextUtils.isEmpty(printerAddress)) {
                intent.putExtra("printer-address", printerAddress);
            }

            if(!TextUtils.isEmpty(jobHandle)) {
                intent.putExtra("print-job-handle", jobHandle);
            }

            if(requestIntent != null) {
                intent.putExtra("request-action", requestIntent.getAction());
            }
        } else {
            Log.e(TAG, "Print address not present in bundle, can't start print job!");
        }

        return intent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Delegates to runPrintJob; the params are cast to Void[] and never read.
        return runPrintJob((Void[])params);
    }

}
