/*
 * Receives the chosen print range as start and end page numbers.
 */
package com.hp.android.print.preview.menu.submenu;

public interface PageRangeListener {

    public void onRangeChanged(int start, int end);

}
