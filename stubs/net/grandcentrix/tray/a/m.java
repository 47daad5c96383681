/*
 * Stand-in for the Tray preferences library's runtime exception, shrunk to m (not served): the
 * message may be a format with its arguments.
 */
package net.grandcentrix.tray.a;

public class m extends RuntimeException {

    public m() {
    }

    public m(String detailMessage) {
        super(detailMessage);
    }

    public m(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public m(String detailMessageFormat, Object... formatArgs) {
        super(String.format(detailMessageFormat, formatArgs));
    }

    public m(Throwable throwable) {
        super(throwable);
    }
}
