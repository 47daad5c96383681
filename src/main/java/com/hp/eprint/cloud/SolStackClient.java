package com.hp.eprint.cloud;

import com.hp.eprint.client.AbstractHttpConnector;
import com.hp.eprint.utils.AppConfig;
import com.squareup.okhttp.CipherSuite;
import com.squareup.okhttp.ConnectionSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the SolStack environment url from the app configuration.
 * It does it once, statically
 */
public class SolStackClient extends AbstractHttpConnector {

    /**
     * Read once, when the class loads. The setter changes the URL for every instance afterwards,
     * since the field is static.
     */
    private static String solStackUrl = AppConfig.getString("SOL_STACK_URL");

    /**
     * <p>Returns the solstack Url</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public static String getSolStackUrl() {
        return solStackUrl;
    }

    /**
     * <p>Setter for the field <code>solStackUrl</code>.</p>
     *
     * @param aSolStackUrl a {@link java.lang.String} object.
     */
    public static void setSolStackUrl(String aSolStackUrl) {
        solStackUrl = aSolStackUrl;
    }

    /** The service url in use, as the settings screen shows it. */
    public static String getServiceUrl() {
        return getSolStackUrl();
    }

    @Override
    protected String getBaseUrl() {
        return solStackUrl;
    }

    @Override
    protected List<CipherSuite> getCipherSuites() {
        // Starts from the compatible TLS suite list and moves TLS_RSA_WITH_AES_128_CBC_SHA to the
        // front so it is offered first. It is removed first so it does not appear twice.
        List<CipherSuite> suites = new ArrayList<>(ConnectionSpec.COMPATIBLE_TLS.cipherSuites());
        suites.remove(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA);
        suites.add(0, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA);
        return suites;
    }

}
