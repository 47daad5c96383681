/*
 * Stand-in for the Tray preferences library's migration result, shrunk to d (not served).
 */
package net.grandcentrix.tray.a;

public class d {
}
