package com.c.a;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the native library loader the print service calls under this obfuscated name
 * (e.a(context, name)). It loads the named library from java.library.path; where another class
 * loader of the process holds it already (the classes of a second Robolectric sandbox, such as
 * one with native graphics), it loads a copy of the file, since the JVM binds a library to one
 * class loader.
 */
public final class e {
    private e() {
    }

    public static void a(Context context, String library) {
        try {
            System.loadLibrary(library);
        } catch (UnsatisfiedLinkError notLoaded) {
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                File file = new File(dir, System.mapLibraryName(library));
                if (file.isFile()) {
                    try {
                        File copy = File.createTempFile(library, ".so");
                        copy.deleteOnExit();
                        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        System.load(copy.getPath());
                        return;
                    } catch (IOException e) {
                        break;
                    }
                }
            }
            throw notLoaded;
        }
    }
}
