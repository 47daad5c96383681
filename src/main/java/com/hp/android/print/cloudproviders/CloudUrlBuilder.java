/*
 * Template for a provider's OAuth login. Subclasses give the endpoint, query parameters and
 * redirect URI, recognise the redirect URL, and start authentication with a callback. buildUrl
 * assembles the request URL, and extractParam reads single values back from the redirect.
 */
package com.hp.android.print.cloudproviders;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CloudUrlBuilder {

    protected abstract String getRedirectUri();

    protected abstract HashMap<String, String> getParams();

    protected abstract String getAuthEndpoint();

    /**
     * @return true if the url is in redirect form for this provider, false
     * otherwise
     */
    protected abstract boolean shouldHandleRedirect(String url);

    protected abstract void startAuth(String url, CloudAuthCallback callback);

    protected String extractParam(String url, String param) {
        // The parameter name goes into the regex unescaped, matching ignores case, and only the
        // first match counts. For example, param "code" on "x?code=abc&s=1" gives "abc", and no
        // match gives null.
        Pattern pattern = Pattern.compile(param + "=([^&]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        String value = null;
        if (matcher.find()) {
            value = matcher.group(1);
        }

        return value;
    }

    protected String buildUrl() {
        String url = this.getAuthEndpoint();

        String prefix = "";
        for (String key : this.getParams().keySet()) {
            // Values are appended without URL encoding and in HashMap iteration order. No "?" is
            // added, so the endpoint must already end with one. For example, endpoint "E?" with
            // a=1 and b=2 gives "E?a=1&b=2", with the order unspecified.
            url = url.concat(prefix + key + "=" + this.getParams().get(key));
            prefix = "&";
        }
        return url;
    }

}
