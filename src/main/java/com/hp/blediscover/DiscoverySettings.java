/*
 * Holds discovery options: scalar values live in a Bundle under string keys, and data parsers live
 * in an ordered list. A Builder writes into its own private instance, and build() copies both the
 * list and the Bundle into a new object, so later Builder calls leave already-built settings
 * unchanged. Each getter reads its key and falls back to the matching DEFAULT_ constant when the
 * key is absent. The copying Builder constructor and merge let settings be layered: later keys
 * overwrite earlier ones and parsers are appended.
 */
package com.hp.blediscover;

import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Settings for discovery. Contains a list of data parsers.
 */
public class DiscoverySettings {
    /**
     * These products evaluate to 30000 and 180000; each default applies only when the Bundle has
     * no value under its key.
     */
    public static final long DEFAULT_DISCOVERY_TIMEOUT = 30 * 1000;
    public static final long DEFAULT_QUERY_TIMEOUT = 3 * 60 * 1000;
    public static final long DEFAULT_UPDATE_PERIOD = 1000;
    public static final long DEFAULT_DISTANCE_TIMEOUT = 5000;

    private static final String KEY_DISCOVERY_TIMEOUT = "DISCOVERY_TIMEOUT";
    private static final String KEY_QUERY_TIMEOUT = "QUERY_TIMEOUT";
    private static final String KEY_UPDATE_PERIOD = "UPDATE_PERIOD";
    private static final String KEY_ALLOW_QUERY = "ALLOW_QUERY";
    /**
     * These two keys are public, unlike the others, so callers can read them through
     * getLong/getDouble or write them through putLong/putDouble; the typed setters use the same
     * keys.
     */
    public static final String KEY_DISTANCE_TIMEOUT = "DISTANCE_TIMEOUT";
    public static final String KEY_DISTANCE_NEAR = "DISTANCE_NEAR";
    public static final boolean DEFAULT_ALLOW_QUERY = true;

    public static final double DEFAULT_DISTANCE_NEAR = 5.0;

    /**
     * Bundle key for the scan mode.
     */
    private static final String KEY_SCAN_SETTINGS = "SCAN_SETTINGS";
    /**
     * Built once at class initialisation from an empty Builder, so it has no parsers and every
     * getter returns its default.
     */
    public static final DiscoverySettings DEFAULT = new Builder().build();

    /**
     * Stores every scalar setting, plus any free-form keys written through the Builder's put
     * methods.
     */
    private final Bundle extras;
    /**
     * Parsers keep the order they were added in, including duplicates.
     */
    private final List<DataParser> parsers;

    /**
     * Used by Builder to start from an empty list and Bundle; the private constructor below is the
     * copying one.
     */
    protected DiscoverySettings() {
        this.parsers = new ArrayList<>();
        this.extras = new Bundle();
    }

    /**
     * Copies both collections so the result shares neither with the Builder that made it; the
     * parser objects themselves are shared.
     */
    private DiscoverySettings(List<DataParser> parsers, Bundle extras) {
        this.parsers = new ArrayList<>(parsers);
        this.extras = new Bundle(extras);
    }

