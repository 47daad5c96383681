/*
 * Subclasses override getCipherSuites to return their preferred suites in order, and this base
 * changes nothing else.
 */
package com.hp.eprint.client;

import com.squareup.okhttp.CipherSuite;

import java.util.List;

/**
 * Base of the connectors that talk to one host (the cloud stack, a printer): subclasses give the
 * base URL and may name the TLS cipher suites to offer first; null keeps the platform's.
 */
public abstract class AbstractHttpConnector extends BaseHttpConnector {

    protected List<CipherSuite> getCipherSuites() {
        return null;
    }
}
