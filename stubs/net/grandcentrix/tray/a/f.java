/*
 * Stand-in for the Tray preferences library's item type, shrunk to f (not served); only its
 * generic shape is used.
 */
package net.grandcentrix.tray.a;

public interface f<T> {
}
