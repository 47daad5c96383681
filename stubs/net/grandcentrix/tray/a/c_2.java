/*
 * Stand-in for the Tray preferences library's storage-listener type, shrunk to c_2 (the library
 * is not served); only its generic shape is used.
 */
package net.grandcentrix.tray.a;

public interface c_2<T> {
}
