/*
 * Describes each discovery category with three flags, an intent category string and the service
 * class used to discover printers for it. The values are fixed per constant, and the getters only
 * return them; nothing changes them after construction.
 */
package com.hp.android.print.printer.manager;

import com.hp.android.print.printer.discovery.CloudDiscoveryService;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.discovery.PplDiscoveryService;

public enum DiscoveryCategory {
    LOCAL(false, true, true, "com.hpeprint.intent.category.LOCAL", LocalDiscoveryService.class),
    CLOUD(true, true, false, "com.hpeprint.intent.category.CLOUD", CloudDiscoveryService.class),
    /**
     * This is the only constant with no discovery service, so getDiscoveryService returns null for
     * it. All three of its flags are false.
     */
    WIFIP2P(false, false, false, "com.hpeprint.intent.category.WIFIP2P", null),
    PPL(true, true, false, "com.hpeprint.intent.category.PPL", PplDiscoveryService.class);

    /**
     * These fields are boxed, but every value comes from a primitive constructor argument, so the
     * getters never return null.
     */
    private Boolean internetRequired;
    private Boolean discoverable;
    private Boolean selfDiscovering;
    private String category;
    private Class discoveryService;

    private DiscoveryCategory(boolean internetRequired, boolean discoverable, boolean selfDiscovering, String category, Class discoveryService) {
        this.internetRequired = internetRequired;
        this.discoverable = discoverable;
        this.selfDiscovering = selfDiscovering;
        this.category = category;
        this.discoveryService = discoveryService;
    }

    public Boolean getInternetRequired() {
        return internetRequired;
    }

    public Boolean getDiscoverable() {
        return discoverable;
    }

    public Boolean getSelfDiscovering() {
        return selfDiscovering;
    }

    public String getCategory() {
        return category;
    }

    public Class getDiscoveryService() {
        return discoveryService;
    }
}
