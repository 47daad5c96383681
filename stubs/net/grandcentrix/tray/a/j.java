/*
 * Stand-in for the Tray preferences library's stored item, shrunk to j (not served).
 */
package net.grandcentrix.tray.a;

public class j {
}
