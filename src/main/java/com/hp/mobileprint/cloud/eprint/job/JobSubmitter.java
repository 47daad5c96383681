/*
 * Contract for checking, then submitting a file as a print job with settings, and reading that
 * job's id and status.
 */
package com.hp.mobileprint.cloud.eprint.job;

import java.io.IOException;

public interface JobSubmitter {
    public void verify() throws EprintException;

    public String submitJob(String fileToSend, 
                            String[] refToEjob, 
                            String mimeHint,
                            JobSettings settings);
    public JobStatus fetchJobStatus() throws IOException;

    public String getJobId();
}
