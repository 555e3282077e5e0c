package com.qualara.ac.tree.chaid.reducer.merger.math;

import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Tests whether the target differs among the given predictor categories. This class gives the F
 * test of a continuous target; the crosstab tests of a categorical target override it.
 */
public class PValueCalculator {

    /**
     * @param predictorCategories the rows of the statistics to compare
     * @param needCalculatePValue whether the p value is wanted; else it is missing
     */
    public PValue calculate(List<Integer> predictorCategories, SummaryStatistics summaryStatistics,
            boolean needCalculatePValue) {
        double n = 0, w = 0, sum = 0, sumSq = 0, between = 0;
        for (int category : predictorCategories) {
            double[] row = summaryStatistics.getRow(category);
            n += row[0];
            w += row[1];
            sum += row[2];
            sumSq += row[3];
            if (row[1] > 0) {
                between += row[2] * row[2] / row[1];
            }
        }
        // between-group and within-group sums of squares around the weighted means
        double ssb = Math.max(0, between - (w > 0 ? sum * sum / w : 0));
        double ssw = Math.max(0, sumSq - between);
        double df1 = predictorCategories.size() - 1;
        double df2 = n - predictorCategories.size();
        double f = df1 > 0 && df2 > 0 && ssw > 0 ? (ssb / df1) / (ssw / df2) : MissingValue.getMissing();
        double pValue = MissingValue.getMissing();
        if (needCalculatePValue) {
            if (df1 <= 0 || df2 <= 0) {
                pValue = 1;
            } else if (ssw == 0) {
                pValue = ssb > 0 ? 0 : 1;
            } else {
                pValue = regularizedBeta(df2 / (df2 + df1 * f), df2 / 2, df1 / 2);
            }
        }
        double effectSize = ssb + ssw > 0 ? ssb / (ssb + ssw) : MissingValue.getMissing();
        return new PValue(pValue, f, df1, df2, effectSize);
    }

    /**
     * The regularized incomplete beta function I_x(a, b), by its continued fraction.
     */
    static double regularizedBeta(double x, double a, double b) {
        if (x <= 0) {
            return 0;
        }
        if (x >= 1) {
            return 1;
        }
        if (x > (a + 1) / (a + b + 2)) {
            return 1 - regularizedBeta(1 - x, b, a);
        }
        double front = Math.exp(logGamma(a + b) - logGamma(a) - logGamma(b) + a * Math.log(x)
                + b * Math.log(1 - x)) / a;
        final double tiny = 1e-300;
        double c = 1, d = 1 - (a + b) * x / (a + 1);
        d = 1 / (Math.abs(d) < tiny ? tiny : d);
        double h = d;
        for (int m = 1; m < 1000; m++) {
            for (int even = 0; even < 2; even++) {
                double num = even == 0 ? m * (b - m) * x / ((a + 2 * m - 1) * (a + 2 * m))
                        : -(a + m) * (a + b + m) * x / ((a + 2 * m) * (a + 2 * m + 1));
                d = 1 + num * d;
                d = 1 / (Math.abs(d) < tiny ? tiny : d);
                c = 1 + num / c;
                if (Math.abs(c) < tiny) {
                    c = tiny;
                }
                h *= d * c;
            }
            if (Math.abs(d * c - 1) < 1e-15) {
                break;
            }
        }
        return Math.min(1, Math.max(0, front * h));
    }

    /**
     * The logarithm of the gamma function (Lanczos approximation, g = 7).
     */
    static double logGamma(double x) {
        final double[] g = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
                -176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
                1.5056327351493116e-7 };
        if (x < 0.5) {
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1 - x);
        }
        x -= 1;
        double a = g[0];
        double t = x + 7.5;
        for (int i = 1; i < 9; i++) {
            a += g[i] / (x + i);
        }
        return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(a);
    }
}
