/*
 * Loads a printer's dynamic product configuration from the tree registered as
 * "ledm:hpLedmProductConfigDyn" in the discovery session, and keeps the result for later calls.
 */
package com.hp.android.print.printer.ledm;

import com.hp.android.print.printer.ledm.exception.DiscoveryException;
import com.hp.android.print.printer.ledm.exception.UnsupportedResourceException;
import com.hp.eprint.ledm.data.ProductConfigDyn;
import com.hp.eprint.ledm.data.SupportedTree;
import com.hp.eprint.ledm.fetch.ProductConfigDynFetcher;

public class ProductConfigFetcher {
    ProductConfigDyn productConfig;
    DiscoverySession session;

    public ProductConfigFetcher(DiscoverySession session) {
        this.session = session;
    }

    public ProductConfigDyn getProductConfig() throws DiscoveryException, UnsupportedResourceException {
        SupportedTree supportedTree;
        // Fetched at most once while the result is non-null; an unsupported tree throws
        // UnsupportedResourceException from the session before any fetch.
        if(productConfig == null) {
            supportedTree = session.getSupportedTree("ledm:hpLedmProductConfigDyn");
            ProductConfigDynFetcher fetcher = new ProductConfigDynFetcher(session.getClientInfo());
            productConfig = fetcher.fetchProductConfigDyn(supportedTree.getResourceURI());
        }
        return productConfig;
    }
}
