/*
 * Callbacks from the print preview to its host: page name changes, horizontal scrolling, and
 * print, cancel and settings actions.
 */
package com.hp.android.print;

public interface PrintPreviewListener {

    void onPageNameChanged(String pageName);

    void setHorizontalScrollEnabled(boolean enabled);

    void onPrintClicked();

    void onCancelClicked();

    public void onSettingsClicked();

}
