/*
 * Flags outliers in the irregular component of a series. compute() first finds the mean and sample
 * standard deviation of the non-missing irregular values. It then records every value lying more
 * than 3 standard deviations from that mean, storing its absolute and signed z-score, its index,
 * the original series value at that index and the irregular value itself. The five result lists
 * are filled in step, so entry n of each describes the same point. Only the absolute z-scores are
 * serialized.
 */
package com.qualara.ac.tse.statistics.impl.autounivariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OutliarDetection implements ACSerializable
{
    private static final long serialVersionUID = -3534677213326797218L;

    private double[] originalSeries;

    private double[] irregularComponent;

    private int countNoMissingValue;

    private List<Double> irregularComponentNoMissingValue;

    private double meanIrregularComponent;

    private double standardDeviation;

    private List<Double> outlierValue;

    private List<Integer> indexs;

    private List<Double> xtOutlierDetection;

    private List<Double> irgZscore;
    
    private List<Double> outlierIrregularList;

    /**
     * Stores both input arrays by reference. The index recorded for an outlier is also used to
     * read the original series, so that series must be at least as long as the irregular one.
     */
    public OutliarDetection(double[] its, double[] oriSeries)
    {
        irregularComponent = its;
        originalSeries = oriSeries;
        irregularComponentNoMissingValue = new ArrayList<Double>();
        outlierValue = new ArrayList<Double>();
        indexs = new ArrayList<Integer>();
        xtOutlierDetection = new ArrayList<Double>();
        outlierIrregularList = new ArrayList<Double>();
        irgZscore = new ArrayList<Double>();
    }

    public void compute()
    {
        double ov;
        double molecule = 0;
        double temp = 0;
        
        // computeSD calls the mean routine again itself, so the mean is computed twice before the
        // scan. The loop there reads only the first countNoMissingValue entries of the value list.
        computeMeanIrreComponent();
        computeSD();
        for (int t = 0; t < irregularComponent.length; t++)
        {
            if(!MissingValue.isMissing(irregularComponent[t]))
            {
                molecule = Math.abs(irregularComponent[t] - meanIrregularComponent);
                // signed deviation, used for the z-score
                temp = irregularComponent[t] - meanIrregularComponent;
                // A zero deviation produces no outliers, because every value then equals the mean.
                if (standardDeviation != 0)
                {
                    ov = molecule / standardDeviation;
                    // The test is strictly greater than 3. With mean 0 and deviation 2, the value
                    // -7 gives ov = 3.5 and a z-score of -3.5, while the value 6 gives exactly 3
                    // and is skipped.
                    if (ov > 3.0)
                    {
                        outlierValue.add(ov);
                        indexs.add(t);
                        xtOutlierDetection.add(originalSeries[t]);
                        outlierIrregularList.add(irregularComponent[t]);
                        irgZscore.add((temp / standardDeviation));
                    }
                }
            }
        }
    }


    private void computeMeanIrreComponent()
    {
        countNoMissingValue = 0;
        double result = 0;
        for (double it : irregularComponent)
        {
            if (!MissingValue.isMissing(it))
            {
                result += it;
                irregularComponentNoMissingValue.add(it);
                countNoMissingValue++;
            }
        }
        meanIrregularComponent = result / countNoMissingValue;
    }


    private void computeSD()
    {
        computeMeanIrreComponent();
        double temp = 0;
        for (int t = 0; t < countNoMissingValue; t++)
        {
            temp += Math.pow((irregularComponentNoMissingValue.get(t) - meanIrregularComponent), 2.0);
        }
        if (countNoMissingValue > 1)
        {
            // This is the sample deviation with divisor n - 1. For a single non-missing value it
            // becomes missing instead.
            standardDeviation = Math.sqrt((temp / (countNoMissingValue - 1)));
        } else
        {
            standardDeviation = MissingValue.getMissing();
        }
    }


    public double getMeanIrregularComponent()
    {
        return meanIrregularComponent;
    }


    public double getStandardDeviation()
    {
        return standardDeviation;
    }


    /**
     * Each getter copies its list into a new primitive array, so changing the array does not touch
     * the stored results.
     */
    public double[] getOutlierValue()
    {
        return transferListToArrayForDouble(outlierValue);
    }


    public int[] getIndexs()
    {
        return transferListToArrayForInt(indexs);
    }


    public double[] getXtOutlierDetection()
    {
        return transferListToArrayForDouble(xtOutlierDetection);
    }


    public double[] getIrgZscore()
    {
        return transferListToArrayForDouble(irgZscore);
    }
    
    public double[] getOutlierIrregular()
    {
        return transferListToArrayForDouble(outlierIrregularList);
    }
    


    private double[] transferListToArrayForDouble(List<Double> list)
    {
        double[] array = new double[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            array[i] = list.get(i);
        }
        return array;
    }


    private int[] transferListToArrayForInt(List<Integer> list)
    {
        int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            array[i] = list.get(i);
        }
        return array;
    }


    /**
     * Only the absolute outlier scores are written. Indices, z-scores and series values are not
     * saved, so they are empty after readObject.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        ACSerializationUtils.writeDoubleList(outlierValue, dataOutput);
    }


    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        outlierValue = ACSerializationUtils.readDoubleArrayList(dataInput);
        return this;
    }
}
