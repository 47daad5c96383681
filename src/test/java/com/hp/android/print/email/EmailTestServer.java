package com.hp.android.print.email;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.eprint.utils.InternetController;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import java.util.concurrent.Callable;

/**
 * A real IMAP server on loopback (GreenMail) for the email tests, the connectivity check pointed
 * at this machine, and a wait that lets the program's background tasks finish while the main
 * looper runs.
 */
public final class EmailTestServer {

    static final String ADDRESS = "reader@example.com";
    static final String PASSWORD = "secret";

    final GreenMail greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
    GreenMailUser user;
    /** One connectivity check server for all tests: the app's checks may run after a test ends. */
    private static HttpServer connectivityCheck;

    void start() throws Exception {
        greenMail.start();
        user = greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        goOnline();
    }

    void stop() {
        greenMail.stop();
    }

    /**
     * Answers the app's connectivity check from loopback and sends the broadcast Android sends
     * when the network changes, so the app finds it is online.
     */
    public static void goOnline() throws Exception {
        if (connectivityCheck == null) {
            connectivityCheck = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            connectivityCheck.createContext("/", exchange -> {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            connectivityCheck.start();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NetworkConnectivity.CONNECTIVITY_CHECK_URL_KEY,
                        "http://localhost:" + connectivityCheck.getAddress().getPort() + "/generate_204")
                .commit();
        InternetController.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
        waitUntil(() -> InternetController.getInstance().hasInternet());
    }

    String host() {
        return "localhost";
    }

    String port() {
        ServerSetup setup = greenMail.getImap().getServerSetup();
        return String.valueOf(setup.getPort());
    }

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
