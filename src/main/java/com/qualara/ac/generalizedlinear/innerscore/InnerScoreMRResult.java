package com.qualara.ac.generalizedlinear.innerscore;

import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;

/**
 * The pass for score tests of candidate effects: the design holds the model's and the candidates'
 * columns, the candidates' coefficients 0, and the cross products give the score statistics.
 */
public class InnerScoreMRResult extends EstimationMRResult {
}
