/*
 * Base for the background discovery tasks. It holds the server to query, the manager that receives
 * results and a DnsClient built from the same search domains and callback. Subclasses implement
 * stop() to cancel themselves and any child tasks.
 */
package com.hp.discovery;

import android.os.AsyncTask;

public abstract class DiscoveryTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = DiscoveryTask.class.getSimpleName();

    String serverIp;
    DiscoveryManager callback;
    DnsClient dnsClient;
    String[] searchDomains;

    DiscoveryTask(String serverIp, DiscoveryManager cb, String[] searchDomains) {
        this.serverIp = serverIp;
        this.callback = cb;
        this.searchDomains = searchDomains;
        dnsClient = new DnsClient(searchDomains, callback);
    }

    /**
     * Returns false if the sleep was interrupted, for example by cancel(true), so polling loops
     * can end.
     */
    protected boolean pause(int milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    public abstract void stop();

}
