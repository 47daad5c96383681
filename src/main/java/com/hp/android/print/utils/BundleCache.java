/*
 * Saves a Bundle into an outgoing state Bundle either directly or, when its parceled size exceeds
 * the limit, in a static in-memory map with only a generated key string left in the state.
 * restoreBundle reverses this by checking whether the stored value is a Bundle or a String key.
 * Cached entries stay in the map until removeCachedBundle, removeEntriesWithPrefix or clearCache
 * drops them.
 */
package com.hp.android.print.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BundleCache {

	private static final String TAG = BundleCache.class.getSimpleName();
	/**
	 * 131072 bytes; a bundle that parcels to 131073 bytes or more is cached instead of written
	 * inline.
	 */
	private static final int MAX_BUNDLE_SIZE = 128 * 1024;

	/**
	 * Caching Bundles.
	 */
	private static final Map<String, Bundle> cache = new ArrayMap<>();

	public static @Nullable
	Bundle restoreBundle(@NonNull Bundle savedInstanceState, @NonNull String key) {
		Bundle state = null;
		Object bundle = savedInstanceState.get(key);
		if (bundle instanceof Bundle) {
			state = (Bundle) bundle;
		} else if (bundle instanceof String) {
			// restore from cache
			final String cacheKey = (String) bundle;
			Logger.error(TAG, "Bundle size was too large, try to restore it from cache: " + cacheKey);
			state = cache.get(cacheKey);
		}
		return state;
	}

	public static @Nullable
	String saveBundle(@NonNull Bundle bundle, @NonNull Bundle outState, @NonNull String key) {
		String cacheKey = null;
		// check bundle size
		int bundleSize = MAX_BUNDLE_SIZE + 1;
		// If no Parcel is obtained the size stays one over the limit, so the bundle is cached.
		Parcel parcel = Parcel.obtain();
		if (parcel != null) {
			parcel.writeBundle(bundle);
			bundleSize = parcel.dataSize();
			parcel.recycle();
		}
		if (bundleSize > MAX_BUNDLE_SIZE) {
			// The caller's key is used as a prefix, so removeEntriesWithPrefix(key) drops every
			// entry saved under that key.
			cacheKey = key + UUID.randomUUID().toString();
			outState.putString(key, cacheKey);
			cache.put(cacheKey, bundle);
			Logger.error(TAG, String.format(Locale.ROOT, "Bundle size is too large (%d), use cache to store: %s", bundleSize, cacheKey));
		} else {
			outState.putParcelable(key, bundle);
		}
		return cacheKey;
	}

	public static void clearCache() {
		cache.clear();
	}

	public static void removeEntriesWithPrefix(@NonNull String prefix) {
		Iterator<Map.Entry<String, Bundle>> iter = cache.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry<String, Bundle> entry = iter.next();
			if (entry.getKey().startsWith(prefix)) {
				iter.remove();
			}
		}
	}

	public static void removeCachedBundle(@Nullable String key) {
		if (key != null) {
			cache.remove(key);
		}
	}

}
