/*
 * Builds an OAuth PLAINTEXT Authorization header from the stored account values and sends one
 * request per call over HttpURLConnection. Each call returns the status, message and body as an
 * HttpResult. request posts, get sends no body, and the static post wraps request and turns a
 * failed status into null. The shared instance holds no state, so callers on different threads do
 * not interfere through it.
 */
package com.hp.android.eprint.api;

import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.CpgAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Sends the older screens' requests to the cloud print service, signed with OAuth 1.0 PLAINTEXT
 * for the credentials (consumer key from {@link CpgAuth}, the account's token and verifier).
 */
public class CloudClient {

    /**
     * Created eagerly when the class loads; the class has no fields, so one instance serves every
     * caller.
     */
    private static final CloudClient INSTANCE = new CloudClient();

    public static CloudClient getInstance() {
        return INSTANCE;
    }

    /** Posts the body, or an empty one, to the URL. */
    public HttpResult request(AuthCredentials credentials, String url, String body) throws IOException {
        // A null body becomes an empty one, so a POST always writes a body and sends the XML
        // content type.
        return send("POST", credentials, url, body == null ? "" : body);
    }

    public HttpResult get(AuthCredentials credentials, String url) throws IOException {
        // Null tells send to skip the body, so no Content-Type is set and no output stream is
        // opened.
        return send("GET", credentials, url, null);
    }

    /** Posts the body; the reply text, or null when the service refused it. */
    public static String post(String url, AuthCredentials credentials, String body) throws IOException {
        // An IOException from the connection still propagates; only a status of 400 or more
        // becomes null.
        HttpResult result = getInstance().request(credentials, url, body);
        return result.isError() ? null : result.getResponseText();
    }

    private HttpResult send(String method, AuthCredentials credentials, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // The header is rebuilt on every call, so the next request picks up any token or
            // verifier newly stored in the account.
            connection.setRequestProperty("Authorization", authorization(credentials));
            if (body != null) {
                byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
            }
            int code = connection.getResponseCode();
            // For 400 and above the body comes from the error stream, which can be null; readAll
            // then yields null and HttpResult stores an empty body instead.
            InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResult(code, connection.getResponseMessage(), readAll(is));
        } finally {
            // This runs after the body has been read into memory, so the returned result never
            // depends on the open connection.
            connection.disconnect();
        }
    }

    /**
     * With token "t1" and no verifier the header reads OAuth
     * oauth_consumer_key="…",oauth_signature_method="PLAINTEXT",oauth_signature="…",oauth_callback="oob",oauth_token="t1".
     * Null credentials still produce the consumer key, signature method and callback parts.
     */
    private static String authorization(final AuthCredentials credentials) {
        StringBuilder sb = new StringBuilder("OAuth oauth_consumer_key=\"").append(CpgAuth.getAppKey())
                .append("\",oauth_signature_method=\"PLAINTEXT\",oauth_signature=\"")
                .append(CpgAuth.buildAuthHeader(new AuthAccount() {
                    // The token secret is read only when buildAuthHeader asks for it, and null
                    // credentials give a null secret.
                    @Override
                    public String getTokenSecret() {
                        return credentials == null ? null : credentials.getTokenSecret();
                    }
                })).append("\",oauth_callback=\"oob\"");
        // A missing or empty token or verifier is left out entirely rather than sent as empty
        // quotes.
        if (credentials != null && credentials.getToken() != null && credentials.getToken().length() > 0) {
            sb.append(",oauth_token=\"").append(credentials.getToken()).append('"');
        }
        if (credentials != null && credentials.getVerifier() != null && credentials.getVerifier().length() > 0) {
            sb.append(",oauth_verifier=\"").append(credentials.getVerifier()).append('"');
        }
        return sb.toString();
    }

    /**
     * Copies the whole stream in 4 KB chunks and always closes it; a null stream gives null.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            is.close();
        }
    }
}
