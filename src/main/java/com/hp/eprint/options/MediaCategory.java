/*
 * Lists paper sources, and the declaration order is the order PaperTray.compareTo sorts categories
 * in.
 */
package com.hp.eprint.options;

/** Where the printer takes its paper from: a kind of media, or a named tray or roll. */
public enum MediaCategory {
    GENERIC_MEDIA, PHOTO, MAIN, MAIN_TRAY, MAIN_ROLL, ALTERNATE, ALTERNATE_TRAY, ALTERNATE_ROLL,
    MANUAL, SIDE, TOP, TRAY_1, TRAY_2, TRAY_3, TRAY_4, TRAY_5, TRAY_6
}
