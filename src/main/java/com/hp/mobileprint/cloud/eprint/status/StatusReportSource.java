/*
 * Declares one method that returns a current PrintJobStatus report on request.
 */
package com.hp.mobileprint.cloud.eprint.status;

import com.hp.mobileprint.common.PrintJobStatus;

public interface StatusReportSource {

    PrintJobStatus getStatusReport();
}
