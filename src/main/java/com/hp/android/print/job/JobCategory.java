/*
 * Enumerates job categories, each holding a fixed label; getColorLabel appends "-color" or "-bw"
 * to it, so PHOTOS with false gives "Photo-bw".
 */
package com.hp.android.print.job;

public enum JobCategory {
    FILES("File"), PHOTOS("Photo"), CLOUD_SOCIAL("CloudSocial"), CLOUD("Cloud"), WEB("Web"), INTENT("Intent"), RECENT(
            "Recent"), EMAIL("Email");

    JobCategory(String label) {
        this.label = label;
    }

    private final String label;

    public String getLabel() {
        return label;
    }

    public String getColorLabel(boolean isColor) {
        return isColor ? label + "-color" : label + "-bw";
    }
}
