/*
 * Finds the resource URI for a printer's network adapters. It fetches the printer's I/O management
 * manifest through the "ledm:hpLedmIoMgmt" interface listed in the discovery session, keeps that
 * manifest, and searches its resource map for the node of the wanted type.
 */
package com.hp.android.print.printer.ledm;

import com.hp.android.print.printer.ledm.exception.DiscoveryException;
import com.hp.android.print.printer.ledm.exception.UnsupportedResourceException;
import com.hp.eprint.ledm.data.Manifest;
import com.hp.eprint.ledm.data.ResourceLink;
import com.hp.eprint.ledm.data.ResourceNode;
import com.hp.eprint.ledm.data.SupportedIfc;

public class ManifestFetcher {
    Manifest manifest;
    DiscoverySession session;

    public ManifestFetcher(DiscoverySession session) {
        this.session = session;
    }

    /**
     * Uses the first node whose I/O management resource type equals manifestType exactly, and
     * throws UnsupportedResourceException when none matches.
     */
    public ResourceNode findResourceNode(Manifest manifest, String manifestType) throws UnsupportedResourceException {
        ResourceNode node = null;
        for (ResourceNode resourceNode : manifest.getResourceMap().getResourceNode()) {
            if (resourceNode.getResourceType().getIoMgmtResourceType().equals(manifestType)) {
                node = resourceNode;
                break;
            }
        }
        if (node == null) {
            throw new UnsupportedResourceException("This Resource is not supported " + manifestType);
        }
        return node;
    }

    public String getAdaptersUrl() throws DiscoveryException, UnsupportedResourceException {
        Manifest manifest = getManifest();
        ResourceLink resourceLink = manifest.getResourceMap().getResourceLink();
        ResourceNode resourceNode = findResourceNode(manifest, "Adapters");
        // The map's base URI and the node's URI are joined as plain strings with no separator, so
        // "/IoMgmt" and "/Adapters" give "/IoMgmt/Adapters".
        return resourceLink.getResourceURI() + resourceNode.getResourceLink().getResourceURI();
    }

    public Manifest getManifest() throws DiscoveryException, UnsupportedResourceException {
        SupportedIfc supportedIfc;
        // Fetched once per instance; an unsupported interface throws from getSupportedIfc before
        // anything is fetched or stored.
        if(manifest == null) {
            supportedIfc = session.getSupportedIfc("ledm:hpLedmIoMgmt");
            com.hp.eprint.ledm.fetch.ManifestFetcher fetcher;
            // The fully qualified name is needed because this class has the same simple name as
            // the library fetcher.
            fetcher = new com.hp.eprint.ledm.fetch.ManifestFetcher(session.getClientInfo());
            manifest = fetcher.fetchManifest(supportedIfc.getManifestURI());
        }
        return manifest;
    }
}
