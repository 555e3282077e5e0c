package com.qualara.ac.generalizedlinear.postestimation;

import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;

/**
 * A pass that gives the deviance and Pearson chi-square at the given coefficients.
 */
public class PostDeviancePearsonResult extends EstimationMRResult {
}
