/*
 * Maps print-quality names to numeric values and builds the list of qualities a printer offers.
 * Unlike the other mapping classes, unknown input falls back to auto instead of -1 or null. The
 * table is unmodifiable after static setup.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QualityMappings {
    /**
     * The values 0, 1, 2 and 4 are plain codes, not bit flags, since draft is 0.
     */
    private static final int DRAFT = 0;
    private static final int NORMAL = 1;
    private static final int HIGH = 2;
    private static final int AUTO = 4;

    private static final List<Pair<Integer, String>> QUALITIES;
    static {
        List<Pair<Integer, String>> colorModePairs = new ArrayList<>();
        colorModePairs.add(Pair.create(DRAFT, "draft"));
        colorModePairs.add(Pair.create(NORMAL, "normal"));
        colorModePairs.add(Pair.create(HIGH, "high"));
        colorModePairs.add(Pair.create(AUTO, "auto"));
        QUALITIES = Collections.unmodifiableList(colorModePairs);
    }

    /**
     * An unknown or null name returns AUTO (4), so callers cannot tell a bad name apart from a
     * real "auto".
     */
    public static int getQualityValue(String qualityName) {
        for (Pair<Integer, String> qualityPair : QUALITIES) {
            if (TextUtils.equals(qualityPair.second, qualityName)) {
                return qualityPair.first;
            }
        }
        return AUTO;
    }

    /**
     * An unknown value returns "auto", never null.
     */
    public static String getQualityName(int qualityValue) {
        for (Pair<Integer, String> qualityPair : QUALITIES) {
            if (qualityPair.first == qualityValue) {
                return qualityPair.second;
            }
        }
        return "auto";
    }

    /**
     * The order is fixed: auto first, then draft, normal and high as enabled. For example, (false,
     * true, true) gives ["auto","normal","high"].
     */
    public static ArrayList<String> getAvailableQualities(boolean isDraft, boolean isNormal, boolean isHigh) {
        ArrayList<String> qualityNames = new ArrayList<>();
        // Auto is always offered
        qualityNames.add(QualityMappings.getQualityName(QualityMappings.AUTO));

        if (isDraft) {
            qualityNames.add(QualityMappings.getQualityName(QualityMappings.DRAFT));
        }
        if (isNormal) {
            qualityNames.add(QualityMappings.getQualityName(QualityMappings.NORMAL));
        }
        if (isHigh) {
            qualityNames.add(QualityMappings.getQualityName(QualityMappings.HIGH));
        }
        return qualityNames;
    }
}
