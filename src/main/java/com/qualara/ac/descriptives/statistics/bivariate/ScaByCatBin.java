package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Scale by category helper class.
 */
public class ScaByCatBin implements ACSerializable
{
    private static final long serialVersionUID = 9074188396800767434L;

    /** total number of record in the bin */
    double weight;

    /** mean in the bin */
    double mean;

    /**
     * Constructor.
     */
    public ScaByCatBin()
    {
        this(0, 0);
    }

    /**
     * Constructor.
     *
     * @param weight input
     * @param mean   input
     */
    public ScaByCatBin(double weight, double mean)
    {
        this.weight = weight;
        this.mean = mean;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // Fields are written mean first, then weight; readObject must read them back in this same
        // order or the two values swap.
        dataOutput.writeDouble(this.mean);
        dataOutput.writeDouble(this.weight);
    }

    @Override
    public ScaByCatBin readObject(DataInput dataInput) throws IOException
    {
        this.mean = dataInput.readDouble();
        this.weight = dataInput.readDouble();
        return this;
    }

    /**
     * Update.
     *
     * @param value  input.
     * @param frqWgt input
     */
    public void update(double value, double frqWgt)
    {
        // if the frqWgt is zero, don't update at all
        if (frqWgt > 1e-14)
        {
            // Weight is raised before the mean step so the divisor includes this record. For
            // example, weight 2 and mean 5 updated with value 8 at weight 1 gives weight 3 and
            // mean 5 + 1*(8-5)/3 = 6.
            weight += frqWgt;
            // Running weighted mean, so no sum of values is kept. The guard above keeps weight
            // positive here, so the division never divides by zero.
            mean += frqWgt * (value - mean) / weight;
        }
    }

    /**
     * Merge two bins.
     *
     * @param bin input.
     */
    public void merge(final ScaByCatBin bin)
    {
        // Folding the other bin in as one value at its total weight gives the combined weighted
        // mean. An empty bin (weight 0) fails the update guard and changes nothing.
        update(bin.mean, bin.weight);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(this.mean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.weight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScaByCatBin other = (ScaByCatBin) obj;
        if (Double.doubleToLongBits(mean) != Double.doubleToLongBits(other.mean))
            return false;
        if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "ScaByCatBin [weight=" + weight + ", mean=" + mean + "]";
    }

    /**
     * Get weight.
     *
     * @return double
     */
    public double getWeight()
    {
        return weight;
    }

    /**
     * Get mean.
     *
     * @return double
     */
    public double getMean()
    {
        return mean;
    }
}
