/*
 * Contract for an object that holds a print job's parameters as a Bundle and lets them be read and
 * updated.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface JobParamsHolder {
    Bundle getJobParams();

    void updateJobParams(Bundle bundle);
}
