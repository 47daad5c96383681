/*
 * Issues a plain GET to a printer with a 5-second connect limit and a 5-second read limit. A URL
 * without an explicit port is moved to the configured printer port. The port is read once when the
 * fetcher is built, so a changed setting needs a new instance.
 */
package com.hp.eprint.device;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import java.io.IOException;

/**
 * Fetches a printer's web pages. Printers answer HTTP on the port of the "printer_http_port"
 * setting (80 unless set), which a URL without a port of its own is sent to.
 */
public class HttpFetcher {
    public static final String PRINTER_HTTP_PORT_KEY = "printer_http_port";
    private static final int TIMEOUT_MS = 5000;

    private final int port;

    public HttpFetcher(Context context) {
        // The setting is stored as a string; a value that is not a number makes this constructor
        // throw NumberFormatException.
        this.port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PRINTER_HTTP_PORT_KEY, "80"));
    }

    /** The response, or null when the printer cannot be reached. */
    public HttpResponse fetch(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getPort() < 0 && port != 80) {
            uri = uri.buildUpon().encodedAuthority(uri.getHost() + ":" + port).build();
        }
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
        try {
            return client.execute(new HttpGet(uri.toString()));
        } catch (IOException e) {
            // An unreachable printer or a timeout yields null rather than an exception, so every
            // caller must check the result.
            return null;
        }
    }
}
