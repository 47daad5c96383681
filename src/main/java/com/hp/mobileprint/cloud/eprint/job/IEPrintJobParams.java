/*
 * Read-only view of one job's print settings as service strings, plus copy count and fit-to-page
 * flag.
 */
package com.hp.mobileprint.cloud.eprint.job;

public interface IEPrintJobParams {

    public String getMediaType();
    public String getMediaSize();
    public String getOrientation();
    public String getColorMode();
    public String getDuplexMode();
    public String getPrintQuality();
    public String getMarginType();
    public int getNumCopies();
    public boolean getFitToPage();
}
