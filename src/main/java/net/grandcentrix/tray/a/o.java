/*
 * Subclass of m with no state or behaviour of its own; each of its five constructors passes its
 * arguments unchanged to the matching m constructor.
 */
package net.grandcentrix.tray.a;

public class o extends m {
    public o() {
    }

    public o(String detailMessage) {
        super(detailMessage);
    }

    public o(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public o(String detailMessageFormat, Object... formatArgs) {
        super(detailMessageFormat, formatArgs);
    }

    public o(Throwable throwable) {
        super(throwable);
    }
}
