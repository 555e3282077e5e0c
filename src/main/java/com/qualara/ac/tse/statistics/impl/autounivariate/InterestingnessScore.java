/*
 * Rates how interesting a single series is from five detected features: trend, turning points,
 * seasonality, outliers and significantly larger variance. The constructor stores the raw feature
 * values and builds one four-knot x list per feature. compute() maps each feature to a score by
 * monotone cubic interpolation against the shared y knots 0, 0.33, 0.67 and 1.0, giving 0 when the
 * feature's flag is false or its input is missing. The overall score is the plain mean of the
 * five. Every getter reads fields that compute() sets, so it must run first or the getters return
 * 0.0.
 */
package com.qualara.ac.tse.statistics.impl.autounivariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.InterpolationAlgorithms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InterestingnessScore implements ACSerializable
{
    private static final long serialVersionUID = -1277671620669719377L;

    private double timeCorr;

    private double[] relativeChange;

    private double effectSize;

    private double[] conditionOutliers;

    private boolean hasTurningPoint;

    private boolean hasSeasonalPatt;

    private boolean hasOutlier;

    private boolean hasSignificantLar;

    private double[] sLargerVar;

    private double grandVar;
    
    private double interOfTrend;
    
    private double interOfTP;
    
    private double interOfSeason;
    
    private double interOfOutlier;
    
    private double interOfLargerVar;
    
    private double interOverallScore;
    
    private List<Double> iTurningPointIT;
    
    /**
     * Set up at declaration, while the other knot lists are created in the constructor. Each x
     * list has four entries that pair one-to-one with innerScores.
     */
    private List<Double> iOverallTrendIT = new ArrayList<Double>();
    
    private List<Double> iSeasonalPattIT;
    
    private List<Double> iOutliersIT;
    
    private List<Double> iSignificantIT;
    
    private List<Double> innerScores;
    
    
    /**
     * The arrays are stored by reference, not copied. k sets only the turning-point knots; the
     * other knots are fixed.
     */
    public InterestingnessScore(double timeC, double[] relativeChan, boolean hasSeasonal, double es,
                    boolean hasOut, double[] outlier, boolean hasTp, double k, boolean hasSig,
                    double[] sigL, double granV)
    {
        iOverallTrendIT.add(0.0);
        iOverallTrendIT.add(0.2);
        iOverallTrendIT.add(0.6);
        iOverallTrendIT.add(1.0);
        iSeasonalPattIT = new ArrayList<Double>();
        iSeasonalPattIT.add(0.0);
        iSeasonalPattIT.add(0.04);
        iSeasonalPattIT.add(0.36);
        iSeasonalPattIT.add(1.0);
        iOutliersIT = new ArrayList<Double>();
        iOutliersIT.add(0.0);
        iOutliersIT.add(2.0);
        iOutliersIT.add(3.0);
        iOutliersIT.add(Double.POSITIVE_INFINITY);
        iSignificantIT = new ArrayList<Double>();
        iSignificantIT.add(1.0);
        iSignificantIT.add(1.5);
        iSignificantIT.add(2.0);
        iSignificantIT.add(Double.POSITIVE_INFINITY);
        // The shared y values. Moving along any feature's x knots raises its score from 0 through
        // 0.33 and 0.67 to 1.0.
        innerScores = new ArrayList<Double>();
        innerScores.add(0.0);
        innerScores.add(0.33);
        innerScores.add(0.67);
        innerScores.add(1.0);
        this.timeCorr = timeC;
        this.relativeChange = relativeChan;
        this.effectSize = es;
        this.hasSeasonalPatt = hasSeasonal;
        this.hasOutlier = hasOut;
        this.conditionOutliers = outlier;
        this.hasTurningPoint = hasTp;
        this.hasSignificantLar = hasSig;
        this.sLargerVar = sigL;
        this.grandVar = granV;
        iTurningPointIT = new ArrayList<Double>();
        iTurningPointIT.add(0.0);
        // For k = 10 the turning-point knots are 0, 0.1, 0.2 and +infinity. A largest relative
        // change of 0.1 sits on the knot paired with 0.33.
        iTurningPointIT.add(k / 100);
        iTurningPointIT.add(2 * k / 100);
        iTurningPointIT.add(Double.POSITIVE_INFINITY);

    }


    /**
     * Each component is written to its field before the sum, so the getters report the same values
     * that were averaged. The factor 0.2 is 1/5, which turns the sum into the mean of the five.
     */
    public void compute()
    {
        interOfTrend = computeInterForTrend();
        interOfTP = computeInterForTP();
        interOfSeason = computeInterForSeasonal();
        interOfOutlier = computeInterForOutlier();
        interOfLargerVar = computeInterForLargerVar();
        double sum = interOfTrend + interOfTP + interOfSeason + interOfOutlier + interOfLargerVar;
        interOverallScore = 0.2 * sum;
    }


    private double computeInterForTrend()
    {
        // Uses the absolute value, so a falling trend scores the same as a rising one of equal
        // correlation strength.
        return InterpolationAlgorithms.monotoneCubicInterpolation(iOverallTrendIT, innerScores,
                        Math.abs(timeCorr));
    }


    private double computeInterForTP()
    {
        if (hasTurningPoint)
        {
            // Only the largest non-missing relative change counts, measured against the k-scaled
            // knots.
            return InterpolationAlgorithms.monotoneCubicInterpolation(iTurningPointIT, innerScores,
                            maxValueForArr(relativeChange));
        } else
        {
            return 0;
        }
    }


    private double computeInterForSeasonal()
    {
        if (hasSeasonalPatt)
        {
            // A missing effect size scores 0 even when the seasonal flag is set.
            if (!MissingValue.isMissing(effectSize))
            {
                return InterpolationAlgorithms.monotoneCubicInterpolation(iSeasonalPattIT,
                                innerScores, effectSize);
            } else
            {
                return 0;
            }
        } else
        {
            return 0;
        }
    }


    private double computeInterForOutlier()
    {
        if (hasOutlier)
        {
            return InterpolationAlgorithms.monotoneCubicInterpolation(iOutliersIT, innerScores,
                            maxValueForArr(conditionOutliers));
        } else
        {
            return 0;
        }
    }


    private double computeInterForLargerVar()
    {

        if (hasSignificantLar)
        {
            if (!MissingValue.isMissing(grandVar))
            {
                double x = 0;
                double max = maxValueForArr(sLargerVar);
                // Divides the largest significant variance by the grand variance. With max 3 and
                // grandVar 2, x = 1.5, which lies on the second knot, paired with 0.33.
                x = max / grandVar;
                return InterpolationAlgorithms.monotoneCubicInterpolation(iSignificantIT,
                                innerScores, x);
            } else
            {
                return 0;
            }
        } else
        {
            return 0;
        }
    }


    /**
     * Maximum of the non-missing values in the array, 0 if all are missing.
     */
    private double maxValueForArr(double[] arr)
    {
        double max = 0;
        // arr must hold at least one element, because arr[0] is read before the loops. startIndex
        // lets the second loop begin after the first non-missing value: for [missing, 4, 7] the
        // first loop sets max 4 and startIndex 2, and the second loop raises max to 7.
        int startIndex = 1;
        if (!MissingValue.isMissing(arr[0]))
        {
            max = arr[0];
        }
        for (int i = 0; i < arr.length; i++)
        {
            if (!MissingValue.isMissing(arr[i]))
            {
                max = arr[i];
                startIndex = i + 1;
                break;
            }
        }
        for (int i = startIndex; i < arr.length; i++)
        {
            if (!MissingValue.isMissing(arr[i]))
            {
                if (max < arr[i])
                {
                    max = arr[i];
                }
            }
        }
        return max;
    }


    public double getInterOfTrend()
    {
        return interOfTrend;
    }


    public double getInterOfTP()
    {
        return interOfTP;
    }


    public double getInterOfSeason()
    {
        return interOfSeason;
    }


    public double getInterOfOutiler()
    {
        return interOfOutlier;
    }


    public double getInterOfLargerVar()
    {
        return interOfLargerVar;
    }


    public double getInterOverallScore()
    {
        return interOverallScore;
    }


    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
    }


    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        return null;
    }

}
