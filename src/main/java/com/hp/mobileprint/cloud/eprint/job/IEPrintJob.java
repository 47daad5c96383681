/*
 * Contract for a cloud print job: submit files with settings, then read its ID, poll status, or
 * cancel.
 */
package com.hp.mobileprint.cloud.eprint.job;

import java.io.IOException;

public interface IEPrintJob {

    public String print(String filePath, String[] fileName, String fileType, IEPrintJobParams eprintJobParams);

    public String getJobID();

    public CloudJobStatus getPrintJobStatus() throws IOException;
    
    public void cancel() throws CloudException;

}
