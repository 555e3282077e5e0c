/*
 * Turns the parent's observed and fitted expected counts into a statistic for a nominal target.
 * The setting picks either the Pearson sum (n−m)²/m or the likelihood ratio 2·Σ n·ln(n/m). Degrees
 * of freedom are (r−1)(c−1).
 */
package com.qualara.ac.tree.chaid.reducer.merger.math;

import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.utilities.functional.Tuple2;

/**
 * NominalTargetPValueCalculator calculates the p value for nominal target.
 * The test statistic is either the Pearson chi square or the likelihood ratio.
 */
public class NominalTargetPValueCalculator extends CatTargetPValueCalculator {

	public NominalTargetPValueCalculator(Settings setting) {
		
		super(setting);
	}

	@Override
	protected Tuple2<Double, Double> calculateExt() {
		
		double testStatistic = 0d;
        if (isPearsonChiSquare) {
        	for (int i = 0; i < predictorNumberOfCategories; i++) {
        		for (int j = 0; j < targetNumberOfCategories; j++) {
        			double diff = cellFrequency[i][j] - mIJHat[i][j];
					testStatistic += (diff * diff) / mIJHat[i][j];
    			}
        	}
        }
        else {
        	for (int i = 0; i < predictorNumberOfCategories; i++) {
	    		for (int j = 0; j < targetNumberOfCategories; j++) {
	    			double nIJ = cellFrequency[i][j];
	    			// A zero count adds nothing in the limit n·ln n → 0, so it is skipped rather
	    			// than passing zero to the log.
	    			if (nIJ != 0d) {
	    				testStatistic += nIJ * Math.log(nIJ / mIJHat[i][j]);
	    			}
	    		}
        	}
        	testStatistic *= 2d;
        }
        
        // E.g. 3 predictor groups and 4 nonempty target categories give 2·3 = 6; the int product
        // is widened to double.
        double degreesOfFreedom = (predictorNumberOfCategories - 1) * (targetNumberOfCategories - 1);
        return new Tuple2<Double, Double>(
        			testStatistic,
        			degreesOfFreedom
        		);
	}
}
