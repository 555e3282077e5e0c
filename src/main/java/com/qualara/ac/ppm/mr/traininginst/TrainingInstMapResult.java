package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelMapResult;

/**
 * Map side of the training job: the same records as the regression refit,
 * [TIME_BLOCK_KEY, PPM_TIME, PPM_LOCATION_INDEX, inputs..., target].
 */
public class TrainingInstMapResult extends RefitRegressionModelMapResult {
}
