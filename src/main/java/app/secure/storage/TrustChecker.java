/*
 * Connects over HTTPS to a given address and port with a trust manager that records the server's
 * leaf certificate. It can save that certificate into the shared Android key store under a
 * prefixed alias, so later connections accept it. canConnect resolves the host, installs a TLS
 * socket factory built around UnifiedTrustManager as the process-wide HttpsURLConnection default,
 * and opens the URL. storeCertificate then reads the recorded leaf. The host field set by
 * resolveHost is shared by connecting, storing and removal, so their aliases match.
 */
package app.secure.storage;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustChecker {

	private static final String TAG = TrustChecker.class.getSimpleName();
	/**
	 * Prefix of every alias this class writes. Removal of all entries matches it anywhere in the
	 * alias, not only at the start.
	 */
	private static final String ALIAS_PREFIX = "PrinterServer_";

	private String address;
	private int port;
	/**
	 * Set by resolveHost before each use; null until then.
	 */
	private String host;

	private ObservingTrustManager trustManager;

	public TrustChecker(String address, int port) {
		this.address = address;
		this.port = port;
	}

	private void resolveHost() {
		try {
			// For an IP address, getHostName returns the host name if one can be found, otherwise
			// the address text. An unknown name falls back to the given address unchanged.
			host = InetAddress.getByName(address).getHostName();
		} catch (UnknownHostException e) {
			host = address;
		}
	}

	/**
	 * Returns true only if the response stream could be opened; any exception, including a
	 * rejected certificate, gives false. The trust manager field is replaced on every call, so its
	 * leaf certificate belongs to the latest attempt.
	 */
	private boolean canConnect(KeyStore keystore) {
		resolveHost();
        boolean success;

		try {
            trustManager = createTrustManager(keystore);

			String urlString = "https://" + host + ":" + port;
			// Uses the default socket factory that createTrustManager has just set, since this
			// connection gets no factory of its own.
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(urlString).openConnection();

			// Opening the input stream forces the TLS handshake, which calls checkServerTrusted
			// and records the leaf.
			urlConnection.getInputStream().close();
            success = true;
		} catch (Exception e) {
            success = false;
			Log.e(TAG, "Could not connect to " + address + ", " + e.getMessage());
		}

        return success;
    }

	/**
	 * Sets the default SSL socket factory for every later HttpsURLConnection in the process, not
	 * only this checker's. On failure it logs and returns whatever manager was built before the
	 * error, possibly null.
	 */
	private UnifiedTrustManager createTrustManager(KeyStore keystore) {
        UnifiedTrustManager manager = null;
		try {
            manager = new UnifiedTrustManager(keystore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{manager}, null);

			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
            Log.e(TAG, "Could not set UnifiedTrustManager: " + e.getMessage());
		}

        return manager;
    }

	/**
	 * Returns how many entries were deleted. In single mode the count is raised once deleteEntry
	 * returns, without checking that the alias existed.
	 */
	public int removeCertificates(boolean clearAllCertificates) {
		int numCertificates = 0;
		KeyStore keyStore = null;
		try {
			keyStore = RsaSecureStorage.getKeyStore();
		} catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
			Log.e(TAG, "Could not load keystore file: " + e.getMessage());
			e.printStackTrace();
		}

		if (keyStore != null) {
			// Resolves host the same way canConnect does, without connecting.
			resolveHost();

			try {
				if (clearAllCertificates) {
					Enumeration<String> aliases = keyStore.aliases();

					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						if (alias.contains(ALIAS_PREFIX)) { // only remove certificates whose alias contains the prefix
							keyStore.deleteEntry(alias);
							numCertificates++;
						}
					}
				} else {
					// Same alias form as storeCertificate, for example "PrinterServer_myhost".
					keyStore.deleteEntry(ALIAS_PREFIX + host);
					numCertificates++;
				}
			} catch (KeyStoreException e) {
				Log.e(TAG, "Could not delete keystore entry: " + e.getMessage());
				e.printStackTrace();
			}
		}

		return numCertificates;
	}

	public boolean tryConnect() {
		KeyStore keyStore;
        try {
            // The loaded key store lets certificates saved by storeCertificate be trusted
            // alongside the system ones.
            keyStore = RsaSecureStorage.getKeyStore();
            return canConnect(keyStore);
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
            Log.e(TAG, "Could not load keystore file: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }


	public enum InstallResult { SUCCESS, CONNECTION_FAILED , STORAGE_FAILED};

	/**
	 * Synchronized so two calls cannot interleave on the shared trust manager and host fields. The
	 * result of canConnect is ignored: a failed handshake still records the leaf before it throws,
	 * so that certificate is stored anyway. CONNECTION_FAILED means no leaf was seen at all.
	 */
	public InstallResult storeCertificate() {
        synchronized (this) {
            InstallResult installResult = InstallResult.SUCCESS;
            KeyStore keyStore = null;
            try {
                keyStore = RsaSecureStorage.getKeyStore();
                canConnect(keyStore);
            } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
                Log.e(TAG, "Could not load keystore file: " + e.getMessage());
                e.printStackTrace();
            }

            if (trustManager != null && trustManager.getLeafCertificate() != null) {
                X509Certificate leaf = trustManager.getLeafCertificate();

                Log.v(TAG, "Certificate details: " + leaf.toString());

                try {
                    if (keyStore != null) {
                        // Replaces any certificate already stored under this alias.
                        keyStore.setCertificateEntry(ALIAS_PREFIX +  host, leaf);
                    } else {
                        installResult = InstallResult.STORAGE_FAILED;
                    }
                } catch (KeyStoreException e) {
                    installResult = InstallResult.STORAGE_FAILED;
                    Log.e(TAG, "Could not store certificate: " + e.getMessage());
                }
            } else {
                installResult = InstallResult.CONNECTION_FAILED;
                Log.e(TAG, "Could not connect and obtain certificate for storage: " + address);
            }

            return installResult;
        }
    }

	public void clearKeyStore() {
		// Only drops the cached key store reference; no entries are deleted.
		RsaSecureStorage.resetKeyStore();
	}

	private interface ObservingTrustManager extends X509TrustManager {
		X509Certificate getLeafCertificate();
	}

	/**
	 * Checks a chain first against the system's default trust anchors. If the system rejects it,
	 * the chain is checked against the given key store's certificates, and it passes if either one
	 * accepts.
	 */
	private static class UnifiedTrustManager implements ObservingTrustManager {

		private X509TrustManager customTrustManager;
		private X509TrustManager systemTrustManager;
		private X509Certificate leafCertificate;

        UnifiedTrustManager(KeyStore keystore) throws KeyStoreException {
            try {
				// A null key store makes the factory use the system default trust anchors.
				systemTrustManager = createTrustManager(null);
				if (keystore != null) {
					customTrustManager = createTrustManager(keystore);
				}
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Could not create TrustManager: " + e.getMessage());
            }
        }

        private X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			TrustManager [] trustManagers = trustManagerFactory.getTrustManagers();
			if (trustManagers == null || trustManagers.length <= 0) {
				return null;
			}

			// only the first trust manager is used
			return (X509TrustManager) trustManagers[0];

		}

		@Override
		public X509Certificate getLeafCertificate() {
			return leafCertificate;
		}


		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				if (systemTrustManager != null) {
					systemTrustManager.checkClientTrusted(chain, authType);
				}
			} catch (CertificateException ce) {
				// revert back to custom, if able
				if (customTrustManager != null) {
					customTrustManager.checkClientTrusted(chain, authType);
				} else {
					throw ce;
				}
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Recorded before any check, so the leaf is available even when validation fails.
			leafCertificate = chain[0];

            CertificateException thrown = null;
			try {
				if (systemTrustManager != null) {
					systemTrustManager.checkServerTrusted(chain, authType);
				}
			} catch (CertificateException ce) {
                // The system manager rejected the chain; only the custom manager's verdict decides
                // now.
                if (customTrustManager != null) {
                    try {
                        customTrustManager.checkServerTrusted(chain, authType);
					} catch (CertificateException ce1) {
						Log.e(TAG, "Certificate exception: " + ce1.getMessage());
						thrown = ce1;
					}
                } else {
                    throw ce;
                }
            }

			// Rethrows the custom manager's error; the system's earlier error is dropped when a
			// custom manager exists.
			if (thrown != null) {
				throw thrown;
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			X509Certificate[] systemIssuers = systemTrustManager.getAcceptedIssuers();
			X509Certificate[] customIssuers = customTrustManager.getAcceptedIssuers();

			// System issuers come first and custom ones follow. For example, 150 system and 2
			// custom issuers give an array of 152, with the custom ones at indexes 150 and 151.
			X509Certificate[] allIssuers = Arrays.copyOf(systemIssuers, systemIssuers.length + customIssuers.length);
			System.arraycopy(customIssuers, 0, allIssuers, systemIssuers.length, customIssuers.length);

			return allIssuers;
		}
	}

}
