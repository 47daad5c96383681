package com.hp.android.print.homescreen.recent;

/**
 * The entity a list holds
 */
public interface Entity {
}
