package com.qualara.ac.generalizedlinear.postestimation;

import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;

/**
 * The pass at the final coefficients, whose sweep in the reducer gives the inverse of the
 * information matrix X'WX, with the final deviance and Pearson chi-square.
 */
public class PostEstimationResult extends EstimationMRResult {
}
