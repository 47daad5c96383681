/*
 * Names c_2 specialised to j as its own interface, adding no members.
 */
package net.grandcentrix.tray.a;

public interface l extends c_2<j> {}
