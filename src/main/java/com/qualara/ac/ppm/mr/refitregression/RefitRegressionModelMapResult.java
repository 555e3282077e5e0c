package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

/**
 * Map side of the regression refit: the inputs and the target at each location and time, by time
 * block, as [TIME_BLOCK_KEY, PPM_TIME, PPM_LOCATION_INDEX, inputs..., target].
 */
public class RefitRegressionModelMapResult extends PPMMapResult {

	@Override
	public void update(double[] row) {
		int location = locationIndex(row);
		if (location >= 0) {
			int nInputs = settings.getInputFieldList().size();
			DataVal[] values = new DataVal[nInputs + 3];
			values[0] = new RealVal(time(row));
			values[1] = new IntVal(location);
			for (int i = 0; i < nInputs; i++) {
				values[i + 2] = new RealVal(row[settings.getInputFieldList().get(i)]);
			}
			values[nInputs + 2] = new RealVal(target(row));
			emitToBlocks(time(row), values);
		}
	}
}
