package com.qualara.ac.ppm.mr.innerscore;

import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

/**
 * Map side of the post estimation: the regression prediction and the target at each location and
 * time, as [PPM_LOCATION_INDEX, PPM_TIME, PredictY, InitYsq]; InitYsq holds the target y, whose
 * squares the reducer sums.
 */
public class InnerScoreMapResult extends PPMMapResult {

	@Override
	public void update(double[] row) {
		int location = locationIndex(row);
		if (location >= 0) {
			emit(new IntVal(location), new RealVal(time(row)), new RealVal(regression(row)), new RealVal(target(row)));
		}
	}
}
