/*
 * Holds the results of a univariate analysis of a categorical variable: per-category weights and
 * percentages, total weight, median and mode category positions, a one-sample chi-square test, and
 * the weight of the missing category. No method here computes these values; the class only stores,
 * serializes, compares and returns them. writeObject and readObject share one fixed field order,
 * and equals and hashCode compare by value.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Categorical univariate statistics class.
 */
public class CatUniStat implements ACSerializable
{
    private static final long serialVersionUID = -310811609936151301L;
    
    /** distributions */
    protected List<Double> distributions = null;

    /** percentages */
    protected List<Double> percentages = null;

    /** total obs. */
    protected double totalWeight = MissingValue.getMissing();

    /** median. it defaults as -1 when missing. Be careful that default value 0 is a valid value. */
    protected int median = -1;

    /** mode list. */
    protected List<Integer> modes = null; // list of int to indicate catpositions

    /** chi square test. nominal measure */
    protected ChiSquareTest oneSampleChiTest = null;

    /** weight of the missing value category */
    protected double weightOfMissingCategory;

    /**
     * {@inheritDoc}
     * Derived class can override this method to add more members.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // readObject reads the same seven fields in this exact order, so adding, removing or
        // reordering a field here must be mirrored there.
        ACSerializationUtils.writeDoubleList(distributions, dataOutput);
        ACSerializationUtils.writeDoubleList(percentages, dataOutput);
        dataOutput.writeDouble(totalWeight);
        dataOutput.writeInt(median);
        ACSerializationUtils.writeIntList(modes, dataOutput);
        ACSerializationUtils.writeObject(ChiSquareTest.class, oneSampleChiTest, dataOutput);
        dataOutput.writeDouble(weightOfMissingCategory);
    }

    /**
     * {@inheritDoc}
     * Derived class can override this method to add more members.
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        // Overwrites every field of this instance and returns it, so a default instance can be
        // filled in place.
        this.distributions = ACSerializationUtils.readDoubleArrayList(dataInput);
        this.percentages = ACSerializationUtils.readDoubleArrayList(dataInput);
        this.totalWeight = dataInput.readDouble();
        this.median = dataInput.readInt();
        this.modes = ACSerializationUtils.readIntArrayList(dataInput);
        this.oneSampleChiTest = ACSerializationUtils.readObject(ChiSquareTest.class, dataInput);
        this.weightOfMissingCategory = dataInput.readDouble();
        return this;
    }

    @Override
    public String toString()
    {
        // weightOfMissingCategory is not part of this text.
        return "CatUniStat [distributions=" + distributions + ", percentages=" + percentages + ", totalWeight=" + totalWeight + ", median=" + median + ", modes=" + modes + ", oneSampleChiTest="
                + oneSampleChiTest + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // weightOfMissingCategory is left out of the hash but checked in equals; objects that are
        // equal still hash alike, and only more unequal ones may collide.
        result = prime * result + ((distributions == null) ? 0 : distributions.hashCode());
        result = prime * result + median;
        result = prime * result + ((modes == null) ? 0 : modes.hashCode());
        result = prime * result + ((oneSampleChiTest == null) ? 0 : oneSampleChiTest.hashCode());
        result = prime * result + ((percentages == null) ? 0 : percentages.hashCode());
        long temp;
        // The double's raw bit pattern is folded into an int, which matches the bit-pattern
        // comparison in equals.
        temp = Double.doubleToLongBits(totalWeight);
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
        // An exact class match is required rather than instanceof, so a subclass instance never
        // equals a plain CatUniStat even with the same fields.
        if (getClass() != obj.getClass())
            return false;
        CatUniStat other = (CatUniStat) obj;
        // Each list and the chi test counts as equal when both sides are null or both are equal by
        // equals; one null and one not is unequal.
        if (distributions == null)
        {
            if (other.distributions != null)
                return false;
        }
        else if (!distributions.equals(other.distributions))
            return false;
        if (median != other.median)
            return false;
        if (modes == null)
        {
            if (other.modes != null)
                return false;
        }
        else if (!modes.equals(other.modes))
            return false;
        if (oneSampleChiTest == null)
        {
            if (other.oneSampleChiTest != null)
                return false;
        }
        else if (!oneSampleChiTest.equals(other.oneSampleChiTest))
            return false;
        if (percentages == null)
        {
            if (other.percentages != null)
                return false;
        }
        else if (!percentages.equals(other.percentages))
            return false;
        // Doubles compare by bit pattern, so identical NaN patterns count as equal while 0.0 and
        // -0.0 do not.
        if (Double.doubleToLongBits(totalWeight) != Double.doubleToLongBits(other.totalWeight))
            return false;
        if(Double.doubleToLongBits(weightOfMissingCategory) != Double.doubleToLongBits(other.weightOfMissingCategory))
        {
            return false;
        }
        return true;
    }

    /**
     * Get distributions.
     *
     * @return list of double
     */
    public List<Double> getDistributions()
    {
        // The getters return the stored lists themselves, so changes a caller makes show up in
        // this object's equals, hashCode and serialized form.
        return distributions;
    }

    /**
     * Get percentages.
     *
     * @return list of double
     */
    public List<Double> getPercentages()
    {
        return percentages;
    }

    /**
     * Get weight.
     *
     * @return double
     */
    public double getTotalWeight()
    {
        return totalWeight;
    }

    /**
     * Get median.
     *
     * @return integer
     */
    public int getMedian()
    {
        return median;
    }

    /**
     * Get modes.
     *
     * @return list of integer
     */
    public List<Integer> getModes()
    {
        return modes;
    }

    /**
     * Get one sample chi square test.
     *
     * @return {@link ChiSquareTest}
     */
    public ChiSquareTest getOneSampleChiTest()
    {
        return oneSampleChiTest;
    }

    /**
     * Get the weight of the missing value category.
     *
     * @return double
     */
    public double getWeightOfMissingCategory()
    {
        return weightOfMissingCategory;
    }
}
