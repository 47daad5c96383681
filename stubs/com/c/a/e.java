package com.c.a;

import android.content.Context;

/**
 * Stand-in for the native library loader the print service calls under this obfuscated name
 * (e.a(context, name)). It loads the named library from java.library.path.
 */
public final class e {
    private e() {
    }

    public static void a(Context context, String library) {
        System.loadLibrary(library);
    }
}
