package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

/**
 * Map side of the covariance estimation: the regression residual Z and the target Y at each
 * location and time, by time block, as [TIME_BLOCK_KEY, PPM_TIME, PPM_LOCATION_INDEX, Z, Y].
 */
public class EstimateCovMapResult extends PPMMapResult {

	@Override
	public void update(double[] row) {
		int location = locationIndex(row);
		if (location >= 0) {
			double y = target(row);
			emitToBlocks(time(row), new RealVal(time(row)), new IntVal(location), new RealVal(y - regression(row)),
					new RealVal(y));
		}
	}
}
