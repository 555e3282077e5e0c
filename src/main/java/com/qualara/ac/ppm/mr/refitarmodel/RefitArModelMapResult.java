package com.qualara.ac.ppm.mr.refitarmodel;

import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

/**
 * Map side of the autoregressive refit: the regression residual Z at each location and time, by
 * time block, as [TIME_BLOCK_KEY, PPM_TIME, PPM_LOCATION_INDEX, Z].
 */
public class RefitArModelMapResult extends PPMMapResult {

	@Override
	public void update(double[] row) {
		int location = locationIndex(row);
		if (location >= 0) {
			emitToBlocks(time(row), new RealVal(time(row)), new IntVal(location),
					new RealVal(target(row) - regression(row)));
		}
	}
}
