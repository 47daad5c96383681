/*
 * The print service's job binder, which keeps a reference to its service.
 */
package com.hp.android.print.service;

/**
 * The print service's jobs binder.
 */
final class JobBinderStub extends JobBinder {
    private final PrintService service;

    JobBinderStub(PrintService service) {
        this.service = service;
    }
}
