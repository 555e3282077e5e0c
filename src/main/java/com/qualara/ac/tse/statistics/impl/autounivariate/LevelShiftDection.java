/*
 * Finds level shifts in a trend-cycle series. compute() keeps only the first unbroken run of
 * non-missing values, after skipping any leading missing ones. For each inner point it takes the
 * absolute difference between the mean of the winSize values after the point and the mean of the
 * winSize values ending at it. Those differences are z-scored, and scores of at least 3 are kept.
 * Runs of adjacent hits are merged into their strongest point, and the before and after window
 * means are recorded there. Serialization writes and reads only these results, not the input
 * series or window size.
 */
package com.qualara.ac.tse.statistics.impl.autounivariate;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LevelShiftDection implements ACSerializable
{
    private static final long serialVersionUID = -7194952195814157345L;

    private double[] trendCycValues = null;

    private int winSize = 0;

    /**
     * Stays null, together with scoreZList, when compute returns early or finds no shift. The
     * level-mean lists, by contrast, start out empty.
     */
    private List<Integer> indexList = null;

    private List<Double> scoreZList = null;
    
    private List<Double> levelMeanBefore = new ArrayList<Double>();
    
    private List<Double> levelMeanAfter = new ArrayList<Double>();

    public LevelShiftDection(double[] tc, int winS)
    {
        this.trendCycValues = tc;
        winSize = winS;
    }


    public void compute()
    {
        // Returns with no results when the series is null or empty, or when it is no longer than
        // winSize.
        if (trendCycValues == null || trendCycValues.length <= 0
                        || trendCycValues.length - winSize <= 0)
        {
            return;
        }
        
        int startPos = 0;
        int endPos = 0;
        int i = 0;
        // Trace [missing, missing, 1, 2, 3, missing, 4]: the do-while moves startPos and endPos to
        // 2, the next three values raise endPos to 5, and the missing value at position 5 stops
        // the scan. The range [2, 5) is kept, and the 4 after the gap is ignored.
        while(i < trendCycValues.length)
        {
            // skip leading missing values, stop at the first missing value after that
            if(0==startPos && MissingValue.isMissing(trendCycValues[i]))
            {
                do 
                {
                    startPos++;
                    endPos++;
                    i++;
                }while(i < trendCycValues.length && MissingValue.isMissing(trendCycValues[i]));
            }else if(MissingValue.isMissing(trendCycValues[i]))
            {
                break;
            }
            else
            {
                i++;
                endPos++;
            }
        }
        
        double[] localMeanDiff = new double[endPos - startPos];
        // Positions are relative to startPos. Slot i1 compares the window i1+1..i1+winSize against
        // i1-winSize+1..i1, so the loop bounds keep both windows inside the kept range. Slots
        // outside the loop stay 0.
        for (int i1 = winSize - 1; i1 < localMeanDiff.length - winSize; i1++)
        {
            double sum1 = 0;
            double sum2 = 0;
            for (int j = 1; j <= winSize; j++)
            {
                sum1 += trendCycValues[startPos + i1 + j];
                sum2 += trendCycValues[startPos + i1 - winSize + j];
            }
            double value = Math.abs((sum1 - sum2) / winSize);
            if (!MissingValue.isMissing(value))
            {
                localMeanDiff[i1] = value;
            }
        }
        // The divisor, length - 2*winSize + 1, counts exactly the slots the loop above filled, so
        // the zero slots do not lower the mean. The deviation below divides by one less than that
        // count.
        double localMeanDiffMean = ArrayUtils.sum(localMeanDiff)
                        / (localMeanDiff.length - 2 * winSize + 1);
        double localMeanDiffStd = 0;
        double sum = 0;
        for (int i1 = winSize - 1; i1 < localMeanDiff.length - winSize; i1++)
        {
            sum += Math.pow(localMeanDiff[i1] - localMeanDiffMean, 2);
        }
        localMeanDiffStd = Math.sqrt(sum / (localMeanDiff.length - 2 * winSize));

        List<Double> tmpScoreZList = new ArrayList<Double>();
        List<Integer> tmpIndexList = new ArrayList<Integer>();

        // This range is one slot narrower at the high end than the range used for the mean and
        // deviation.
        for (int i1 = winSize; i1 < localMeanDiff.length - winSize - 1; i1++)
        {
            double scoreZ = Math.abs((localMeanDiff[i1] - localMeanDiffMean) / localMeanDiffStd);
            if (scoreZ >= 3)
            {
                tmpScoreZList.add(scoreZ);
                tmpIndexList.add(i1);
            }
        }

        // merge runs of consecutive indices, keeping the one with the highest score
        for (int i1 = 0; i1 < tmpScoreZList.size(); i1++)
        {
            double scoreZ = tmpScoreZList.get(i1);
            int index = tmpIndexList.get(i1);
            int finalIndex = index;
            for (int j = i1 + 1; j < tmpScoreZList.size(); j++)
            {
                double nextScoreZ = tmpScoreZList.get(j);
                int nextIndex = tmpIndexList.get(j);
                if (nextIndex == index + 1)
                {
                    index = nextIndex;
                } else
                {
                    break;
                }
                if (scoreZ < nextScoreZ)
                {
                    scoreZ = nextScoreZ;
                    finalIndex = nextIndex;
                }
                // Advancing the outer index here skips the entries already merged. For indices [5,
                // 6, 7, 10] with scores [3.1, 4.0, 3.5, 3.2], the run 5..7 becomes index 6 with
                // score 4.0, and 10 stays on its own.
                i1++;
            }
            if (scoreZList == null)
            {
                scoreZList = new ArrayList<Double>();
                indexList = new ArrayList<Integer>();
            }
            scoreZList.add(scoreZ);
            // stored indices are 1-based
            indexList.add(finalIndex + startPos + 1);
        }

        for (int i1 = 0; indexList != null && i1 < indexList.size(); i1++)
        {
            // Converts back to a 0-based absolute position. The before-window ends at that point
            // and the after-window starts just past it, matching the windows that produced the
            // score.
            int index = indexList.get(i1) - 1;
            double localSum = 0;
            for (int j = index - winSize + 1; j <= index; j++)
            {
                localSum += trendCycValues[j] / winSize;
            }
            levelMeanBefore.add(localSum);
            localSum = 0;
            for (int j = index + 1; j <= index + winSize; j++)
            {
                localSum += trendCycValues[j] / winSize;
            }
            levelMeanAfter.add(localSum);
        }

    }


    public List<Integer> getTimePointIndexs()
    {
        return indexList;
    }


    public List<Double> getScoreZs()
    {
        return scoreZList;
    }

    public List<Double> getLevelMeanBefore()
    {
        return levelMeanBefore;
    }

    public List<Double> getLevelMeanAfter()
    {
        return levelMeanAfter;
    }
    /**
     * The order of the lists here must match the order in readObject.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        ACSerializationUtils.writeIntList(indexList, dataOutput);
        ACSerializationUtils.writeDoubleList(scoreZList, dataOutput);
        ACSerializationUtils.writeDoubleList(levelMeanBefore, dataOutput);
        ACSerializationUtils.writeDoubleList(levelMeanAfter, dataOutput);
    }
    
    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        indexList = ACSerializationUtils.readIntArrayList(dataInput);
        scoreZList = ACSerializationUtils.readDoubleArrayList(dataInput);
        levelMeanBefore = ACSerializationUtils.readDoubleArrayList(dataInput);
        levelMeanAfter = ACSerializationUtils.readDoubleArrayList(dataInput);
        return null;
    }
}
