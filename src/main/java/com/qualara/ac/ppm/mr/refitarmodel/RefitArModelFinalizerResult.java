package com.qualara.ac.ppm.mr.refitarmodel;

import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveFinalizerResult;

/**
 * Finalizer side of the autoregressive refit: the generalized least squares coefficients
 * phi = A^-1 b, null when no time had every location complete.
 */
public class RefitArModelFinalizerResult extends AutoRegresiveFinalizerResult {
}
