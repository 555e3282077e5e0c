package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Scale by scale helper class.
 */
public class ScaByScaBin implements ACSerializable
{
    private static final long serialVersionUID = 8316917451099194805L;

    /** total number of record in the bin */
    double weight;

    /** mean in the bin of the first variable */
    double firstMean;

    /** mean in the bin of the second variable */
    double secondMean;


    /**
     * Constructor.
     */
    public ScaByScaBin()
    {
        this(0, 0, 0);
    }

    /**
     * Constructor.
     *
     * @param weight input
     * @param firstmean input
     * @param secondmean input
     */
    public ScaByScaBin(double weight, double firstmean, double secondmean)
    {
        this.weight = weight;
        this.firstMean = firstmean;
        this.secondMean = secondmean;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // Order is weight, firstMean, secondMean, unlike ScaByCatBin which writes mean first.
        // readObject has to match this order.
        dataOutput.writeDouble(this.weight);
        dataOutput.writeDouble(this.firstMean);
        dataOutput.writeDouble(this.secondMean);
    }

    @Override
    public ScaByScaBin readObject(DataInput dataInput) throws IOException
    {
        this.weight = dataInput.readDouble();
        this.firstMean = dataInput.readDouble();
        this.secondMean = dataInput.readDouble();
        return this;
    }

    /**
     * Update.
     *
     * @param value1 input for the first variable
     * @param value2 input for the second variable
     * @param frqWgt input
     */
    public void update(double value1, double value2, double frqWgt)
    {
        if(frqWgt > 1e-14)
        {
            // Weight is raised first so both means divide by the new total. Both means share that
            // weight, so each record pairs its two values.
            weight += frqWgt;
            // Weighted running mean. For example, weight 1 and mean 4 updated with value 10 at
            // weight 3 gives weight 4 and mean 4 + 3*6/4 = 8.5.
            firstMean += frqWgt * (value1 - firstMean) / weight;
            secondMean += frqWgt * (value2 - secondMean) / weight;
        }
    }

    /**
     * Merge two bins.
     *
     * @param bin input.
     */
    public void merge(final ScaByScaBin bin)
    {
        // Merging adds the other bin as one paired point at its total weight, giving the exact
        // combined means; an empty bin is skipped by the guard.
        update(bin.getFirstMean(), bin.getSecondMean(), bin.getWeight());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(firstMean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(secondMean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weight);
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
        ScaByScaBin other = (ScaByScaBin) obj;
        if (Double.doubleToLongBits(firstMean) != Double.doubleToLongBits(other.firstMean))
            return false;
        if (Double.doubleToLongBits(secondMean) != Double.doubleToLongBits(other.secondMean))
            return false;
        if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "ScaByScaBin [weight=" + weight + ", firstMean=" + firstMean + ", secondMean=" + secondMean + "]";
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
     * Get first mean.
     *
     * @return double
     */
    public double getFirstMean()
    {
        return firstMean;
    }

    /**
     * Get second mean.
     *
     * @return double
     */
    public double getSecondMean()
    {
        return secondMean;
    }


}
