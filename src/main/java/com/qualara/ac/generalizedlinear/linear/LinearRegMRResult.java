package com.qualara.ac.generalizedlinear.linear;

import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;

/**
 * The pass of a normal model with the identity link, whose single sweep gives the least-squares
 * coefficients.
 */
public class LinearRegMRResult extends EstimationMRResult {
}
