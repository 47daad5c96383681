/*
 * Requests the job controller makes of the bound print service; each may cross processes and throw
 * RemoteException.
 */
package com.hp.android.print.service;

import android.os.RemoteException;

/**
 * What the job controller screen asks of the print service once bound to it.
 */
public interface PrintControl {
    /** Listens to the jobs; the service reports every job at once. */
    void setJobListener(JobUpdateListener listener) throws RemoteException;

    /**
     * Stops the job reports; the service keeps its jobs.
     */
    void removeJobListener() throws RemoteException;

    /** Removes the job of the ticket, stopping it first when it is printing. */
    void cancelJob(int ticket) throws RemoteException;

    /** Queues a failed job again. */
    void resendJob(int ticket) throws RemoteException;

    /**
     * Cancels every slot, one ticket after another, as cancelJob does.
     */
    void cancelAllJobs() throws RemoteException;
}
