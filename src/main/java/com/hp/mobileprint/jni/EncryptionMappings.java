/*
 * Maps encryption or digest algorithm names to single-bit integer flags and back. An ordered table
 * of pairs supports exact lookups and expands a capability mask into a list of names.
 */
package com.hp.mobileprint.jni;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

public class EncryptionMappings {
    public static final int NONE = 1;
    public static final int MD2 = 1 << 1;
    public static final int MD4 = 1 << 2;
    public static final int MD5 = 1 << 3;
    public static final int SHA2_256 = 1 << 4;

    private static final ArrayList<Pair<Integer, String>> ALGORITHMS = new ArrayList<>();
    static {
        ALGORITHMS.add(Pair.create(NONE, "none"));
        ALGORITHMS.add(Pair.create(MD2, "md2"));
        ALGORITHMS.add(Pair.create(MD4, "md4"));
        ALGORITHMS.add(Pair.create(MD5, "md5"));
        ALGORITHMS.add(Pair.create(SHA2_256, "sha2-256"));
    }

    /**
     * Returns the flag for an exact name match, or -1 when the name is unknown or null.
     */
    public static int getAlgorithmValue(String algorithmName) {
        for (Pair<Integer, String> algoPair : ALGORITHMS) {
            if (TextUtils.equals(algoPair.second, algorithmName)) {
                return algoPair.first;
            }
        }
        return -1;
    }

    /**
     * Despite the parameter name, this needs an exact single-flag value. A combined mask such as
     * MD5|SHA2_256 (24) matches nothing and returns null.
     */
    public static String getAlgorithmName(int printerCapabilityMask) {
        for (Pair<Integer, String> algoPair : ALGORITHMS) {
            if (algoPair.first == printerCapabilityMask) {
                return algoPair.second;
            }
        }
        return null;
    }

    public static ArrayList<String> getAllAlgorithmNames() {
        ArrayList<String> algorithmNames = new ArrayList<>();
        for (Pair<Integer, String> algoPair : ALGORITHMS) {
            algorithmNames.add(algoPair.second);
        }
        return algorithmNames;
    }

    /**
     * Keeps every algorithm whose bit is set, in table order. For example, mask 24 gives
     * ["md5","sha2-256"].
     */
    public static ArrayList<String> getAlgorithmNames(int algoMask) {
        ArrayList<String> algoList = new ArrayList<>();
        for (Pair<Integer, String> algoPair : ALGORITHMS) {
            if ((algoPair.first & algoMask) > 0) {
                algoList.add(algoPair.second);
            }
        }
        return algoList;
    }

}