    /**
     * @return Integer representing a scan mode. Defaults to SCAN_MODE_LOW_LATENCY on API 21 and
     * newer, 0 otherwise.
     */
    public int getScanMode() {
        // With no scan mode set, the fallback differs by platform: SCAN_MODE_LOW_LATENCY on API 21
        // and newer, 0 before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return extras.getInt(KEY_SCAN_SETTINGS, ScanSettings.SCAN_MODE_LOW_LATENCY);
        } else {
            return extras.getInt(KEY_SCAN_SETTINGS, 0);
        }
    }

    /**
     * @return How long to search before giving up on finding the device.
     */
    public long getDiscoveryTimeout() {
        // Bundle getters return the default when the key holds a value of another type, so a
        // timeout written with putInt under this key reads back as the default.
        return extras.getLong(KEY_DISCOVERY_TIMEOUT, DEFAULT_DISCOVERY_TIMEOUT);
    }

    /**
     * @return How long to wait when querying using this advertising packet.
     */
    public long getQueryTimeout() {
        return extras.getLong(KEY_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
    }

    public long getUpdatePeriod() {
        return extras.getLong(KEY_UPDATE_PERIOD, DEFAULT_UPDATE_PERIOD);
    }

    public boolean isAllowQuery() {
        return extras.getBoolean(KEY_ALLOW_QUERY, DEFAULT_ALLOW_QUERY);
    }

    public long getDistanceTimeout() {
        return extras.getLong(KEY_DISTANCE_TIMEOUT, DEFAULT_DISTANCE_TIMEOUT);
    }

    public double getDistanceNear() { return extras.getDouble(KEY_DISTANCE_NEAR, DEFAULT_DISTANCE_NEAR); }

    public List<DataParser> getParsers() {
        // Returns the internal list itself, so adding to it changes these settings.
        return parsers;
    }

    /**
     * Reads keys outside the named settings, such as custom values stored with Builder.putDouble
     * or putLong.
     */
    public double getDouble(String key, double defaultValue) {
        return extras.getDouble(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return extras.getLong(key, defaultValue);
    }


    public static class Builder {
        /**
         * The setters write into this instance; build() snapshots it, so one Builder can produce
         * several independent settings objects.
         */
        final DiscoverySettings settings;

        public Builder() {
            this.settings = new DiscoverySettings();
        }

        /**
         * Starts with copyFrom's parsers and values; setters called afterwards replace individual
         * keys.
         */
        public Builder(DiscoverySettings copyFrom) {
            this();
            this.settings.parsers.addAll(copyFrom.parsers);
            this.settings.extras.putAll(copyFrom.extras);
        }


        private <T> T orDefault(T defaultValue, T value) {
            if (value != null) {
                return value;
            } else {
                return defaultValue;
            }
        }

        /**
         * Sets the time before the scanner turns off.
         */
        public Builder setDiscoveryTimeout(long discoveryTimeout) {
            return putLong(KEY_DISCOVERY_TIMEOUT, discoveryTimeout);
        }
        public Builder setQueryTimeout(long queryTimeout) {
            return putLong(KEY_QUERY_TIMEOUT, queryTimeout);
        }

        public Builder setAllowQuery(boolean allowQuery) {
            // There is no putBoolean helper, so this writes to the Bundle directly.
            settings.extras.putBoolean(KEY_ALLOW_QUERY, allowQuery);
            return this;
        }

        public Builder setDistanceNear(double near) {
            return putDouble(KEY_DISTANCE_NEAR, near);
        }

        public Builder setDistanceTimeout(long timeout) {
            return putLong(KEY_DISTANCE_TIMEOUT, timeout);
        }

        public Builder setUpdatePeriod(long updatePeriod) {
            return putLong(KEY_UPDATE_PERIOD, updatePeriod);
        }

        /**
         * Stored as an int under the scan-settings key; if it is never called, getScanMode picks
         * its fallback by platform level.
         */
        public Builder setScanMode(int mode) {
            return putInt(KEY_SCAN_SETTINGS, mode);
        }

        public Builder addParser(DataParser parser) {
            // Adding the same parser twice leaves it in the list twice.
            settings.parsers.add(parser);
            return this;
        }

        public Builder addParsers(Collection<DataParser> parsers) {
            settings.parsers.addAll(parsers);
            return this;
        }

        /**
         * Appends the other settings' parsers after the current ones and lets the other's values
         * win for keys both define. Example: a current discovery timeout of 10000 merged with
         * 20000 becomes 20000, while a key missing from the merged settings keeps its current
         * value.
         */
        public Builder merge(DiscoverySettings settings) {
            this.settings.parsers.addAll(settings.parsers);
            this.settings.extras.putAll(settings.extras);
            return this;
        }

        /**
         * Keys are free-form; writing a key already stored with another type replaces it, and the
         * getter for the old type then returns its default.
         */
        public Builder putLong(String key, long value) {
            settings.extras.putLong(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            settings.extras.putInt(key, value);
            return this;
        }

        public Builder putDouble(String key, double value) {
            settings.extras.putDouble(key, value);
            return this;
        }


        public DiscoverySettings build() {
            // Copies the accumulated state, so the Builder can keep being changed without
            // affecting this result.
            return new DiscoverySettings(settings.parsers, settings.extras);
        }
    }
}
