package com.qualara.ac.generalizedlinear.initialvalue;

import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;

/**
 * The first pass of the estimation, without coefficients: the regression of the link of the
 * adjusted target on the design gives the initial coefficients.
 */
public class InitialValueMRResult extends EstimationMRResult {
}
