/*
 * Holds one saved discovery entry: a name, a set of server addresses (services), a set of host
 * names and an ordered list of aliases. Each add method ignores null, empty and duplicate strings.
 * DiscoveryManager searches the services as DNS servers, adds the host names as extra domains and
 * passes the aliases as reverse-lookup names.
 */
package com.hp.discovery;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryRequest {
    private String name;

    private final Set<String> services;
    private final Set<String> hostNames;
    private final List<String> aliases;

    /**
     * Uses the compact ArraySet from API 23 (M) on, and HashSet on older versions. The lint
     * suppression covers the ArraySet reference, which is guarded by the version check.
     */
    @SuppressLint("NewApi")
    public DiscoveryRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            services = new ArraySet<>();
            hostNames = new ArraySet<>();
        } else {
            services = new HashSet<>();
            hostNames = new HashSet<>();
        }
        aliases = new ArrayList<>();
    }

    public Set<String> getServices() {
        return services;
    }

    public void addService(String name) {
        if (!TextUtils.isEmpty(name) && !services.contains(name)) {
            services.add(name);
        }
    }

    public Set<String> getHostNames() {
        return hostNames;
    }

    public void addHostName(String hostName) {
        if (!TextUtils.isEmpty(hostName) && !hostNames.contains(hostName)) {
            hostNames.add(hostName);
        }
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void addAlias(String alias) {
        if (!TextUtils.isEmpty(alias) && !aliases.contains(alias)) {
            aliases.add(alias);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * True when any of the three collections has an entry; a name alone does not count.
     */
    public boolean hasEntries() {
        return services.size() > 0 || hostNames.size() > 0 || aliases.size() > 0;
    }
}
