/*
 * Gives the email tests a GreenMail IMAP server with one user, brings the app online, and provides
 * waitUntil, the polling wait that every email test uses. start() must run before host(), port()
 * or user are read. stop() ends both the mail server and the connectivity server that goOnline
 * started.
 */
package com.hp.android.print.email;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.utils.AppConfig;
import com.hp.eprint.utils.InternetController;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.Callable;

/**
 * A real IMAP server on loopback (GreenMail) for the email tests, the app online through the
 * stand-in its connectivity check setting names, and a wait that lets the program's background
 * tasks finish while the main looper runs.
 */
public final class EmailTestServer {

    static final String ADDRESS = "reader@example.com";
    static final String PASSWORD = "secret";

    /**
     * dynamicPort has GreenMail take a free port on start instead of a fixed test port; port()
     * then reports it.
     */
    final GreenMail greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
    GreenMailUser user;
    private CloudServicesStandIn online;

    void start() throws Exception {
        greenMail.start();
        // The address serves as both the email and the login name, which is how the account stored
        // in setUp signs in.
        user = greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        online = goOnline();
    }

    void stop() {
        greenMail.stop();
        online.stop();
    }

    /**
     * Starts the cloud stand-in at the app's connectivity check setting (INTERNET_CHECK_URL), which
     * answers the check, and sends the broadcast Android sends when the network changes, so the
     * app finds it is online. The caller stops the stand-in when its test ends.
     */
    public static CloudServicesStandIn goOnline() throws Exception {
        CloudServicesStandIn online = new CloudServicesStandIn(
                URI.create(AppConfig.getString(NetworkConnectivity.CONNECTIVITY_CHECK_URL_KEY)).getPort());
        // Called before the broadcast so that the InternetController instance exists when the
        // network change is sent; the returned instance is not kept.
        InternetController.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
        // Waits until the controller reports internet, within waitUntil's 20-second limit.
        waitUntil(() -> InternetController.getInstance().hasInternet());
        return online;
    }

    String host() {
        return "localhost";
    }

    String port() {
        // Read from the running IMAP service, so it only holds the chosen port after start().
        ServerSetup setup = greenMail.getImap().getServerSetup();
        return String.valueOf(setup.getPort());
    }

    /**
     * Polls the condition until it returns true, idling the main looper between tries so that
     * callbacks posted by background work run. Each round sleeps 20 ms to give background threads
     * time. After 20 seconds the test fails with "timed out". A final idle after success runs
     * whatever the last step posted, and a condition that throws ends the wait with that
     * exception.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
