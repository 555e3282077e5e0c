/*
 * Holds the maximum, the minimum and a list of missing-value markers for one scale field, and
 * compares two such holders by value. The default constructor marks max and min as missing and
 * leaves the list null.
 */
package com.qualara.ac.sdc.base;

import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.List;

public class ScaUniStats {
    private double max;
    private double min;
    private List<DataVal> missingValues;

    public ScaUniStats() {
        max =  MissingValue.getMissing();
        min =  MissingValue.getMissing();
        missingValues = null;
    }

    public ScaUniStats(double max, double min, List<DataVal> missingValues) {
        this.max = max;
        this.min = min;
        this.missingValues = missingValues;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public List<DataVal> getMissingValues() {
        return missingValues;
    }

    /**
     * Doubles are compared with Double.compare, so NaN matches NaN and 0.0 does not match -0.0.
     * The lists must be both null, or both non-null with equal size and pairwise equal elements in
     * the same order. If one list is null and the other is not, the result is false.
     */
    public boolean isTheSame(ScaUniStats stat) {
        if (Double.compare(max, stat.getMax()) == 0 && Double.compare(min, stat.getMin()) == 0) {
            if (missingValues == null && stat.getMissingValues() == null) {
                return true;
            }
            if (missingValues != null && stat.getMissingValues() != null) {
                if (missingValues.size() == stat.getMissingValues().size()) {
                    for (int i = 0; i < missingValues.size(); i++) {
                        if (!missingValues.get(i).equals(stat.getMissingValues().get(i))) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }
}
