package com.hp.android.print.service;

import android.os.RemoteException;

/**
 * Told by the print service about the jobs in its slots. The calls may cross a process boundary,
 * hence the RemoteException.
 */
public interface JobUpdateListener {
    /** A job, identified by its ticket, changed; info describes it now. */
    void onJobUpdated(JobInfo info) throws RemoteException;

    /** The job of the ticket moved to the status, at the page out of the pages. */
    void onJobStatusChanged(int ticket, int page, int pages, JobStatus status, String message) throws RemoteException;

    /** The job of the ticket left its slot; lastJob tells whether no job is left. */
    void onJobDone(int ticket, boolean lastJob) throws RemoteException;
}
