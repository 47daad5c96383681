package com.hp.android.print;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.preference.LocalizedOption;

/**
 * A print status code.
 */
public enum PrintStatus implements Parcelable, LocalizedOption
{
    /**
     * The print job succeeded.
     */
    SUCCESS(R.string._eprint_print_status_success),

    /**
     * The print job failed for some unspecified reason.
     */
    FAILURE(R.string._eprint_print_status_failure),

    /**
     * The print job failed because one or more arguments are invalid.
     */
    FAILURE_INVALID_ARGS(R.string._eprint_print_status_failure_invalid_args),

    /**
     * The print job failed because the print queue is full.
     */
    FAILURE_QUEUE_FULL(R.string._eprint_print_status_failure_queue_full),

    /**
     * The print job failed on the remote side.
     */
    FAILURE_REMOTE(R.string._eprint_print_status_failure_remote),

    /**
     * The print job was cancelled.
     */
    CANCEL(R.string._eprint_print_status_cancel),

    /**
     * The intent wasn't matched.
     */
    UNMATCHED_INTENT(R.string._eprint_print_status_unmatched_intent),

    /**
     * The activity is not connected to the print service.
     */
    NOT_CONNECTED(R.string._eprint_print_status_not_connected);

    /**
     * String resource used both for the status message and for its label.
     */
    final int messageResId;

    private PrintStatus(int messageResId)
    {
        this.messageResId = messageResId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int describeContents()
    {
        return (0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        // Only the ordinal is written, so reordering or inserting constants changes what earlier
        // parcels decode to.
        parcel.writeInt(this.ordinal());
    }

    /**
     * Rebuilds a constant from the ordinal written by writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new EnumCreator(PrintStatus.class);

    public static CharSequence getClassTitle(Context context)
    {
        return (context.getString(R.string._eprint_print_status));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getLabel(Context context)
    {
        return (context.getString(this.messageResId));
    }
    
}
