/*
 * Sets up the servers and device state that the cloud tests share: a temporary storage folder
 * served by CloudStorageStandIn, registered free space for the download cache, a cleared OkHttp
 * TLS factory, and an online connectivity answer from EmailTestServer. Tests write into storage
 * through write, follow sign-in redirects with followSignIn, and call stop at the end to shut both
 * servers and turn the OkHttp switch off. useOkHttpUrls installs a JVM-wide URL handler once and
 * switches it with a system property, so later tests get the JDK's connections back.
 */
package com.hp.android.print.cloudproviders;

import static org.junit.Assert.assertEquals;

import com.hp.android.print.email.EmailTestServer;
import com.hp.android.print.utils.FileUtils;
import com.hp.eprint.standin.CloudServicesStandIn;
import com.hp.eprint.standin.CloudStorageStandIn;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Runs the cloud storage stand-in on the ports of the app's settings over a fresh folder, and
 * brings the app online (its connectivity check answered from loopback). The tests that use it run
 * with the JDK's TLS alone (no Conscrypt), as the stand-in's HTTPS server is the JDK's and does
 * not complete a handshake with Robolectric's Conscrypt client in the same process.
 */
class CloudStorageTestSupport {

    static final String EMAIL = "reader@example.com";
    /** While set, this JVM's http and https URLs open OkHttp connections, as Android's do. */
    private static final String OKHTTP_URLS = "cloud.test.okhttp.urls";

    /**
     * The folder the server lists; tests write into it and delete from it directly to change what
     * the app sees.
     */
    final File storage;
    private final CloudStorageStandIn standIn;
    private final CloudServicesStandIn online;

    CloudStorageTestSupport() throws Exception {
        storage = Files.createTempDirectory("cloud-storage").toFile();
        // A device with room in its download cache.
        ShadowStatFs.registerStats(FileUtils.getExternalCacheDir(), 100000, 50000, 50000);
        // Serves the storage folder as the account of EMAIL.
        standIn = new CloudStorageStandIn(storage, EMAIL, 18790, 443);
        // OkHttp keeps the TLS socket factory of its first connection in this JVM, which an earlier
        // test may have made with Conscrypt: these tests make it anew with the JDK's TLS.
        Field tls = OkHttpClient.class.getDeclaredField("defaultSslSocketFactory");
        tls.setAccessible(true);
        // Setting the static field to null makes OkHttp build its default factory again on its
        // next connection.
        tls.set(null, null);
        online = EmailTestServer.goOnline();
    }

    void stop() {
        standIn.stop();
        online.stop();
        // Only the property is cleared, because the handler factory cannot be removed; with the
        // property gone, the handler hands every URL back to the JDK.
        System.clearProperty(OKHTTP_URLS);
    }

    /**
     * Opens this JVM's http and https URLs on OkHttp, as Android's platform connection is, until
     * {@link #stop()}: the Facebook SDK sets chunked streaming on its GETs, which Android's
     * connection ignores and the JDK's refuses. The handler factory can be set once per JVM, so it
     * stays, and hands to the JDK's own handlers while this is off.
     */
    static void useOkHttpUrls() throws IOException {
        // Locking on URL.class keeps two threads from installing the factory at once or racing on
        // the property.
        synchronized (URL.class) {
            // The property is null on the first call and again after stop; in that second case
            // setting the factory throws, and the catch below passes over it.
            if (System.getProperty(OKHTTP_URLS) == null) {
                // These URLs are made before the factory is set, so they hold the JDK's own
                // handlers; a URL built with one of them as its context reuses that handler.
                final URL jdkHttp = new URL("http://localhost/");
                final URL jdkHttps = new URL("https://localhost/");
                final OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
                try {
                    // Returning null for every other protocol leaves those protocols on the JDK's
                    // handlers.
                    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https")
                            ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return openConnection(url, null);
                        }

                        @Override
                        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                            // The property is read on every connection, so stop turns OkHttp off
                            // without touching the factory.
                            if ("on".equals(System.getProperty(OKHTTP_URLS))) {
                                return okHttp.open(url);
                            }
                            URL jdk = new URL(url.getProtocol().equals("http") ? jdkHttp : jdkHttps, url.toString());
                            return proxy == null ? jdk.openConnection() : jdk.openConnection(proxy);
                        }
                    });
                } catch (Error alreadySet) {
                    // set by an earlier test class of this JVM
                }
            }
            System.setProperty(OKHTTP_URLS, "on");
        }
    }

    File write(String path, byte[] content) throws IOException {
        File file = new File(storage, path);
        // Parent folders are made first, so a path like Docs/letter.pdf creates Docs as a folder
        // in the listing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Opens a sign-in page as the web view would and returns where the sign-in service sends the
     * browser back to.
     */
    static String followSignIn(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302's Location, the app's return address, is read
        // instead of being fetched.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Delegates to EmailTestServer.waitUntil, so the cloud and email tests poll in the same
        // way.
        EmailTestServer.waitUntil(condition);
    }
}
