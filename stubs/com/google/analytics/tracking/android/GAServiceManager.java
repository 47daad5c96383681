/*
 * Stand-in for com.google.analytics.tracking.android.GAServiceManager of the old analytics library
 * (not served): only keeps the dispatch period, as no hits leave the machine.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager
{
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private int dispatchPeriod;

    public static GAServiceManager getInstance()
    {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds)
    {
        dispatchPeriod = seconds;
    }
}
