package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acregres.LinkFunctionType;

/**
 * A link function g of a generalized linear model, mu = g^-1(eta); made by
 * {@link LinkFunctionFactory}.
 */
public class LinkFunction {

	private final LinkFunctionType type;
	private final double param;

	LinkFunction(LinkFunctionType type, double param) {
		this.type = type;
		this.param = param;
	}

	/**
	 * Returns the mean for the linear predictor eta.
	 * 
	 * @param eta the linear predictor
	 * @return g^-1(eta), or NaN for an unknown link
	 */
	public double getInverseValue(double eta) {
		switch (type) {
		case IDENTITY:
			return eta;
		case LOG:
			return Math.exp(eta);
		case LOGIT:
			return 1.0 / (1.0 + Math.exp(-eta));
		case PROBIT:
			return normalCdf(eta);
		case CLOGLOG:
			return 1.0 - Math.exp(-Math.exp(eta));
		case LOGLOG:
			return Math.exp(-Math.exp(-eta));
		case CAUCHIT:
			return 0.5 + Math.atan(eta) / Math.PI;
		case POWER:
			return param == 0.0 ? Math.exp(eta) : Math.pow(eta, 1.0 / param);
		case ODDS_POWER: {
			if (param == 0.0) {
				return 1.0 / (1.0 + Math.exp(-eta));
			}
			double odds = Math.pow(1.0 + param * eta, 1.0 / param);
			return odds / (1.0 + odds);
		}
		case NEG_BINOMIAL: {
			// eta = log(mu / (mu + 1/k))
			double e = Math.exp(eta);
			return e / (param * (1.0 - e));
		}
		default:
			return Double.NaN;
		}
	}

	/** Standard normal distribution function, from erfc (Numerical Recipes' erfcc, error below 1.2e-7). */
	private static double normalCdf(double x) {
		double z = Math.abs(x) / Math.sqrt(2.0);
		double t = 1.0 / (1.0 + 0.5 * z);
		double erfc = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
				+ t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
				+ t * (-0.82215223 + t * 0.17087277)))))))));
		return x >= 0 ? 1.0 - 0.5 * erfc : 0.5 * erfc;
	}
}
