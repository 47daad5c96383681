/*
 * Builds the details screen for one job by inflating a details layout, filling it from the intent
 * extras held in jobExtras, and inserting it into the inherited details container. populateDetails
 * chooses between two paths by job status. Failed and processing jobs get a fixed status message
 * and printer info. Other jobs get general messages, release code and expiry, service contact and
 * an important message. Both paths add file rows, which also send an analytics page intent unless
 * the job is processing. The distance and phone rows share one click listener that opens a map or
 * dials, and onDestroy stops location updates before the inherited teardown.
 */
package com.hp.android.print.job;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DistanceUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PhoneUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.ppl.data.job.File;
import com.hp.eprint.ppl.data.job.JobData;

import java.util.ArrayList;
import java.util.List;

public class PplJobDetailsActivity extends JobDetailsActivity {
    private static final String CLASS_NAME = PplJobDetailsActivity.class.getName();
    private static final String PACKAGE_NAME = PplJobDetailsActivity.class.getPackage().getName();
    /**
     * When this boolean extra is true, populateDetails hides the remove button at the end,
     * whichever status path ran; the cancel button is not touched by it.
     */
    public static final String EXTRA_DISPLAY_ONLY = PACKAGE_NAME + ".extra.DISPLAY_ONLY";
    
    /**
     * One listener serves both the distance and phone rows. showServiceContact attaches it only to
     * a row that has data, so each branch reads the printer bundle from jobExtras at click time.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            
            switch (v.getId()) {
            
                case R.id.job_details_ppl_ctn_distance:
                    
                    // Where geolocation is not supported, the click does nothing.
                    if (LocationUtils.isGeolocationSupported(PplJobDetailsActivity.this)) {
                    
                        final Bundle printerBundle = jobExtras.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");
                        // Builds a geo URI from the printer bundle's latitude and longitude
                        // strings with zoom level 17; for example, latitude "1.5" and longitude
                        // "2.5" give "geo:1.5,2.5?z=17".
                        final Uri uri = Uri.parse("geo:" + 
                                printerBundle.getString("SERVICE_LATITUDE") +
                                "," +
                                printerBundle.getString("SERVICE_LONGITUDE") + 
                            "?z=17");
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        
                        // Any installed app that views geo URIs may handle the intent; if none
                        // exists, the ActivityNotFoundException is caught and a short toast
                        // reports the failure instead of the screen crashing.
                        try {
                            ActivityLauncher.startActivity(PplJobDetailsActivity.this, intent);
                            
                        } catch (final ActivityNotFoundException e) {
                            Toast.makeText(PplJobDetailsActivity.this, R.string.cFailedToShowLocation, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                
                case R.id.job_details_ppl_ctn_phone:
                    
                    // The phone row is clickable only when showServiceContact found a non-null
                    // phone, so the string passed to PhoneUtils.dial is the same one shown in the
                    // label.
                    final Bundle printerBundle = jobExtras.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");
                    final String phone = printerBundle.getString("SERVICE_PHONE");
                    PhoneUtils.dial(PplJobDetailsActivity.this, phone);
                    break;
            }
        }
    };
    
    @Override
    protected String getCategory() {
        // Returned to the base class as this screen's job category.
        return "com.hpeprint.intent.category.PPL";
    }
    
    /**
     * Used for FAIL and PROCESSING jobs. It reuses the general message label for a fixed text,
     * hides the release, additional-info and important-message sections, and fills only the
     * printer info.
     */
    private void showStatusMessage(final View detailsView,final PrintJobStatus status) {
        final TextView messageLabel = (TextView) detailsView.findViewById(R.id.job_details_ppl_lbl_general_message);
        // Any status other than FAIL shows the sending text; coming from populateDetails, that
        // means PROCESSING.
        messageLabel.setText(status == PrintJobStatus.FAIL ? R.string.cJobFailed : R.string.cSending);
        
        //hide other views
        detailsView.findViewById(R.id.job_details_ppl_ctn_release).setVisibility(View.GONE);
        detailsView.findViewById(R.id.job_details_ppl_ctn_where_additional_info).setVisibility(View.GONE);
        detailsView.findViewById(R.id.job_details_ppl_ctn_important_message).setVisibility(View.GONE);
        
        final ImageView img = (ImageView) detailsView.findViewById(R.id.job_details_ppl_general_message_image);
        
        //show printer info
        showPrinterInfo(detailsView);

        //hide buttons
        removeButton.setVisibility(View.GONE);
        cancelJobButton.setVisibility(View.GONE);
        
        // The icon is looked up by the enum constant's name; SUCCESS hides the image instead.
        if (status != PrintJobStatus.SUCCESS) {
            img.setImageResource(PrintJobStatus.getStatusIconResource(status.name()));
        } else {
            img.setVisibility(View.GONE);
        }
        
        if (status == PrintJobStatus.FAIL) {
            removeButton.setVisibility(View.VISIBLE);
                
        } else {
            cancelJobButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected int getRemoveNotificationMessageId() {
        return R.string.cRemoveNotificationText;
    }
    
    @Override
    protected void populateDetails() {
        
        // Inflated without a parent; it is attached to detailsContainer only after all sections
        // are filled.
        final View detailsView = inflater.inflate(R.layout.job_details_ppl, null);
        
        // The status extra must hold the exact name of a PrintJobStatus constant, because
        // Enum.valueOf throws on null or unknown names.
        final PrintJobStatus status = PrintJobStatus.valueOf(
                jobExtras.getString("com.hpeprint.intent.extra.JOB_STATUS"));

        // Every status except FAIL and PROCESSING takes the full layout, which needs the job
        // bundle and starts with remove shown and cancel hidden.
        if (status != PrintJobStatus.FAIL && status != PrintJobStatus.PROCESSING) {
            
            final Bundle jobBundle = jobExtras.getBundle(JobData.EXTRA_JOB_BUNDLE);

            removeButton.setVisibility(View.VISIBLE);
            cancelJobButton.setVisibility(View.GONE);
            
            showGeneralMessage(detailsView, jobBundle);
            showReleaseInfo(detailsView, jobBundle);
            addFileRows(detailsView);
            
            final boolean hasServiceInfo = showServiceContact(detailsView);
            final boolean hasImportantInfo = showImportantMessage(detailsView, jobBundle);
            
            // The distance separator is hidden only when neither the service contact rows nor the
            // important message show anything.
            if (! (hasServiceInfo || hasImportantInfo) ) {
                detailsView.findViewById(R.id.job_details_ppl_img_distance_separator).setVisibility(View.GONE);
            }
            
        } else {
            showStatusMessage(detailsView, status);
            addFileRows(detailsView);
        }
        
        // Inserting at childCount - 1 places the view just before the container's current last
        // child; for example, with 3 children it goes to index 2.
        detailsContainer.addView(detailsView, detailsContainer.getChildCount() - 1);
        
        
        // Checked after both paths, so it overrides whatever visibility they gave the remove
        // button.
        if(jobExtras.getBoolean(EXTRA_DISPLAY_ONLY, false)){
            removeButton.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Attempts to add file rows. Uses metadata info if available.
     * 
     * @param detailsView the details view to add the rows to
     */
    private void addFileRows(final View detailsView) {
        // Inflates one row per bundle in the JOB_FILES list, named from metadata or from the file
        // bundle, then hides the whole file list when there are fewer than two files.
        final ViewGroup fileContainer 
            = (ViewGroup) detailsView.findViewById(R.id.job_details_ppl_ctn_files);
        
        final ArrayList<Parcelable> files = 
                jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.JOB_FILES");
        final List<String> filetypes = new ArrayList<String>();
        final List<Parcelable> metadatas = 
                jobExtras.getParcelableArrayList("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
        // Metadata names are used only when the metadata list exists and has the same length as
        // the file list, so index i lines up in both lists; for example, 3 files with 2 metadata
        // bundles fall back to each file's own name.
        final boolean useMetadata = metadatas == null ? 
                false : files.size() == metadatas.size();

        for (int index = 0; index < files.size(); index++) {
            final Bundle file = (Bundle) files.get(index);
            final View row = inflater.inflate(R.layout.job_details_file, null);
            final String filename;
            if (useMetadata) {
                final Bundle metadata = (Bundle) metadatas.get(index);
                filename = metadata.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME");
            } else {
                filename = file.getString("com.hpeprint.intent.extra.JOB_FILE_NAME");
            }
            final TextView nameLbl = (TextView) row.findViewById(R.id.job_details_file_lbl_name);
            
            nameLbl.setText(filename); 

            // Collects each distinct extension once, in first-seen order, for the analytics query
            // below.
            final String ftype = FileUtils.extractFileExtension(filename);
            if (!filetypes.contains(ftype)) {
                filetypes.add(ftype);
            }
            
            // The status label is filled only when the file bundle carries a status, and that
            // status must name a File.FileStatus constant.
            final String fileStatus = file.getString("com.hpeprint.intent.extra.JOB_FILE_STATUS");
            if (fileStatus != null) {
                final TextView statusLbl = (TextView) row.findViewById(R.id.job_details_file_lbl_status);
                statusLbl.setText(File.FileStatus.valueOf(fileStatus).toString());
            }
            fileContainer.addView(row);
        }
        
        // The analytics page hit is sent for every status except PROCESSING, with the file count
        // as its number.
        if (PrintJobStatus.valueOf(jobExtras.getString("com.hpeprint.intent.extra.JOB_STATUS")) != PrintJobStatus.PROCESSING) {

            final StringBuilder filetypeStringBuild = new StringBuilder();
            for (int ext = 0; ext < filetypes.size(); ext++) {
                // Builds a query string such as "filetype1=pdf&filetype2=jpg&" for extensions pdf
                // and jpg, numbering from 1 and ending each pair with an ampersand.
                filetypeStringBuild.append("filetype" + (ext + 1) + "=" + filetypes.get(ext) + "&");
            }
            
            startService(AnalyticsIntents.pageIntent(
                    AnalyticsIntents.PageUrl.URL_JOB_QUEUE_PPL.getUrl(),
                    filetypeStringBuild.toString(), Integer.valueOf(files.size())));
        }

        
        // With zero or one file, the list and its caption are hidden; the rows are still inflated,
        // and the files are still counted for analytics.
        if (files.size() < 2) {
            fileContainer.setVisibility(View.GONE);
            detailsView.findViewById(R.id.job_details_ppl_lbl_cfiles).setVisibility(View.GONE);
        }
    }
    
    /**
     * Add a label to the details view to display the job's general messages
     * 
     * @param detailsView
     * @param jobBundle details of the job
     */
    private void showGeneralMessage(final View detailsView, final Bundle jobBundle) {
        
        final ArrayList<String> messageLines = jobBundle.getStringArrayList(
                JobData.KEY_MESSAGES);
        
        // An empty list hides the whole general message container.
        if (messageLines.size() > 0) {
        
            String message = "";
            for (final String line : messageLines) {
                message += line + "\n";
            }
            // Each line was followed by a newline, so the last character is dropped; for example,
            // ["A", "B"] becomes "A\nB\n" and then "A\nB".
            message = message.substring(0, message.length() - 1);
            
            final TextView messageLabel = (TextView) detailsView.findViewById(R.id.job_details_ppl_lbl_general_message);
            messageLabel.setText(message);
        } else {
            detailsView.findViewById(R.id.job_details_ppl_ctn_general_message).setVisibility(View.GONE);
        }
    }
    
    /**
     * Displays the printer information in the details activity, in the printer section
     * 
     * @param detailsView
     */
    private void showPrinterInfo (final View detailsView) {
        // Called from both the status path and showServiceContact; the model goes in the name
        // label and the network name in the display label.
        final String printerModel = jobExtras.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        final String printerName = jobExtras.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
        
        ((TextView)detailsView.findViewById(R.id.job_details_ppl_lbl_where_name)).setText(printerModel);
        ((TextView)detailsView.findViewById(R.id.job_details_ppl_lbl_where_display)).setText(printerName);
    }
    
    /**
     * Adds release info, if any.
     * 
     * @param detailsView
     * @param jobData details of the job
     */
    private void showReleaseInfo (final View detailsView, final Bundle jobData) {
        // The user row is hidden when the job bundle has no release user; the release code is set
        // unconditionally.
        final TextView userNameText = (TextView) detailsView.findViewById(R.id.job_details_ppl_lbl_release_user);
        final String userName = jobData.getString(JobData.KEY_RELEASE_USER);
        if (userName != null) {
            userNameText.setText(userName);
        } else {
            userNameText.setVisibility(View.GONE);
        }
        ((TextView)detailsView.findViewById(R.id.job_details_ppl_lbl_release_code))
            .setText(jobData.getString(JobData.KEY_RELEASE_CODE));
        final TextView expirationText = (TextView) detailsView.findViewById(R.id.job_details_ppl_lbl_release_expiration);
        final String expirationRaw = jobData.getString(JobData.KEY_RELEASE_EXPIRATION);
        if (expirationRaw != null) {
            // The expiration value is parsed as epoch milliseconds, and the remaining time is
            // measured from the current clock.
            long timeRemaining = Long.valueOf(expirationRaw) - System.currentTimeMillis();
            int expirationMessageResource;
            long expirationValue;
            
            // Picks the largest unit that the remaining time strictly exceeds and truncates by
            // integer division. For example, 10 days gives 10/7 = 1 week, with the singular
            // resource. Exactly 7 days is not more than a week, so it falls to the day branch and
            // shows 7 days.
            if (timeRemaining > DateUtils.WEEK_IN_MILLIS) {
                expirationValue = timeRemaining / DateUtils.WEEK_IN_MILLIS;
                expirationMessageResource = expirationValue > 1 ? R.string.cValidNumberWeeks : R.string.cValidNumberWeek;
                
            } else if (timeRemaining > DateUtils.DAY_IN_MILLIS) {
                expirationValue = timeRemaining / DateUtils.DAY_IN_MILLIS;
                expirationMessageResource = expirationValue > 1 ? R.string.cValidNumberDays : R.string.cValidNumberDay;
                
            } else if (timeRemaining > DateUtils.HOUR_IN_MILLIS ) {
                expirationValue = timeRemaining / DateUtils.HOUR_IN_MILLIS;
                expirationMessageResource = expirationValue > 1 ? R.string.cValidNumberHours : R.string.cValidNumberHour;
                
            } else if (timeRemaining > DateUtils.MINUTE_IN_MILLIS) {
                expirationValue = timeRemaining / DateUtils.MINUTE_IN_MILLIS;
                expirationMessageResource = expirationValue > 1 ? R.string.cValidNumberMins : R.string.cValidNumberMin;
                
            } else if (timeRemaining > DateUtils.SECOND_IN_MILLIS) {
                expirationValue = timeRemaining / DateUtils.SECOND_IN_MILLIS;
                // The seconds branch always uses the plural resource, because more than one second
                // remains here.
                expirationMessageResource = R.string.cValidNumberSecs;
                
            } else {
                // One second or less, including a time already past, which makes timeRemaining
                // zero or negative, is shown as 1 with the singular seconds resource.
                expirationValue = 1;
                expirationMessageResource = R.string.cValidNumberSec;
            }
            expirationText.setText(String.format(getString(expirationMessageResource), expirationValue));
        } else {
            expirationText.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Adds the distance to the service and its phone number to the appropriate section, if there are any
     * 
     * @param detailsView
     * @return true if either distance or phone is visible
     */
    private boolean showServiceContact(final View detailsView) {
        // Returns true when the distance or phone row ends up visible; without a printer bundle,
        // no row is changed and false is returned.
        boolean additionalContactInfoVisible = false;
        final Bundle printerData = jobExtras.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");
        
        if (printerData != null) {

            showPrinterInfo(detailsView);
            
            //add distance info
            final View distanceContainer = detailsView.findViewById(R.id.job_details_ppl_ctn_distance);
            // The distance needs a last known location; when it is null, the distance row and its
            // own separator are hidden.
            final Location lastKnownLocation = LocationUtils.getLastKnownLocation();
            if (lastKnownLocation != null) {
                // Computes the distance in meters from the service's coordinate strings to the
                // current location, converts it with metersToUnit, and formats it for the label.
                final float distance = DistanceUtils.calculateDistance(
                        printerData.getString("SERVICE_LATITUDE"), 
                        printerData.getString("SERVICE_LONGITUDE"), 
                        lastKnownLocation);
                ((TextView)detailsView.findViewById(R.id.job_details_ppl_lbl_distance))
                    .setText(DistanceUtils.formatDistance(DistanceUtils.metersToUnit(distance), true));
                distanceContainer.setOnClickListener(clickListener);
                additionalContactInfoVisible = true;
            } else {
                Logger.info(CLASS_NAME, "Not displaying distance to service since location is null");
                distanceContainer.setVisibility(View.GONE);
                detailsView.findViewById(R.id.job_details_ppl_img_distance_separator_distance)
                    .setVisibility(View.GONE);
            }
            
            //add phone number
            final String phone = printerData.getString("SERVICE_PHONE");
            // A non-null phone fills the label and makes the row dial on click; otherwise the row
            // is hidden.
            if (phone != null) {

                ((TextView)detailsView.findViewById(R.id.job_details_ppl_lbl_phone)).setText(phone);
                detailsView.findViewById(R.id.job_details_ppl_ctn_phone).setOnClickListener(clickListener);
                additionalContactInfoVisible = true;
            } else {
                detailsView.findViewById(R.id.job_details_ppl_ctn_phone).setVisibility(View.GONE);
            }
        }
        
        return additionalContactInfoVisible;
    }
    
    /**
     * Returns true only when the job bundle has an important message; otherwise the
     * important-message container is hidden.
     */
    private boolean showImportantMessage(final View detailsView, final Bundle jobData) {
        boolean importantMessageVisible = false;
        final String importantInfo = jobData.getString(JobData.KEY_IMPORTANT_MESSAGE);
        if (importantInfo == null) {
            detailsView.findViewById(R.id.job_details_ppl_ctn_important_message).setVisibility(View.GONE);
        } else {
            ((TextView) detailsView.findViewById(R.id.job_details_ppl_lbl_important_message)).setText(importantInfo);
            importantMessageVisible = true;
        }
        return importantMessageVisible; 
    }

    @Override
    public void onDestroy() {
        // Stops location updates before the inherited onDestroy runs.
        LocationUtils.stopLocationUpdates();
        super.onDestroy();
    }
}
