/*
 * Encrypts string values with an RSA key pair held in the Android key store and keeps the Base64
 * ciphertext in a private SharedPreferences file. getOrCreateKeyPair loads the shared key store
 * through getKeyStore, creates the pair under the alias on the first put or isAvailable call, and
 * returns the private and public keys. put encrypts with the public key and get decrypts with the
 * private key. Failures are logged and reported as null or false rather than thrown. clearAll
 * deletes the key and empties the preferences file.
 */
package app.secure.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RsaSecureStorage implements SecureStorage {

    private static final String TAG = RsaSecureStorage.class.getSimpleName();

    /**
     * Both branches of the condition pick RSA, so the value is the same on every API level.
     */
    @SuppressLint("InlinedApi")
    private static final String KEY_ALGORITHM = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? KeyProperties.KEY_ALGORITHM_RSA : KeyProperties.KEY_ALGORITHM_RSA);

    private static final String RSA_ALGORITHM = "RSA";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * PKCS#1 v1.5 padding. encrypt and decrypt both use it, and it matches the padding set on the
     * API 23 key spec.
     */
    private static final String TRANSFORMATION_DEFAULT = "RSA/None/PKCS1Padding";
    private static final String TRANSFORMATION = TRANSFORMATION_DEFAULT;
    /**
     * Held weakly, so the storage does not keep the context alive. get, put, clearAll and remove
     * need the context to still be reachable when they run.
     */
    private WeakReference<Context> contextRef;

    private String preferencesName;
    private String alias;
    /**
     * Static, so it is shared by every instance and by TrustChecker. Because it is weak, the
     * loaded key store can be collected and then reloaded by the next getKeyStore call.
     */
    private static WeakReference<KeyStore> keyStoreRef;


    public RsaSecureStorage(@NonNull Context context, @NonNull String name) {
        // Uses the same name for the preferences file and the key alias.
        this(context, name, name);
    }

    public RsaSecureStorage(@NonNull Context context, @NonNull String preferencesName, @NonNull String alias) {
        this.contextRef = new WeakReference<>(context);
        this.preferencesName = preferencesName;
        this.alias = alias;
    }

    /**
     * With createIfNotExist false it never generates a key. With true it generates a pair only
     * when the alias is missing. In both cases the pair is then read back from the key store: the
     * private key comes from the entry and the public key from its certificate. Any failure
     * returns null.
     */
    private Pair<PrivateKey, PublicKey> getOrCreateKeyPair(boolean createIfNotExist) {
        KeyStore keyStoreInstance = null;
        try {
            keyStoreInstance = getKeyStore();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.e(TAG, "Could not load keystore file: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        KeyPair keyPair = null;
        try {
            if (!createIfNotExist || keyStoreInstance.containsAlias(alias)) {
                Log.d(TAG, "using existing");
            } else {
                Log.d(TAG, "create new Key");
                // The generated certificate is valid from now for two years, so a key created
                // today gets an end date two calendar years ahead.
                Calendar notBefore = new GregorianCalendar(); // now
                Calendar notAfter = new GregorianCalendar();
                notAfter.add(Calendar.YEAR, 2);
                KeyPairGenerator kpg;
                AlgorithmParameterSpec spec;

                // API 23 and later use KeyGenParameterSpec with encrypt and decrypt purposes and
                // PKCS#1 padding; older levels use KeyPairGeneratorSpec, which needs the context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setCertificateSubject(new X500Principal("CN=" + alias))
                            .setCertificateSerialNumber(BigInteger.valueOf(1337))
                            .setKeyValidityStart(notBefore.getTime())
                            .setKeyValidityEnd(notAfter.getTime())
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setRandomizedEncryptionRequired(true)
                            .build();
                } else {
                    spec = new android.security.KeyPairGeneratorSpec.Builder(contextRef.get())
                            .setEncryptionRequired()
                            .setKeyType(KEY_ALGORITHM)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + alias))
                            .setSerialNumber(BigInteger.valueOf(1337))
                            .setStartDate(notBefore.getTime())
                            .setEndDate(notAfter.getTime())
                            .build();
                }

                // The generated pair is not returned directly. The entry is read back below, so
                // new and existing keys follow one path.
                kpg = KeyPairGenerator.getInstance(RSA_ALGORITHM, ANDROID_KEY_STORE);
                kpg.initialize(spec);
                keyPair = kpg.generateKeyPair();
                Log.d(TAG, "generate keyPair: " + keyPair);
            }
            // A null protection parameter reads the Android key store entry without a password.
            KeyStore.Entry entry = keyStoreInstance.getEntry(alias, null);
            if (entry == null) {
                Log.w(TAG, "No key found under alias: " + alias);
                return null;
            }

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.w(TAG, "Not an instance of a PrivateKeyEntry");
                return null;
            }

            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();

            // The public key is taken from the stored certificate rather than from the entry.
            Certificate certificate = keyStoreInstance.getCertificate(alias);
            if (certificate == null) {
                Log.w(TAG, "No certificate found under alias: " + alias);
                return null;
            }
            PublicKey publicKey = certificate.getPublicKey();
            return Pair.create(privateKey, publicKey);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (java.security.NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        // Reached when any of the listed exceptions was caught.
        return null;
    }

    /**
     * Joins whatever update and doFinal produce and skips a null from either. Padding or block
     * errors propagate to get, which catches them and returns null.
     */
    private static byte[] decrypt(PrivateKey key, byte[] encrypted)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance(TRANSFORMATION_DEFAULT);

        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        byte[] decrypted = cipher.update(encrypted);
        if (decrypted != null) {
            byteOutputStream.write(decrypted);
        }

        byte[] decryptedFinal = cipher.doFinal();
        if (decryptedFinal != null) {
            byteOutputStream.write(decryptedFinal);
        }

        return byteOutputStream.toByteArray();
    }

    /**
     * PKCS#1 v1.5 padding limits the plaintext to the key's byte length minus 11. Longer input
     * throws IllegalBlockSizeException, which put catches and reports as false.
     */
    private static byte[] encrypt(PublicKey key, byte[] plainText)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance(TRANSFORMATION_DEFAULT);

        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        byte[] encrypted = cipher.update(plainText);
        if (encrypted != null) {
            byteOutputStream.write(encrypted);
        }

        byte[] encryptedFinal = cipher.doFinal();
        if (encryptedFinal != null) {
            byteOutputStream.write(encryptedFinal);
        }

        return byteOutputStream.toByteArray();
    }

    @NonNull
    static KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Reuses the cached instance while the weak reference still holds it. Otherwise it gets a
        // fresh AndroidKeyStore instance, loads it with no stream or password, and caches it.
        KeyStore keyStore = (keyStoreRef != null ? keyStoreRef.get() : null);
        if (keyStore == null) {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null, null);
            keyStoreRef = new WeakReference<>(keyStore);
        }
        return keyStore;
    }

    /**
     * Only drops the cache, so the next getKeyStore call loads a new instance; the keys in the
     * store are untouched.
     */
    static void resetKeyStore() {
        keyStoreRef = null;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ProtectedString get(@NonNull String key) {
        // Passes false, so reading never creates a key. With no key pair or no stored value the
        // result is null.
        Pair<PrivateKey, PublicKey> keyPair = getOrCreateKeyPair(false);
        if (keyPair != null) {
            Context context = contextRef.get();
            SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            String base64 = preferences.getString(key, null);

            if (base64 != null) {
                // The flags must match the ones put uses, which writes without padding or line
                // breaks.
                byte[] encrypted = Base64.decode(base64, Base64.NO_PADDING | Base64.NO_WRAP);
                try {
                    byte[] decrypted = decrypt(keyPair.first, encrypted);
                    if (decrypted != null) {
                        // Decodes straight to a char array, so no String holding the secret is
                        // made here.
                        char[] secured = Utf8Codec.decodeUtf8(decrypted);

                        return new ProtectedString(secured);
                    }
                } catch (InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isAvailable() {
        // Creates the key pair if it is missing, so a true result also leaves a key ready for put.
        return (getOrCreateKeyPair(true) != null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean put(@NonNull String key, @NonNull ProtectedString value) {
        Pair<PrivateKey, PublicKey> keyPair = getOrCreateKeyPair(true);
        if (keyPair != null) {
            byte[] encrypted = null;
            try {
                // Any encryption failure leaves encrypted null, so nothing is written and put
                // returns false.
                encrypted = encrypt(keyPair.second, Utf8Codec.encodeUtf8(value.getChars()));
            } catch (InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                e.printStackTrace();
            }

            if (encrypted != null) {
                Context context = contextRef.get();
                SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                String base64 = Base64.encodeToString(encrypted, Base64.NO_PADDING | Base64.NO_WRAP);
                editor.putString(key, base64);
                // apply writes asynchronously, so true is returned before the value reaches disk,
                // and a failed write is not reported.
                editor.apply();

                return true;
            }
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int clearAll() {
        try {
            KeyStore keyStore = getKeyStore();
            // A key store failure here is only logged; the preferences below are cleared anyway.
            keyStore.deleteEntry(alias);
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
            Log.e(TAG, "Could not load keystore file: " + e.getMessage());
            e.printStackTrace();
        }

        Context context = contextRef.get();
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Counted before clearing, so the result is the number of entries the file held. Two users
        // in CredentialStore give 4.
        final int numEntries = preferences.getAll().size();

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        return numEntries;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void remove(@NonNull String key) {
        // Only the preference entry is removed; the key pair stays.
        Context context = contextRef.get();
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
