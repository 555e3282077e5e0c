/*
 * Tests an ordinal target by fitting a row-effects model, m = w·alpha·beta·gamma^(score − mean),
 * in which each predictor row gets its own factor gamma on the centred target scores. The fit
 * starts from the parent's weights and margins. Each pass rescales rows with alpha and columns
 * with beta, then moves each gamma by one step. The result is the likelihood ratio between this
 * fit and the parent's independence fit mIJHat. Since the models differ by one gamma per row,
 * there are r−1 degrees of freedom.
 */
package com.qualara.ac.tree.chaid.reducer.merger.math;

import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.math.statistics.MathFun;
import com.qualara.utilities.functional.Tuple2;

import java.util.Arrays;

/**
 * OrdinalTargetPValueCalculator calculates the p value for ordinal target.
 * However, the test statistic of ordinal target is only the likelihood ratio.
 */
public class OrdinalTargetPValueCalculator extends CatTargetPValueCalculator {

	public OrdinalTargetPValueCalculator(Settings setting) {
		
		super(setting);
	}

	@Override
	protected Tuple2<Double, Double> calculateExt() {
		
		//calculate the weighted mean of target scores
		double wDotJ;
		double sumWDotJScore = 0d;
		double sumWDotJ = 0d;
		for (int j = 0; j < targetNumberOfCategories; j++) {
	    	wDotJ = 0d;
			for (int i = 0; i < predictorNumberOfCategories; i++) {
		    	wDotJ += cellWeightedFrequency[i][j];
		    }
	    	sumWDotJScore += wDotJ * targetNonemptyCategoryScore.get(j);
	    	sumWDotJ += wDotJ;
	    }
		// The mean is weighted by the weighted column totals; e.g. scores 1, 2, 3 with totals 10,
		// 20, 10 give 80/40 = 2.
		double scoreMean = sumWDotJScore / sumWDotJ;
		
		//the score difference of all categories compare to the weighted mean of target scores 
		double[] ss = new double[targetNumberOfCategories];
		for (int j = 0; j < targetNumberOfCategories; j++) {
			// Centred scores make gamma 1 mean no row effect; a row with gamma above 1 shifts mass
			// toward high scores.
			ss[j] = targetNonemptyCategoryScore.get(j) - scoreMean;
		}
		
		//local variables
		double[] alpha = new double[predictorNumberOfCategories];
		double[] beta = new double[targetNumberOfCategories];
		// Because gamma starts at 1, the first pass begins from the same shape as the independence
		// fit.
		double[] gamma = new double[predictorNumberOfCategories];
		Arrays.fill(alpha, 1d);
		Arrays.fill(beta, 1d);
		Arrays.fill(gamma, 1d);
		
		double wDotJAG;
		double numerator;
		double denominator;
		double gI;
	    // mIJAs holds the fit after the alpha and beta updates but before gamma changes; the gamma
	    // step measures residuals against it.
	    double[][] mIJAs = new double[predictorNumberOfCategories][targetNumberOfCategories];
	    double[][] mIJHatHat = new double[predictorNumberOfCategories][targetNumberOfCategories];
	    
	    //initialize mIJHatHat
		for (int i = 0; i < predictorNumberOfCategories; i++) {
			for (int j = 0; j < targetNumberOfCategories; j++) {
				mIJHatHat[i][j] = wIJHat[i][j];
			}
		}
	    
        boolean stop = false;
        double newValue;
        for (int k = 0; k < maxIterations && !stop; k++) {
        	for (int i = 0; i < predictorNumberOfCategories; i++) {
        		double mIDot = 0d;
                for (int j = 0; j < targetNumberOfCategories; j++) {
                	mIDot += mIJHatHat[i][j];
                }
                alpha[i] *= nIDot[i] / mIDot;
        	}
        	
        	for (int j = 0; j < targetNumberOfCategories; j++) {
        		wDotJAG = 0d;
                for (int i = 0; i < predictorNumberOfCategories; i++) {
                	// The gamma factor is included in the column total, so beta matches nDotJ
                	// under the current row effects.
                	wDotJAG += wIJHat[i][j] * alpha[i] * Math.pow(gamma[i], ss[j]);
                }
                beta[j] = nDotJ[j] / wDotJAG;
        	}
        	
        	for (int i = 0; i < predictorNumberOfCategories; i++) {
        		for (int j = 0; j < targetNumberOfCategories; j++) {
        			mIJAs[i][j] = wIJHat[i][j] * alpha[i]
        					* beta[j] * Math.pow(gamma[i], ss[j]);
                }
        	}
        	
        	for (int i = 0; i < predictorNumberOfCategories; i++) {
        		numerator = 0d;
        		denominator = 0d;
        		for (int j = 0; j < targetNumberOfCategories; j++) {
        			numerator += ss[j] * (cellFrequency[i][j] - mIJAs[i][j]);
        			denominator += (ss[j] * ss[j]) * mIJAs[i][j];
        		}
        		
        		//ignore the update if gI turns out to be non-positive
        		gI = 1d + (numerator / denominator);
        		// Gamma must stay positive, because Math.pow of a negative base with a non-integer
        		// score difference yields NaN.
        		if (gI > 0d) {
        			gamma[i] *= gI;
        		}
        	}
        	
        	double maxDiff = 0d;
            for (int i = 0; i < predictorNumberOfCategories; i++) {
                for (int j = 0; j < targetNumberOfCategories; j++) {
                	newValue = wIJHat[i][j] * alpha[i]
                				* beta[j] * Math.pow(gamma[i], ss[j]);
                	maxDiff = Math.max(maxDiff, Math.abs(newValue - mIJHatHat[i][j]));
                	mIJHatHat[i][j] = newValue;
                }
            }
            
            if (MathFun.compareDoubles(maxDiff, epsilon) < 0) {
            	stop = true;
            }
        }
        
        //calculate the likelihood ratio
        double testStatistic = 0d;
        double cell;
    	for (int i = 0; i < predictorNumberOfCategories; i++) {
    		for (int j = 0; j < targetNumberOfCategories; j++) {
    			cell = mIJHatHat[i][j];
    			if (cell != 0) {
    				// The comparison is between the row-effects fit and the independence fit, not
    				// the observed counts; zero fitted cells are skipped to avoid the log of zero.
    				testStatistic += cell * Math.log(cell / mIJHat[i][j]);
    			}
    		}
    	}
    	testStatistic *= 2d;
    	
    	// E.g. 4 predictor groups give 3, whatever the number of target categories.
    	double degreesOfFreedom = predictorNumberOfCategories - 1;
    	return new Tuple2<Double, Double>(
        			testStatistic,
        			degreesOfFreedom
        		);
	}
}
