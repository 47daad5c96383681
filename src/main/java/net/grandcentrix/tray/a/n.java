/*
 * Abstract base that implements f for j and holds a name and an a_2 origin, both set once by the
 * constructor and exposed through e and f. It leaves its two a overloads and b abstract for
 * subclasses.
 */
package net.grandcentrix.tray.a;

import android.support.annotation.NonNull;

abstract public class n implements f<j> {

    private String a;
    private a_2 b;

    public n(String name, a_2 origin) {
        this.a = name;
        this.b = origin;
    }

    public abstract void a(@NonNull d result);

    public abstract void a(n than);

    public abstract void b(@NonNull d result);

    public String e() {
        return a;
    }

    public a_2 f() {
        return b;
    }

    public static enum a_2 {
        UNDEFINED,
        USER,
        DEVICE
    }
}
