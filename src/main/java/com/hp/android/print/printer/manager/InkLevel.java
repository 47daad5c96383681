/*
 * Collects the names of inks a printer reports as low or very low. setInkLevels scans the
 * consumables and keeps only user-replaceable marking agents whose first life-state entry is "low"
 * or "veryLow". It maps each one's label code through InkColor to one or more color names, which
 * go into a set. isAnyInkOnLow becomes true once any name is stored. Names build up across calls,
 * since this class never removes them.
 */
package com.hp.android.print.printer.manager;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.ledm.data.ConsumableInfo;
import com.hp.eprint.ledm.data.ConsumableLifeState;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Root;

@Root(name = "InkLevel", strict = false)
public class InkLevel implements Serializable {

    /**
     * Matched against the first life-state entry of each consumable, together with
     * VERY_LOW_ON_INK.
     */
    public static String LOW_ON_INK = "low";
    public static String VERY_LOW_ON_INK = "veryLow";
    private static final String TAG = InkLevel.class.getName();
    /**
     * A set, so a color reported twice is stored once. For example, Cyan reported by both the
     * combined and the single cartridge is kept as one entry.
     */
    private Set<String> inkLevelKeySet = new HashSet<>();

    public Set<String> getInkLevel() {
        return inkLevelKeySet;
    }

    public boolean isAnyInkOnLow() {
        return !inkLevelKeySet.isEmpty();
    }

    /**
     * A null list throws NullPointerException from the loop. An empty list leaves the set
     * unchanged.
     */
    public void setInkLevels(List<ConsumableInfo> consumableInfoList) {
        for (ConsumableInfo consumableInfo : consumableInfoList) {
            ConsumableLifeState consumableStats = consumableInfo.getConsumableLifeState();
            // A consumable without at least two life-state entries is skipped, and the scan
            // goes on with the next one.
            if (consumableStats == null || consumableStats.getConsumableLifeState().size() < 2) {
                continue;
            } else {
                Logger.info(TAG, "::ConsumableTypeEnum: " + consumableInfo.getConsumableTypeEnum());
                Logger.info(TAG, "::ConsumableState: " + consumableStats.getConsumableLifeState().get(1));

                // The constant string is the receiver, so a null content or replaceability type
                // just gives false.
                boolean isMarkingAgent = "markingAgent".equals(consumableInfo.getConsumableContentType());
                boolean isReplaceable = "userReplaceable".equals(consumableInfo.getConsumableReplaceabilityType());

                if (isMarkingAgent && isReplaceable) {
                    String consumableCode = consumableInfo.getConsumableLabelCode();
                    // A null label code is replaced before the equals calls below, so they cannot
                    // throw.
                    String code = consumableCode != null ? consumableCode.toString() : "";
                    // Index 0 decides low or very low, while index 1 is only logged above. The
                    // size check of at least two guarantees that both exist.
                    String inkState = consumableStats.getConsumableLifeState().get(0);

                    if (LOW_ON_INK.equals(inkState) || VERY_LOW_ON_INK.equals(inkState)) {
                        if (code.equals(InkColor.BLACK.code)) {
                            inkLevelKeySet.add("Black");
                        } else if (code.equals(InkColor.CYAN_MAGENTA_YELLOW.code)) {
                            inkLevelKeySet.add("Cyan");
                            inkLevelKeySet.add("Yellow");
                            inkLevelKeySet.add("Magenta");
                        } else if (code.equals(InkColor.PHOTO_BLACK.code)) {
                            inkLevelKeySet.add("PhotoBlack");
                        } else if (code.equals(InkColor.CYAN.code)) {
                            inkLevelKeySet.add("Cyan");
                        } else if (code.equals(InkColor.MAGENTA.code)) {
                            inkLevelKeySet.add("Magenta");
                        } else if (code.equals(InkColor.YELLOW.code)) {
                            inkLevelKeySet.add("Yellow");
                        } else if (code.equals(InkColor.LIGHT_CYAN.code)) {
                            inkLevelKeySet.add("Light Cyan");
                        } else if (code.equals(InkColor.LIGHT_MAGENTA.code)) {
                            inkLevelKeySet.add("Light Magenta");
                        }
                    }
                }
            }
        }
    }
}
