/*
 * String-keyed store of ProtectedString values with availability check and bulk clearing.
 */
package app.secure.storage;

interface SecureStorage {
    ProtectedString get(String key);

    boolean isAvailable();

    boolean put(String key, ProtectedString value);

    int clearAll();

    void remove(String key);
}
