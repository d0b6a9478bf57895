package com.solvovo.tappsista.utils;

import java.util.Collections;
import java.util.List;

/**
 * Computes descriptive statistics over lists of doubles. Every method returns -1 for lists of size
 * 0 or 1. mean, standardDeviation and median round their result to two decimals; variance does
 * not.
 */
public class Statistics {
    private static double sum(List<Double> values) {
        double sum = 0.0D;
        for (double a : values) {
            sum += a;
        }
        return sum;
    }

    public static double mean(List<Double> values) {
        if (values.size() <= 1) {
            // A single value also gives -1, so the mean of [5.0] is -1, not 5.
            return -1D;
        }

        double sum = sum(values);
        double mean = sum / values.size();

        // Rounds to cents; for example, a mean of 10/3 = 3.3333 becomes 333/100 = 3.33.
        return Math.round(mean * 100D) / 100D;
    }

    public static double variance(List<Double> values) {
        if (values.size() <= 1) {
            return -1D;
        }

        double sum = 0.0D;
        // The sample variance divides by n-1 and uses the already rounded mean. For [1,2,3,4], the
        // mean is 2.5, the squared deviations sum to 5, and 5/3 gives 1.6667.
        double mean = mean(values);

        for (double a : values) {
            sum += (a - mean) * (a - mean);
        }

        return sum / (values.size() - 1);
    }

    public static double standardDeviation(List<Double> values) {
        if (values.size() <= 1) {
            return -1D;
        }

        double var = variance(values);
        double std = Math.sqrt(var);

        return Math.round(std * 100D) / 100D;
    }

    public static double median(List<Double> values) {
        if (values.size() <= 1) {
            return -1D;
        }

        // Sorts the caller's list in place, so its order changes after this call.
        Collections.sort(values);

        int middle = values.size() / 2;
        double median;

        if (values.size() % 2 == 0) {
            double medianA = values.get(middle - 1);
            double medianB = values.get(middle);
            // With an even size, the two middle values are averaged; [1,2,3,4] has middle 2,
            // giving (2+3)/2 = 2.5.
            median = (medianA + medianB) / 2;
        } else {
            median = values.get(middle);
        }

        return Math.round(median * 100D) / 100D;
    }
}
