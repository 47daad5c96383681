package com.hp.eprint.ppl.data.job;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Job status
 */
public enum JobStatus{

    /** Created */
    CREATED(1),
    /** In progress */
    IN_PROGRESS(2),
    /** Processing*/
    PROCESSING(3),
    /** Ready */
    READY(4),
    /** Completed */
    COMPLETED(5),
    /** Cancelled */
    CANCELLED(10),
    /** Denied */
    DENIED(11),
    /** Aborted */
    ABORTED(12),
    /** Not supported */
    NOT_SUPPORTED(13),
    /** Expired */
    EXPIRED(14),
    /** Connection error */
    CONNECTION_ERROR(99);

    /** Code */
    private int code;

    /**
     * Lookup table
     */
    private static final SparseArray<JobStatus> lookup = new SparseArray<JobStatus>();

    /**
     * Constructor
     * @param code Code
     */
    private JobStatus(int code) {
        this.code = code;
    }

    /**
     * Get code
     * 
     * @return Code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Get item 
     * 
     * @param code
     *            Code
     * @return Item
     */
    public static JobStatus get(int code) {
        // Returns null for an unlisted code, for example 6 or 15; there is no UNKNOWN fallback
        // here.
        return lookup.get(code);
    }

    // Populate lookup table
    static {
        for (JobStatus s : EnumSet.allOf(JobStatus.class)) {
            lookup.put(s.getCode(), s);
        }
    }

}
