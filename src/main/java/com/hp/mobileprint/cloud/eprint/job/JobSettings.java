/*
 * The print options of a cloud job, each given as a text value, plus a copy count and a
 * fit-to-page flag.
 */
package com.hp.mobileprint.cloud.eprint.job;

/**
 * The print settings of a cloud job, as the names the cloud service takes.
 */
public interface JobSettings {

    String getMediaType();

    String getMediaSize();

    String getOrientation();

    String getColorMode();

    String getSides();

    String getPrintQuality();

    String getFullBleed();

    int getCopies();

    boolean isFitToPage();
}
