/*
 * Computes the chi-square test result for one grouping of predictor categories against a
 * categorical target. calculate cuts the parent's cross table down to the given predictor rows and
 * to the target columns that have cases in them. It then derives margins and count-to-weight
 * ratios and fits expected counts under independence. Finally it calls the subclass's
 * calculateExt, which reads these protected arrays and returns the statistic and degrees of
 * freedom. Every call overwrites the fields, so an instance holds only the tables of its most
 * recent calculation.
 */
package com.qualara.ac.tree.chaid.reducer.merger.math;

import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MathFun;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class CatTargetPValueCalculator extends PValueCalculator {

	//record the values defined in setting
	private boolean noCaseWeight = false;
	/**
	 * maxIterations and epsilon bound the fitting loops here and in subclasses: a loop stops after
	 * maxIterations passes, or earlier once the largest change in any cell falls below epsilon.
	 */
	protected int maxIterations = -1;
	protected double epsilon = 0d;
	/**
	 * Optional score for each target category, indexed by the target's original category index;
	 * when null, the index itself serves as the score.
	 */
	private List<Double> scores = null;
	protected boolean isPearsonChiSquare = false;
	
	//information of parent
	protected int predictorNumberOfCategories = -1;
	protected int targetNumberOfCategories = -1;
	/**
	 * Row i is the i-th entry of the sorted predictor list and column j is the j-th nonempty
	 * target category; the weighted array holds the case-weighted counterpart of the same cell.
	 */
	protected double[][] cellFrequency = null;
	protected double[][] cellWeightedFrequency = null;
	protected double[] nIDot = null;
	protected double[] nDotJ = null;
	protected double[][] wIJHat = null;
	
	//information of the current calculation
	protected double[][] mIJHat = null;
	protected double nDotDot = 0d;
	
	//the target may be an group variable and it may missing some levels.
	//record the index of nonempty categories and their score
	protected List<Integer> targetNonemptyCategory = null;
	protected List<Double> targetNonemptyCategoryScore = null;
	
	public CatTargetPValueCalculator(Settings setting) {

		noCaseWeight = setting.getCaseWeightIndex() == -1;
		maxIterations = setting.getMaxIterations();
		epsilon = setting.getEpsilon();
		scores = setting.getScores();
		isPearsonChiSquare = setting.isPearsonChiSquare();
	}
	
	@Override
	public PValue calculate(List<Integer> predictorCategories,
			SummaryStatistics summaryStatistics, boolean needCalculatePValue) {
		
		// The caller's list is sorted in place, so row i always follows ascending category order.
		Collections.sort(predictorCategories);
		CatTargetSummaryStatistics stats = (CatTargetSummaryStatistics) summaryStatistics;
		
		//the dimension of the crosstab is r*c
		predictorNumberOfCategories = predictorCategories.size();
		
		//remove the empty categories in target based on the given predictor category
		findTargetNonemptyCategory(predictorCategories, stats);
		// This can be smaller than the target's full category count when some levels have no cases
		// among the chosen rows.
		targetNumberOfCategories = targetNonemptyCategory.size();
		
		//copy the cell frequency array
		cellFrequency = new double[predictorNumberOfCategories][targetNumberOfCategories];
		cellWeightedFrequency = new double[predictorNumberOfCategories][targetNumberOfCategories];
		for (int i = 0; i < predictorNumberOfCategories; i++) {
			int x = predictorCategories.get(i);
			for (int j = 0; j < targetNumberOfCategories; j++) {
				int y = targetNonemptyCategory.get(j);
				cellFrequency[i][j] = stats.getCellFrequency(x, y);
				cellWeightedFrequency[i][j] = stats.getCellWeightedFrequency(x, y);
			}
		}
		
		//calculate row total, column total and grand total
		nIDot = new double[predictorNumberOfCategories];
		nDotJ = new double[targetNumberOfCategories];
		mIJHat = new double[predictorNumberOfCategories][targetNumberOfCategories];
		// Reset because the loop below accumulates into it.
		nDotDot = 0d;
		for (int i = 0; i < predictorNumberOfCategories; i++) {
			for (int j = 0; j < targetNumberOfCategories; j++) {
				final double frequency = cellFrequency[i][j];
				nIDot[i] += frequency;
				nDotJ[j] += frequency;
				nDotDot += frequency;
			}
		}
		
		//wIJHat is the ratio of frequency to weighted frequency, 1 for empty cells
		wIJHat = new double[predictorNumberOfCategories][targetNumberOfCategories];
		for (int i = 0; i < predictorNumberOfCategories; i++) {
			for (int j = 0; j < targetNumberOfCategories; j++) {
				// Empty cells get weight 1 rather than a ratio, so the fit below starts from a
				// nonzero value there.
				if (cellFrequency[i][j] != 0d) {
					wIJHat[i][j] = cellFrequency[i][j] / cellWeightedFrequency[i][j];
				}
				else {
					wIJHat[i][j] = 1d;
				}
			}
		}
		
		// Without case weights the fit is closed-form: row total times column total over grand
		// total, e.g. row 30, column 20, total 60 gives 10.
		if (noCaseWeight) {
			
			//initialize mIJHat, only the margin is fitted
			for (int i = 0; i < predictorNumberOfCategories; i++) {
				for (int j = 0; j < targetNumberOfCategories; j++) {
					mIJHat[i][j] = (nIDot[i] * nDotJ[j]) / nDotDot;
				}
			}
		}
		else {
		
			// With case weights the fit is m = w·alpha·beta, alternately rescaled so that its row
			// sums, then its column sums, match the observed margins.
			double[] alpha = new double[predictorNumberOfCategories];
			double[] beta = new double[targetNumberOfCategories];
			Arrays.fill(alpha, 1d);
			Arrays.fill(beta, 1d);
			
			//initialize mIJHat
			for (int i = 0; i < predictorNumberOfCategories; i++) {
				for (int j = 0; j < targetNumberOfCategories; j++) {
					mIJHat[i][j] = wIJHat[i][j];
				}
			}
			
			boolean stop = false;
			double newValue;
			for (int k = 0; k < maxIterations && !stop; k++) {
				
				for (int i = 0; i < predictorNumberOfCategories; i++) {
					double mIDot = 0d;
					for (int j = 0; j < targetNumberOfCategories; j++) {
						mIDot += mIJHat[i][j];
					}
					// alpha is multiplied cumulatively, so each pass corrects the previous fit's
					// row sums toward nIDot.
					alpha[i] *= nIDot[i] / mIDot;
				}
				
				for (int j = 0; j < targetNumberOfCategories; j++) {
					double wDotJA = 0d;
					for (int i = 0; i < predictorNumberOfCategories; i++) {
						wDotJA += wIJHat[i][j] * alpha[i];
					}
					// beta is recomputed outright from the updated alpha, so the column sums of
					// w·alpha·beta equal nDotJ exactly.
					beta[j] = nDotJ[j] / wDotJA;
				}
				
				double maxDiff = 0d;
	            for (int i = 0; i < predictorNumberOfCategories; i++) {
	                for (int j = 0; j < targetNumberOfCategories; j++) {
	                	newValue = wIJHat[i][j] * alpha[i] * beta[j];
	                	maxDiff = Math.max(maxDiff, Math.abs(newValue - mIJHat[i][j]));
	                	mIJHat[i][j] = newValue;
	                }
	            }
	            
	            // If epsilon is never reached, the fit from the final pass is used as it stands.
	            if (MathFun.compareDoubles(maxDiff, epsilon) < 0) {
	            	stop = true;
	            }
			}
		}
        
		Tuple2<Double, Double> result = calculateExt();
        
		double testStatistic = result._1();
		double degreesOfFreedom = result._2();
        
        // The p value stays missing when not requested; when requested it is 1 unless degrees of
        // freedom are positive.
        double pValue = MissingValue.getMissing();
        if (needCalculatePValue) {
        	pValue = 1d;
            if (degreesOfFreedom > 0) {
            	pValue = 1d - DistributionFunctions.cdfChi(testStatistic, degreesOfFreedom);
            }	
        }
        
        //min(int,int) will cast to int
        double df = Math.min(targetNumberOfCategories, predictorNumberOfCategories) - 1;
        // Effect size is sqrt(statistic / (n·(min(r,c)−1))); e.g. statistic 12, n 100, a 3×4 table
        // gives sqrt(12/200) ≈ 0.245.
        double effectSize = Math.sqrt(testStatistic / (nDotDot * df));
        
        return new PValue(
        			pValue,
        			testStatistic,
        			degreesOfFreedom,
        			MissingValue.getMissing(),
        			effectSize
        		);
	}
	
	protected abstract Tuple2<Double, Double> calculateExt();

	/**
	 * Keeps each target column whose count, summed over the given predictor rows, is positive, and
	 * stores its original index and score in matching order.
	 */
	private void findTargetNonemptyCategory(List<Integer> predictorCategories, CatTargetSummaryStatistics stats) {
		
		targetNonemptyCategory = new ArrayList<Integer>();
		targetNonemptyCategoryScore = new ArrayList<Double>();
		
		int j, i;
		long total;
		final int cols = stats.getTargetNumberOfCategories();
		for (j = 0; j < cols; j++) {
			total = 0L;
			for (int ii : predictorCategories) {
				i = ii;
				total += stats.getCellFrequency(i, j);
			}
			
			if (total > 0L) {
				targetNonemptyCategory.add(j);
				double score = j;
				if (scores != null) {
					score = scores.get(j).doubleValue();	
				}
				targetNonemptyCategoryScore.add(score);
			}
		}
	}
}
