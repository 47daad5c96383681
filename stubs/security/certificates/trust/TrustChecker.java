package security.certificates.trust;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the outside TLS trust library the print service uses for printers reached over
 * IPPS. It opens a TLS connection to the printer, reads the certificate the printer presents and
 * keeps the certificates the user chose to trust, per host and port, for this process.
 */
public class TrustChecker {
    public enum Result {
        SUCCESS,
        CONNECTION_FAILED,
        STORAGE_FAILED
    }

    private static final int TIMEOUT_MS = 5000;
    private static final Map<String, X509Certificate> STORED = new HashMap<String, X509Certificate>();

    private final String host;
    private final int port;
    private X509Certificate fetched;

    public TrustChecker(String host, int port) {
        this.host = host;
        this.port = port;
    }

    private String key() {
        return host + ":" + port;
    }

    /**
     * Reads the certificate chain of the printer without judging it.
     */
    private X509Certificate[] readChain() throws IOException, GeneralSecurityException {
        final X509Certificate[][] seen = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                seen[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{recorder}, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.startHandshake();
        } finally {
            socket.close();
        }
        return seen[0];
    }

    /**
     * True when the printer's certificate is one the user stored, or the platform trusts its chain.
     */
    public boolean isTrusted() {
        try {
            X509Certificate[] chain = readChain();
            if (chain == null || chain.length == 0) {
                return false;
            }
            synchronized (STORED) {
                if (chain[0].equals(STORED.get(key()))) {
                    return true;
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    ((X509TrustManager) manager).checkServerTrusted(chain, "RSA");
                    return true;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
        return false;
    }

    public Result fetchCertificate() {
        try {
            X509Certificate[] chain = readChain();
            if (chain == null || chain.length == 0) {
                return Result.CONNECTION_FAILED;
            }
            fetched = chain[0];
            return Result.SUCCESS;
        } catch (IOException | GeneralSecurityException e) {
            return Result.CONNECTION_FAILED;
        }
    }

    public boolean storeCertificate() {
        if (fetched == null) {
            return false;
        }
        synchronized (STORED) {
            STORED.put(key(), fetched);
        }
        return true;
    }

    /**
     * Removes the stored certificate of this printer, or every stored certificate; returns how many.
     */
    public int removeCertificates(boolean all) {
        synchronized (STORED) {
            if (all) {
                int count = STORED.size();
                STORED.clear();
                return count;
            }
            return STORED.remove(key()) != null ? 1 : 0;
        }
    }

    public void close() {
        fetched = null;
    }
}
