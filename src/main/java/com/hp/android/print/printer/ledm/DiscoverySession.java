/*
 * Holds the discovery state for one printer address and loads it lazily. On first use, the
 * discovery tree is fetched and kept. The supported interface and tree lists are read from it and
 * kept as well, and lookups by resource type search those lists. Fetcher classes in this package
 * call getSupportedIfc or getSupportedTree to find resource URIs and share this session's client
 * info.
 */
package com.hp.android.print.printer.ledm;

import com.hp.android.print.NullPrinterInfo;
import com.hp.android.print.printer.ledm.exception.DiscoveryException;
import com.hp.android.print.printer.ledm.exception.UnsupportedResourceException;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.ledm.data.DiscoveryTree;
import com.hp.eprint.ledm.data.SupportedIfc;
import com.hp.eprint.ledm.data.SupportedTree;
import com.hp.eprint.ledm.fetch.DiscoveryTreeFetcher;

import java.util.List;

public class DiscoverySession {
    DiscoveryTree discoveryTree;
    List<SupportedIfc> supportedIfcs;
    List<SupportedTree> supportedTrees;
    private String printerAddress;
    private static final String TAG = DiscoverySession.class.getName();
    private AuthAccount clientInfo;

    public DiscoverySession(String printerAddress) {
        super();
        this.printerAddress = printerAddress;
        // The client info is built only from the printer address and is shared with every fetcher
        // that uses this session.
        clientInfo = new NullPrinterInfo(this.printerAddress);
    }

    private DiscoveryTree getDiscoveryTree() throws DiscoveryException {
        // Only a non-null tree is kept; an empty fetch throws DiscoveryException, and the next
        // call tries the fetch again.
        if (discoveryTree == null) {
            DiscoveryTreeFetcher fetcher = new DiscoveryTreeFetcher(clientInfo);
            discoveryTree = fetcher.fetchDiscoveryTree();
            if (discoveryTree == null) {
                throw new DiscoveryException("Empty discovery tree");
            }
        }
        return discoveryTree;
    }

    public AuthAccount getClientInfo() {
        return clientInfo;
    }

    public SupportedIfc getSupportedIfc(String ifcUrl) throws DiscoveryException, UnsupportedResourceException {
        SupportedIfc supportedIfc = null;
        List<SupportedIfc> supportedIfcs = getSupportedIfcs();
        // Exact match on resource type; the first match wins, and no match throws
        // UnsupportedResourceException.
        for (SupportedIfc ifc : supportedIfcs) {
            if (ifc.getResourceType().equals(ifcUrl)) {
                supportedIfc = ifc;
                break;
            }
        }
        if (supportedIfc == null) {
            throw new UnsupportedResourceException("Ifc not supported");
        }
        return supportedIfc;
    }

    public SupportedTree getSupportedTree(String treeUrl) throws DiscoveryException, UnsupportedResourceException {
        SupportedTree supportedTree = null;
        // getSupportedTrees can return null, which is reported as UnsupportedResourceException.
        List<SupportedTree> trees = getSupportedTrees();
        if (trees == null) {
            throw new UnsupportedResourceException("Tree not supported");
        }
        // Same first-match rule as getSupportedIfc, applied to the supported tree list.
        for (SupportedTree tree : trees) {
            if (tree.getResourceType().equals(treeUrl)) {
                supportedTree = tree;
                break;
            }
        }
        if (supportedTree == null) {
            throw new UnsupportedResourceException("Tree not supported");
        }
        return supportedTree;
    }

    public List<SupportedIfc> getSupportedIfcs() throws DiscoveryException, UnsupportedResourceException {
        if (supportedIfcs == null) {
            supportedIfcs = getDiscoveryTree().getSupportedIfcList();
            // The field stays null in this case, so each later call reads the list from the stored
            // tree again and throws again.
            if (supportedIfcs == null) {
                throw new UnsupportedResourceException("Ifc list is empty");
            }
        }
        return supportedIfcs;
    }

    public List<SupportedTree> getSupportedTrees() throws DiscoveryException {
        if (supportedTrees == null) {
            DiscoveryTree discoveryTree = getDiscoveryTree();
            supportedTrees = discoveryTree.getSupportedTreeList();
            // The field is left null, so later calls read the list again from the stored tree; the
            // envelope log below is written only the first time a list is found.
            if (supportedTrees == null) {
                Logger.warning(TAG, "Empty supported tree list");
                return null;
            }
            Logger.info(TAG, "Discovery tree envelope for " + printerAddress + ": " + discoveryTree);
        }
        return supportedTrees;
    }
}
