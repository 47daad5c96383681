package com.hp.android.print;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.preference.LocalizedOption;

/**
 * RasterStatus are returned from a raster provider to indicate status in response to
 * a call to a method on the RasterProvider interface.
 */
public enum RasterStatus implements Parcelable, LocalizedOption
{
	/** A call has succeeded without error. */
	SUCCESS(R.string._eprint_raster_status_success),

	/** The provider has completed a page. */
	END_OF_PAGE(R.string._eprint_raster_status_end_of_page),

	/** No more pages will be provided for the job. */
	END_OF_JOB(R.string._eprint_raster_status_end_of_job),

	/** One or more of the job argument values were invalid. */
	FAILURE_INVALID_ARGS(R.string._eprint_raster_status_failure_invalid_args),

	/** One or more of the job arguments were not provided. */
	FAILURE_MISSING_ARGS(R.string._eprint_raster_status_failure_missing_args),

	/** The source content was not found. */
	FAILURE_CONTENT_NOT_FOUND(R.string._eprint_raster_status_failure_content_not_found),

	/** The source content could not be decoded. */
	FAILURE_CONTENT_DECODE(R.string._eprint_raster_status_failure_content_decode),

	/** A bitmap could not be produced due to memory constraints. */
	FAILURE_MEMORY(R.string._eprint_raster_status_failure_memory),

	/** The source aspect ratio does not match that of the printable area. */
	FAILURE_RATIO_MISMATCH(R.string._eprint_raster_status_failure_ratio_mismatch),

	/** The sizes do not match. */
	FAILURE_SIZE_MISMATCH(R.string._eprint_raster_status_failure_size_mismatch),

	/** The provider has not been initialized via a call to beginJob. */
	FAILURE_NO_INIT(R.string._eprint_raster_status_failure_no_init),

	/** The provider has already been initialized by a call to beginJob. */
	FAILURE_INIT_TWICE(R.string._eprint_raster_status_failure_init_twice);

	/**
	 * Decodes the ordinal written by writeToParcel, so the order of the constants is part of the
	 * parcel format.
	 */
	public static final Parcelable.Creator CREATOR = new EnumCreator(RasterStatus.class);

	/**
	 * Resource ID used by getLabel for the localized description.
	 */
	private final int messageResId;

	private RasterStatus(int messageResId)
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
        // Parcels carry only the ordinal, so both sides need the same order of constants.
        parcel.writeInt(this.ordinal());
    }

	/**
	 * Localized name for the whole set of statuses, in contrast to getLabel, which names a single
	 * status.
	 */
	public static CharSequence getClassTitle(Context context)
	{
		return (context.getString(R.string._eprint_raster_status));
	}

	@Override
	public final String getLabel(Context context)
	{
		return (context.getString(this.messageResId));
	}

	
}
