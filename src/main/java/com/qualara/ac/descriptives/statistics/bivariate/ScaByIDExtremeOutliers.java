/*
 * Keeps the strongest extreme values together with their record ID values and weights. The
 * constructor walks the bins from both tails to set extreme bounds beyond the outlier boundaries.
 * update keeps only values past those bounds, scores each by its distance to the nearer outlier
 * boundary, and hands it to updateOutlier. updateOutlier holds the strongest entries in a min-heap
 * capped by summed weight. merge uses the same path, and getTopNOutliers returns the entries
 * strongest first.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.statistics.univariate.ScaBin;
import com.qualara.ac.descriptives.statistics.univariate.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ScaByIDExtremeOutliers implements ACSerializable
{
    private static final long serialVersionUID = -4194413547548659321L;

    /**
     * Ordering by ascending strength makes the head the weakest retained outlier, which is the one
     * updateOutlier evicts first.
     */
    PriorityQueue<ExetremeOutlier> topNOutliers = new PriorityQueue<ExetremeOutlier>(10, new Comparator<ExetremeOutlier>()
    {
        @Override
        public int compare(ExetremeOutlier o1, ExetremeOutlier o2)
        {
            return Double.compare(o1.getOutlierStrength(), o2.getOutlierStrength());
        }
    });

    /**
     * Summed weight of the queued outliers, not their count; it decides admission and can end
     * above maxSize because whole weights are added.
     */
    double totalWeight = 0d;

    /**
     * maxSize and the four bounds are not in the stream, so after readObject they keep this
     * instance's own values.
     */
    transient int maxSize = 10;

    transient double outlierLowerBound = MissingValue.getMissing();

    transient double outlierUpperBound = MissingValue.getMissing();

    transient double extremeLowerBound = MissingValue.getMissing();

    transient double extremeUpperBound = MissingValue.getMissing();


    public ScaByIDExtremeOutliers()
    {

    }

    public ScaByIDExtremeOutliers(final int maxSize, final ScaUniStat uniStat, final ScaBinList binList)
    {
        this.maxSize = maxSize;
        this.outlierLowerBound = uniStat.getLowerOutlier().getBoundary();
        this.outlierUpperBound = uniStat.getUpperOutlier().getBoundary();
        // A tail that contributes no bin keeps an infinite bound, so update admits no finite value
        // from that side.
        this.extremeLowerBound = Double.NEGATIVE_INFINITY;
        this.extremeUpperBound = Double.POSITIVE_INFINITY;

        // Used as the divisor for every strength; a zero range between the two outlier
        // boundaries falls back to unscaled distances.
        double outlierRange = getOutlierRange();
        double count = 0;
        int j = 0;
        // Index 0 is the low tail and the last index is the high tail. Each pass takes the bin
        // lying further beyond its boundary, with ties going to the high tail, until the taken
        // weight exceeds maxSize or the two ends meet.
        int k = binList.size() - 1;
        while(count <= maxSize && j < k)
        {
            final ScaBin jbin = binList.get(j);
            final ScaBin kbin = binList.get(k);

            // With bounds 0 and 10, a low bin with upper edge -5 scores 0.5 and a high bin with
            // lower edge 12 scores 0.2, so the low bin is taken and extremeLowerBound becomes -5.
            double jOutStrength = (this.outlierLowerBound - jbin.getUpper()) / outlierRange;
            double kOutStrength = (kbin.getLower() - this.outlierUpperBound) / outlierRange;
            if(jOutStrength < 0 && kOutStrength < 0)
            {
                break;
            }
            // check the left side
            if(jOutStrength > kOutStrength)
            {
                count += jbin.getWeight();
                if(jbin.getUpper() > this.extremeLowerBound)
                {
                    this.extremeLowerBound = jbin.getUpper();
                }
                j++;
            }
            else
            {
                count += kbin.getWeight();
                if(kbin.getLower() < this.extremeUpperBound)
                {
                    this.extremeUpperBound = kbin.getLower();
                }
                k--;
            }
        }
    }

    public void update(final double value,final DataVal[] recIDValues,final double weight)
    {
        // if current ID is missing, do not handle
        if (isMissing(value,recIDValues) || !(value <= extremeLowerBound || value >= extremeUpperBound))
        {
            return;
        }
        // With bounds 0 and 10, a value of -3 scores min(3, 13) / 10 = 0.3.
        double outStrength = Math.min(Math.abs(value  - outlierLowerBound), Math.abs(value - outlierUpperBound)) / getOutlierRange();
        final ExetremeOutlier outlier = new ExetremeOutlier(value, recIDValues, weight, outStrength);
        updateOutlier(outlier);
    }

    public void merge(final ScaByIDExtremeOutliers other)
    {
        for(final ExetremeOutlier outlier : other.topNOutliers)
        {
            updateOutlier(outlier.clone());
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // Writes totalWeight, then the entry count, then each outlier; readObject reads them back
        // in that order.
        dataOutput.writeDouble(totalWeight);
        dataOutput.writeInt(topNOutliers.size());
        for(final ExetremeOutlier outlier : topNOutliers)
        {
            outlier.writeObject(dataOutput);
        }
        
    }

    @Override
    public ScaByIDExtremeOutliers readObject(DataInput dataInput) throws IOException
    {
        this.totalWeight = dataInput.readDouble();
        // Old entries are dropped first; add rebuilds heap order whatever order the entries were
        // written in.
        this.topNOutliers.clear();
        final int size = dataInput.readInt();
        for(int i = 0; i < size; i++)
        {
            this.topNOutliers.add(new ExetremeOutlier().readObject(dataInput));
        }
        return this;
    }

    @Override
    public String toString()
    {
        return "ScaByIDExtremeOutliers [topNOutliers=" + topNOutliers + "]";
    }

    /**
     * Get top n outliers.
     * @return List<ExetremeOutlier>
     */
    public List<ExetremeOutlier> getTopNOutliers()
    {
        // Queue iteration follows heap order, not sorted order, so the entries are copied and then
        // sorted with the comparator negated, strongest first.
        final ArrayList<ExetremeOutlier> result = new ArrayList<ExetremeOutlier>(topNOutliers.size());
        for(final ExetremeOutlier outlier : topNOutliers)
        {
            result.add(outlier);
        }
        Collections.sort(result, new Comparator<ExetremeOutlier>()
        {

            @Override
            public int compare(ExetremeOutlier o1, ExetremeOutlier o2)
            {
                return - topNOutliers.comparator().compare(o1, o2);
            }
        });
        return result;
    }

    private double getOutlierRange()
    {
        final double range = this.outlierUpperBound - this.outlierLowerBound;
        return range == 0d ? 1d : range;
    }

    private boolean isMissing(final double value,final DataVal[] recValues)
    {
        boolean result = MissingValue.isMissing(value);
        return result;
    }

    private void updateOutlier(final ExetremeOutlier outlier)
    {
        // Until the summed weight reaches maxSize every outlier enters; after that a newcomer
        // replaces the head only if it is strictly stronger. With maxSize 10, a total of 10 and a
        // head of weight 1, a stronger newcomer of weight 3 makes the total 12.
        if(totalWeight < maxSize)
        {
            this.topNOutliers.add(outlier);
            this.totalWeight += outlier.getWeight();
        }
        else
        {
            final ExetremeOutlier peekValue = this.topNOutliers.peek();
            if(topNOutliers.comparator().compare(outlier, peekValue) > 0)
            {
                this.topNOutliers.poll();
                this.topNOutliers.add(outlier);
                this.totalWeight += outlier.getWeight() - peekValue.getWeight();
            }
        }
    }

}
