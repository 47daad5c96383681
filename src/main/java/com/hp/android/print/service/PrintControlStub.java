/*
 * Carries out the controller's requests on the print service's shared state: its callback, its
 * print job thread, and the static slot arrays jobStatuses and jobErrors, indexed by ticket.
 */
package com.hp.android.print.service;

import android.os.RemoteException;

import com.hp.android.print.PrintDialogFactory;

/**
 * The binder the print service hands to its controller screen, carrying out {@link PrintControl}
 * on the service's job slots.
 */
final class PrintControlStub extends PrintDialogFactory implements PrintControl {
    private final PrintService service;

    PrintControlStub(PrintService service) {
        this.service = service;
    }

    @Override
    public void setJobListener(JobUpdateListener listener) throws RemoteException {
        service.callback = listener;
        // Reported right after the listener is set, so a newly bound screen gets every current job
        // at once.
        PrintService.reportJobs(service);
    }

    @Override
    public void removeJobListener() throws RemoteException {
        service.callback = null;
    }

    @Override
    public void cancelJob(int ticket) throws RemoteException {
        // The running print is stopped before the slot is emptied; with no print thread only the
        // slot is removed.
        if (service.printJobThread != null) {
            service.printJobThread.cancelJob(ticket);
        }
        service.removeJob(ticket);
    }

    @Override
    public void resendJob(int ticket) throws RemoteException {
        // getPrintJob is checked first, so the status array is read only for a ticket that has a
        // job; any status other than FAILED leaves the request without effect.
        if (PrintService.getPrintJob(ticket) != null && PrintService.jobStatuses[ticket] == JobStatus.FAILED) {
            PrintService.jobStatuses[ticket] = JobStatus.QUEUED;
            PrintService.jobErrors[ticket] = null;
            if (service.callback != null) {
                // Page 0 of 0 and an empty message: the listener clears the shown error and the
                // row reads as queued.
                service.callback.onJobStatusChanged(ticket, 0, 0, JobStatus.QUEUED, "");
            }
            if (service.printJobThread != null) {
                service.printJobThread.startJob();
            }
        }
    }

    @Override
    public void cancelAllJobs() throws RemoteException {
        // Tickets 0 to TICKETS - 1 are all tried, empty slots too.
        for (int ticket = 0; ticket < PrintService.TICKETS; ticket++) {
            cancelJob(ticket);
        }
    }
}
