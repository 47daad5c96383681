package com.hp.android.print.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.job.PrintJob;

import java.util.Locale;

/**
 * This class holds all information needed to display a print job in {@link PrintJobController}.
 * 
 */
public class JobInfo implements Parcelable
{
    /**
     * Snapshot of the current default locale. This static field is updated by the constructor.
     */
    private static Locale currentLocale = null;

    /**
     * Creator for {@link JobInfo}.
     */
    public static final Parcelable.Creator CREATOR = new JobInfoCreator();

    private String        appName;
    
    /**
     * A human readable representation of the print job document.
     */
    String                documentName;
    
    /**
     * The job status.
     */
    JobStatus             status;
    
    /**
     * A human readable job status error message.
     */
    String              errorMessage;
    
    /**
     * Human readable media size. Internationalized for the current locale.
     */
    String                mediaSize;
    
    /**
     * Human readable media type. Internationalized for the current locale.
     */
    String                mediaType;
    
    /**
     * Model name of the printer controlling the print job.
     */
    private String        printerModel;
    
    /**
     * Printer name of the printer controlling the print job.
     */
    String                printerName;
    
    /**
     * Id of the associated print request.
     */
    int requestId;

    JobInfo(final Context context, final PrintJob printJob, int requestId, final JobStatus status, final String errorMessage) {
        Locale locale = Locale.getDefault();
        // Only the static snapshot changes here; fields already built keep strings formatted for
        // the locale that was current when they were made.
        if (!locale.equals(currentLocale)) {
            currentLocale = locale;
        }

        appName = printJob.getAppName();
        documentName = printJob.getDocName();
        this.status = status;
        this.errorMessage = errorMessage;
        mediaSize = printJob.getMediaSize().getDisplayName(context);
        mediaType = printJob.getMediaType().getDisplayName(context);
        printerModel = printJob.getPrinter().getModel();
        printerName = printJob.getPrinter().toString() ;
        this.requestId = requestId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering, adding or removing
     * a field on one side without the other shifts every later value.
     */
    JobInfo(final Parcel parcel) {
        appName = parcel.readString();
        documentName = parcel.readString();
        status = parcel.readParcelable(JobInfo.class.getClassLoader());
        errorMessage = parcel.readString();
        mediaSize = parcel.readString();
        mediaType = parcel.readString();
        printerModel = parcel.readString();
        printerName = parcel.readString();
        requestId = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Shown as "document (printer)", with "null" in place of any missing part.
        return documentName + " (" + printerName + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format read back by the Parcel constructor.
        dest.writeString(appName);
        dest.writeString(documentName);
        dest.writeParcelable(status, flags);
        dest.writeString(errorMessage);
        dest.writeString(mediaSize);
        dest.writeString(mediaType);
        dest.writeString(printerModel);
        dest.writeString(printerName);
        dest.writeInt(requestId);
    }

}
