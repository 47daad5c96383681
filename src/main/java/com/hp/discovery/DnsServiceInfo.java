/*
 * Adapts one resolved DNS-SD instance to the ServiceInfo interface that NetworkDevice is built
 * from: its PTR name, SRV record, resolved address and TXT attributes. The constructor decodes the
 * TXT pairs once into a Bundle of UTF-8 strings. The getters read from that bundle or from the SRV
 * record.
 */
package com.hp.discovery;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.sdk.core.NetworkDevice;
import com.hp.sdk.core.dns.ServiceInfo;
import com.hp.sdk.core.dns.TxtRecordParser;
import com.hp.sdk.core.dns.record.DnsName;
import com.hp.sdk.core.dns.record.SrvRecord;
import com.hp.sdk.core.dns.record.TxtRecord;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Map;

public class DnsServiceInfo implements ServiceInfo {
    public final DnsName serviceRecord;
    public final SrvRecord srvRecord;
    public final InetAddress address;
    public final String[] searchDomains;
    public final Bundle attributes = new Bundle();

    /**
     * Requires a non-null txtRecord. Only entries with a non-empty key and a non-empty value are
     * kept, so a key with an empty value is dropped and getAttribute returns null for it.
     */
    public DnsServiceInfo(DnsName serviceRecord, SrvRecord srvRecord, InetAddress address, TxtRecord txtRecord, String[] searchDomains) {
        this.serviceRecord = serviceRecord;
        this.srvRecord = srvRecord;
        this.address = address;
        this.searchDomains = searchDomains;
        final Map<String, byte[]> txtRecordAttributes = TxtRecordParser.parse(txtRecord.getData());
        for (final Map.Entry<String, byte[]> entry : txtRecordAttributes.entrySet()) {
            if (entry == null) continue;
            final String key = entry.getKey();
            final byte[] value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null) continue;
            try {
                if (value.length > 0) {
                    attributes.putString(key, new String(value, "UTF-8"));
                }
            } catch (final UnsupportedEncodingException e) {
                // All devices must support UTF-8
            }
        }
    }

    @Override
    public NetworkDevice.DiscoveryType getType() {
        return NetworkDevice.DiscoveryType.DNSSD_DISCOVERY;
    }

    @Override
    public String getAttribute(String s) {
        return attributes.getString(s);
    }

    @Override
    public int getPort() {
        return srvRecord.getPort();
    }

    @Override
    public String getHost() {
        return getTarget();
    }

    @Override
    public String getTarget() {
        return srvRecord.getTarget().toString();
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String getDeviceType() {
        // The TXT key "ty" holds the device type; the result is null when the key is absent or its
        // value was empty.
        return attributes.getString("ty");
    }

    /**
     * Full instance name from the PTR answer; DnsClient uses it as the key for its duplicate
     * check.
     */
    @Override
    public String getServiceName() {
        return serviceRecord.toString();
    }

    /**
     * Returns the first search domain, in array order, that occurs in the instance name. For
     * example, "p._svc._tcp.example.local" with domains {"local"} gives "local". When nothing
     * matches, or there are no domains, the full instance name is returned. Because this is a
     * substring test, a short domain can match inside a longer label.
     */
    @Override
    public String getDomain() {
        String recordName = serviceRecord.toString();
        if (searchDomains != null && searchDomains.length > 0) {
            for (String searchDomain : searchDomains) {
                if (recordName.contains(searchDomain)) {
                    return searchDomain;
                }
            }
        }
        return recordName;
    }

    /**
     * Decodes the bytes of the instance name as UTF-8; returns null only if UTF-8 is unavailable.
     */
    @Override
    public String getRecordText() {
        try {
            return new String(serviceRecord.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public Bundle getAttributes() {
        return attributes;
    }
}
