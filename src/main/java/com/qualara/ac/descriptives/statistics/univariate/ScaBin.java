/*
 * Holds one bin of scale data: a closed range [lower, upper] plus the weighted mean and total
 * weight of the values folded into it. update takes a value only when it lies inside the range.
 * merge first widens the range, then folds in the other bin's mean and weight through update. A
 * bin is stored as four doubles, whose size getByteLength reports.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.i18n.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A scale bin covering the range [lower, upper] with the weighted mean and total weight of its
 * values.
 */
public class ScaBin implements ACSerializable, Cloneable {
    private static final long serialVersionUID = -5207178464105622349L;

    double lower;
    double upper;
    double mean;
    double weight;

    public ScaBin() {
        this(0d, 0d);
    }

    /**
     * A single-value bin: lower, upper and mean all equal the value.
     */
    public ScaBin(double value, double weight) {
        this(value, value, value, weight);
    }

    public ScaBin(double lower, double upper, double mean, double weight) {
        this.lower = lower;
        this.upper = upper;
        this.mean = mean;
        this.weight = weight;
    }

    /**
     * Four doubles of 8 bytes each, matching what writeObject writes.
     */
    public static int getByteLength() {
        return 32;
    }

    /**
     * Keeps a running weighted mean: the weight is added first, then the mean moves by the weight
     * times the gap, divided by the new total. For example, mean 2 with weight 1 and then
     * update(4, 1) gives weight 2 and mean 2 + 1*(4-2)/2 = 3. Values outside the range return
     * false and change nothing.
     */
    public boolean update(double value, double weight) {
        boolean canUpdate = (value >= lower && value <= upper);
        if (canUpdate) {
            this.weight += weight;
            mean += weight * (value - mean) / this.weight;
        }
        return canUpdate;
    }

    public void merge(ScaBin other) {
        // The range is widened before update, so update's range check accepts other.mean whenever
        // it lies inside other's range. Other's total weight then enters as one weighted point at
        // its mean.
        if (other.lower < lower) {
            this.lower = other.lower;
        }
        if (other.upper > upper) {
            this.upper = other.upper;
        }
        update(other.mean, other.weight);
    }

    public boolean containOneValue() {
        // Ranges no wider than 1e-14 count as a single value.
        return (upper - lower) <= 1e-14;
    }

    public boolean contains(double value) {
        return value >= lower && value <= upper;
    }

    @Override
    protected ScaBin clone() {
        ScaBin bin = null;
        try {
            // A shallow copy is enough because every field is a primitive double.
            bin = (ScaBin) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ACException(e, Messages.CLONE_NOT_SUPPORTED);
        }
        return bin;
    }

    /**
     * Keeps the range, so the bin can be refilled over the same interval.
     */
    public void resetWeightMean() {
        this.weight = 0;
        this.mean = 0;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(lower);
        dataOutput.writeDouble(upper);
        dataOutput.writeDouble(mean);
        dataOutput.writeDouble(weight);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        lower = dataInput.readDouble();
        upper = dataInput.readDouble();
        mean = dataInput.readDouble();
        weight = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes the bit patterns of the doubles, as equals compares them, so NaN matches NaN
        // while 0.0 and -0.0 differ.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(lower);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(upper);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScaBin other = (ScaBin) obj;
        if (Double.doubleToLongBits(lower) != Double.doubleToLongBits(other.lower)) {
            return false;
        }
        if (Double.doubleToLongBits(mean) != Double.doubleToLongBits(other.mean)) {
            return false;
        }
        if (Double.doubleToLongBits(upper) != Double.doubleToLongBits(other.upper)) {
            return false;
        }
        if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ScaBin [lower=");
        builder.append(lower);
        builder.append(", upper=");
        builder.append(upper);
        builder.append(", mean=");
        builder.append(mean);
        builder.append(", weight=");
        builder.append(weight);
        builder.append("]");
        return builder.toString();
    }

    //============================getter=============

    /**
     * @return the lower
     */
    public double getLower() {
        return lower;
    }

    /**
     * @return the upper
     */
    public double getUpper() {
        return upper;
    }

    /**
     * @return the mean
     */
    public double getMean() {
        return mean;
    }

    /**
     * @return the weight
     */
    public double getWeight() {
        return weight;
    }

}
