package com.hp.eprint.client;

/**
 * Interface definition for a callback to be invoked when progress changes
 *
 */
public interface ProgressListener {

    /**
     * For downloads the value is a percentage of the declared content length.
     */
    public abstract void onProgress(int progress);
}
