package com.hp.android.print.email;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.concurrent.Callable;

/**
 * A real IMAP server on loopback (GreenMail) for the email tests, and a wait that lets the
 * program's background tasks finish while the main looper runs.
 */
final class EmailTestServer {

    static final String ADDRESS = "reader@example.com";
    static final String PASSWORD = "secret";

    final GreenMail greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
    GreenMailUser user;

    void start() {
        greenMail.start();
        user = greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
    }

    void stop() {
        greenMail.stop();
    }

    String host() {
        return "localhost";
    }

    String port() {
        ServerSetup setup = greenMail.getImap().getServerSetup();
        return String.valueOf(setup.getPort());
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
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
