package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The distributions of the lifetime of the regression models. Each is a location-scale
 * distribution of the log of the time, z = (ln t - x'b) / s, with a standard survival function G(z)
 * and density g(z): Weibull (smallest extreme value), exponential (Weibull with s = 1), lognormal
 * (normal) and loglogistic (logistic).
 */
public enum DistributionType {
	WEIBULL("Weibull"),
	EXPONENTIAL("Exponential"),
	LOGLOGISTIC("LogLogistic"),
	LOGNORMAL("LogNormal");

	private final String value;

	private DistributionType(String value) {
		this.value = value;
	}

	/** @return the distribution whose name matches, case ignored, or null */
	public static DistributionType fromString(String name) {
		for (DistributionType d : values()) {
			if (d.value.equalsIgnoreCase(name) || d.name().equalsIgnoreCase(name)) {
				return d;
			}
		}
		return null;
	}

	/** @return ln g(z), the log of the standard density */
	public double logDensity(double z) {
		switch (this) {
		case LOGNORMAL:
			return -0.5 * z * z - 0.5 * Math.log(2 * Math.PI);
		case LOGLOGISTIC:
			return z - 2 * (z > 30 ? z : Math.log1p(Math.exp(z)));
		default:
			return z - Math.exp(z);
		}
	}

	/** @return G(z), the standard survival function */
	public double survival(double z) {
		switch (this) {
		case LOGNORMAL:
			return 0.5 * erfc(z / Math.sqrt(2));
		case LOGLOGISTIC:
			return 1 / (1 + Math.exp(z));
		default:
			return Math.exp(-Math.exp(z));
		}
	}

	/** The complementary error function, to a relative error below 1.2e-7. */
	private static double erfc(double x) {
		double z = Math.abs(x);
		double t = 1 / (1 + 0.5 * z);
		double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
				+ t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
				+ t * (-0.82215223 + t * 0.17087277)))))))));
		return x >= 0 ? r : 2 - r;
	}
}
