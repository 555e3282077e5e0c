package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Distribution functions used by the time series models.
 */
@FromCppClass("TSCommonMath")
public class TSCommonMath {

	/**
	 * Chi-square distribution function with df degrees of freedom.
	 */
	public static double CdfChi(double x, double df) {
		return DistributionFunctions.cdfChi(x, df);
	}
}
