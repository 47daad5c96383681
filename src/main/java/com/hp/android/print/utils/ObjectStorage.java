/*
 * Keeps one object per class: load and get read the object kept for a class, save, store and put
 * write one, and delete removes it, each passing straight to StorageManager with the class as the
 * key.
 */
package com.hp.android.print.utils;

/**
 * The app's store of one object per class (printer lists, the last printer...), kept in private
 * files by {@link StorageManager}.
 */
public final class ObjectStorage
{
    private ObjectStorage()
    {
    }

    public static <T> T load(Class<T> objectClass)
    {
        return StorageManager.retrieve(objectClass);
    }

    public static <T> T get(Class<T> objectClass)
    {
        return load(objectClass);
    }

    /**
     * The key is objectClass, not the object's own class, so an object saved under a parent class
     * is read back by loading that parent class.
     */
    public static <T> void save(T object, Class<? extends T> objectClass)
    {
        StorageManager.persist(object, objectClass);
    }

    public static <T> void store(T object, Class<? extends T> objectClass)
    {
        save(object, objectClass);
    }

    public static <T> void put(T object, Class<? extends T> objectClass)
    {
        save(object, objectClass);
    }

    public static boolean delete(Class<?> objectClass)
    {
        return StorageManager.delete(objectClass);
    }
}
