package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

/**
 * Map side of the autoregressive fit: the residual Z of the regression fit at each location and
 * time, as [PPM_LOCATION_INDEX, PPM_TIME, Z].
 */
public class AutoRegresiveMapResult extends PPMMapResult {

	@Override
	public void update(double[] row) {
		int location = locationIndex(row);
		if (location >= 0) {
			emit(new IntVal(location), new RealVal(time(row)), new RealVal(target(row) - regression(row)));
		}
	}
}
