/*
 * Applies the print service's job reports to the controller's list. Each callback may arrive on a
 * binder thread, so it hands its work to the UI thread, looks the job up by ticket through
 * findJobInfo and then changes the adapter. A report for a job not yet in the list is added by
 * onJobUpdated but ignored by the other two callbacks.
 */
package com.hp.android.print.service;

/**
 * Keeps the job controller's list in step with the print service, on the screen's thread.
 */
final class JobUpdateListenerImpl implements JobUpdateListener {
    private final PrintJobController controller;

    JobUpdateListenerImpl(PrintJobController controller) {
        this.controller = controller;
    }

    @Override
    public void onJobUpdated(final JobInfo info) {
        controller.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JobInfo old = PrintJobController.findJobInfo(controller, info.requestId);
                if (old != null) {
                    // Replacing at the old position keeps the row where it was instead of moving
                    // it to the end of the list.
                    int position = controller.adapter.getPosition(old);
                    controller.adapter.remove(old);
                    controller.adapter.insert(info, position);
                } else {
                    controller.adapter.add(info);
                }
            }
        });
    }

    @Override
    public void onJobStatusChanged(final int ticket, int page, int pages, final JobStatus status, final String message) {
        controller.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JobInfo job = PrintJobController.findJobInfo(controller, ticket);
                if (job != null) {
                    // The JobInfo is changed in place, so the adapter only needs to redraw; page
                    // and pages are not kept.
                    job.status = status;
                    job.errorMessage = message;
                    controller.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onJobDone(final int ticket, boolean lastJob) {
        controller.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JobInfo job = PrintJobController.findJobInfo(controller, ticket);
                if (job != null) {
                    controller.adapter.remove(job);
                }
            }
        });
    }
}
