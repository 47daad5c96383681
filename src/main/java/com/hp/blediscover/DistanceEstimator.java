package com.hp.blediscover;

import com.hp.blediscover.util.Clock;
import com.hp.blediscover.util.TimedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Estimates distance from signal strength and smooths samples over time.
 */
class DistanceEstimator {
    private static final double FAR_FACTOR = 0.9;
    private static final double FAR_EXPONENT = 5.2;
    private static final double FAR_OFFSET = 0.2;
    private static final double NEAR_RATIO_LIMIT = 1.4;
    private static final double NEAR_EXPONENT = 5.5;
    private static final double METERS_TO_FEET = 3.28;
    private static final int DEFAULT_TX_POWER = -72;
    // Don't trim samples if there are this many or fewer
    private static final int MIN_SAMPLES_FOR_TRIM = 3;

    // At or below this many samples, only the highest and lowest values are trimmed
    private static final int MAX_SAMPLES_FOR_SIMPLE_TRIM = 8;

    private static final double OUTLIER_SIGMA = 2;

    private static final Comparator<TimedValue<Double>> VALUE_COMPARATOR = TimedValue
            .valueComparator(Double.class);

    static double estimateDistance(BleDevice device) {
        Integer txPower = device.getInt("txPower");
        if (txPower == null) {
            txPower = DEFAULT_TX_POWER;
        }
        // Ratio of the measured RSSI to the reference power, both negative dBm. For example, -80 /
        // -72 gives about 1.11.
        double ratio = Math.abs((double) device.getGatt().getRssi() / txPower);

        double distance;
        // The curve switches at ratio 1.4. At ratio 1.11, 1.11^5.5 is about 1.77, times 3.28 is
        // about 5.8 feet.
        if (ratio <= NEAR_RATIO_LIMIT) {
            distance = Math.pow(ratio, NEAR_EXPONENT);
        } else {
            distance = (FAR_FACTOR * Math.pow(ratio, FAR_EXPONENT)) + FAR_OFFSET;
        }
        return distance * METERS_TO_FEET;
    }

    /**
     * Weighted moving average; samples older than the timeout are ignored and newer samples weigh more.
     */
    static double weightedAverage(List<TimedValue<Double>> values, long timeout) {
        long currentTime = Clock.now();

        double sumOfWeights = 0.0d;

        double result = 0.0d;
        for (TimedValue<Double> value : values) {
            long age = value.ageAt(currentTime);
            // Samples at or past the timeout get no weight. With timeout 5000 and age 1000, the
            // weight is 0.8.
            if (age < timeout) {
                long weightNumerator = timeout - age;
                final double weight = weightNumerator / (double) timeout;
                sumOfWeights += weight;

                result += weight * value.getValue();
            }
        }
        // Returns 0 for an empty list or when every sample is too old, rather than dividing by
        // zero.
        if (sumOfWeights == 0) {
            // All the samples have timed out
            return 0;
        }
        return result / sumOfWeights;
    }

    /**
     * Trims outliers, then returns the weighted average of the remaining samples.
     */
    static double filteredAverage(List<TimedValue<Double>> values, long timeout) {
        int size = values.size();
        // Lists of 3 or fewer samples are averaged without trimming.
        if (size > MIN_SAMPLES_FOR_TRIM) {
            if (size <= MAX_SAMPLES_FOR_SIMPLE_TRIM) {
                // If few came in, only trim the highest and lowest values
                List<TimedValue<Double>> trimmed = new ArrayList<>();
                trimmed.addAll(values);
                // Removes one instance of the maximum and one of the minimum, so 4 samples leave
                // 2.
                trimmed.remove(Collections.max(trimmed, VALUE_COMPARATOR));
                trimmed.remove(Collections.min(trimmed, VALUE_COMPARATOR));
                values = trimmed;
            } else {
                // If more came in, trim outliers from standard deviation chart
                double average = weightedAverage(values, timeout);

                double variance = 0.0d;
                for (TimedValue<Double> value : values) {
                    variance += Math.pow(value.getValue() - average, 2);
                }
                // Uses the population deviation around the weighted average, including expired
                // samples. Samples beyond two deviations are dropped.
                double outlierLimit = OUTLIER_SIGMA * Math.sqrt(variance / size);

                List<TimedValue<Double>> nonOutliers = new ArrayList<>();
                for (TimedValue<Double> value : values) {
                    if (Math.abs(average - value.getValue()) <= outlierLimit) {
                        nonOutliers.add(value);
                    }
                }

                values = nonOutliers;
            }
        }

        // If trimming removed everything, this returns 0.
        return weightedAverage(values, timeout);
    }
}
