package com.qualara.ac.stp.parameters;

import com.qualara.ac.ppm.settings.PPMSettings;

/**
 * The settings of the STP engine: the fields and the order of the autoregressive model.
 */
public class STPSettings extends PPMSettings {

	/**
	 * @return true: the regression is always fitted from the merged sums of the map tasks
	 */
	public boolean isEnhanceFitRegression() {
		return true;
	}
}
