/*
 * Ordered, mutable holder for DiscoveryRequest entries; getRequests returns the live list, not a
 * copy.
 */
package com.hp.discovery;

import java.util.ArrayList;
import java.util.List;

class RequestList {
    private final List<DiscoveryRequest> requests = new ArrayList<>();

    public List<DiscoveryRequest> getRequests() {
        return requests;
    }

    public void addRequest(DiscoveryRequest request) {
        this.requests.add(request);
    }
}
