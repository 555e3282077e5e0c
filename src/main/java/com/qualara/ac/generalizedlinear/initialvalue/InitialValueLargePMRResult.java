package com.qualara.ac.generalizedlinear.initialvalue;

/**
 * The initial-value pass of a model without intercept and many parameters.
 */
public class InitialValueLargePMRResult extends InitialValueMRResult {
}
