/*
 * Reads the whole asset into memory, parses it as a JSON array and turns each object into a
 * DiscoveryRequest, keeping only those that hasEntries accepts. Any read or parse failure is
 * logged and ends the loop, but requests added before the failure are still returned.
 */
package com.hp.discovery;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the configured discovery requests from the "discovery_requests.json" asset: an array of
 * {"name", "services" (DNS server addresses), "hostNames", "aliases"}. A missing or unreadable
 * file gives no requests.
 */
final class RequestListLoader {
    private static final String TAG = RequestListLoader.class.getSimpleName();
    static final String ASSET = "discovery_requests.json";

    private RequestListLoader() {
    }

    static RequestList load(Context context) {
        RequestList list = new RequestList();
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Stops at end of stream, when read returns -1.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 before parsing; if the top-level value is not an
            // array, a JSONException is thrown and the caught path returns what was loaded so far.
            JSONArray requests = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < requests.length(); i++) {
                JSONObject item = requests.getJSONObject(i);
                DiscoveryRequest request = new DiscoveryRequest();
                // When the key is absent, the null fallback leaves the name null.
                request.setName(item.optString("name", null));
                JSONArray services = item.optJSONArray("services");
                // If the key is missing or is not an array, the null check skips the loop and
                // nothing is added.
                for (int j = 0; services != null && j < services.length(); j++) {
                    request.addService(services.getString(j));
                }
                JSONArray hostNames = item.optJSONArray("hostNames");
                for (int j = 0; hostNames != null && j < hostNames.length(); j++) {
                    request.addHostName(hostNames.getString(j));
                }
                JSONArray aliases = item.optJSONArray("aliases");
                for (int j = 0; aliases != null && j < aliases.length(); j++) {
                    request.addAlias(aliases.getString(j));
                }
                // Requests that hasEntries rejects are dropped without any log entry.
                if (request.hasEntries()) {
                    list.addRequest(request);
                }
            }
        } catch (IOException | JSONException e) {
            // The failure is logged as a warning rather than thrown; if the asset cannot be
            // opened, the list comes back empty.
            Log.w(TAG, "No discovery requests loaded", e);
        }
        return list;
    }
}
