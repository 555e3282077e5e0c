package com.qualara.ac.paramdistfit.settings;

import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;

import java.util.List;

/**
 * The settings of the parametric distribution fit: the fields and treatments of the data
 * preparation, the distribution to fit (null to choose it by the selection criterion), the
 * iteration limits of the maximum likelihood estimation and the functions to put out.
 */
public class PDFSettings extends DPSettings {

	/**
	 * The distributions that can be fitted. Each is a location-scale distribution of the log of
	 * the time, z = (ln t - m) / s, with a standard survival function G(z) and density g(z):
	 * Weibull (smallest extreme value, scale e^m, shape 1/s), exponential (Weibull with s = 1, rate
	 * e^-m), lognormal (normal, mu = m, sigma = s) and loglogistic (logistic, scale e^m, shape 1/s).
	 */
	public enum Distribution {
		WEIBULL("Weibull"),
		EXPONENTIAL("Exponential"),
		LOGNORMAL("Lognormal"),
		LOGLOGISTIC("Loglogistic");

		private final String value;

		private Distribution(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/** @return the number of parameters */
		public int numParams() {
			return this == EXPONENTIAL ? 1 : 2;
		}

		/** @return the distribution whose name matches, case ignored, or null */
		public static Distribution fromString(String name) {
			for (Distribution d : values()) {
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
				return z - 2 * log1pexp(z);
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

		private static double log1pexp(double z) {
			return z > 30 ? z : Math.log1p(Math.exp(z));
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

	/** The distribution to fit, null for the automatic choice. */
	Distribution distribution = null;
	ModelSelectionCriterion distSelCriterion = ModelSelectionCriterion.AIC;
	int maxIter = 50;
	double paramConvergCriterion = 1.0e-6;
	double objFunConvergCriterion = 1.0e-4;
	boolean useRelativeParamChange = false;
	boolean useRelativeObjFunChange = false;
	List<Double> initialValues = null;
	int maxNumObservedTimePoints = 10000;
	boolean outProbDensityFunc = false;
	boolean outCumDistFunc = false;
	boolean outSurvivalFunc = true;
	boolean outHazardFunc = false;

	public Distribution getDistribution() {
		return distribution;
	}

	public ModelSelectionCriterion getDistSelCriterion() {
		return distSelCriterion;
	}

	public int getMaxIter() {
		return maxIter;
	}

	public double getParamConvergCriterion() {
		return paramConvergCriterion;
	}

	public double getObjFunConvergCriterion() {
		return objFunConvergCriterion;
	}

	public boolean isUseRelativeParamChange() {
		return useRelativeParamChange;
	}

	public boolean isUseRelativeObjFunChange() {
		return useRelativeObjFunChange;
	}

	/** @return the initial values of the parameters of the distribution, or null */
	public List<Double> getInitialValues() {
		return initialValues;
	}

	public int getMaxNumObservedTimePoints() {
		return maxNumObservedTimePoints;
	}

	public boolean isOutProbDensityFunc() {
		return outProbDensityFunc;
	}

	public boolean isOutCumDistFunc() {
		return outCumDistFunc;
	}

	public boolean isOutSurvivalFunc() {
		return outSurvivalFunc;
	}

	public boolean isOutHazardFunc() {
		return outHazardFunc;
	}
}
