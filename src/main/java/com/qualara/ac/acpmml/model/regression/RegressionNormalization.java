package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;

import java.util.Map;

/**
 * Turns the raw scores of a classification regression model, one per target category, into
 * probabilities: softmax and simplemax over all categories; for the other methods each category
 * but the last gets the inverse link of its score and the last the rest to 1.
 */
public class RegressionNormalization {

	private final RegressionNormalizationMethod method;
	private DataVal maxCategory;

	public RegressionNormalization(RegressionNormalizationMethod method) {
		this.method = method;
	}

	/**
	 * @param target the target, whose encoder gives the categories
	 * @param categoryToEvaluation raw score per encoded category
	 * @return the probability per encoded category
	 */
	public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
		int n = target.getEncoder().getNumOfCategories();
		double[] y = new double[n];
		for (Map.Entry<Double, Double> e : categoryToEvaluation.entrySet()) {
			int i = e.getKey().intValue();
			if (i >= 0 && i < n) {
				y[i] = e.getValue();
			}
		}
		double[] p = new double[n];
		double sum = 0.0;
		switch (method) {
		case softmax: {
			double max = Double.NEGATIVE_INFINITY;
			for (double v : y) max = Math.max(max, v);
			for (int i = 0; i < n; i++) { p[i] = Math.exp(y[i] - max); sum += p[i]; }
			for (int i = 0; i < n; i++) p[i] /= sum;
			break;
		}
		case simplemax:
			for (double v : y) sum += v;
			for (int i = 0; i < n; i++) p[i] = y[i] / sum;
			break;
		case none:
			System.arraycopy(y, 0, p, 0, n);
			break;
		default:
			for (int i = 0; i < n - 1; i++) { p[i] = inverse(y[i]); sum += p[i]; }
			p[n - 1] = 1.0 - sum;
			break;
		}
		int best = 0;
		for (int i = 1; i < n; i++) {
			if (p[i] > p[best]) best = i;
		}
		maxCategory = n > 0 ? target.getEncoder().decode(best) : null;
		return p;
	}

	/** @return the category of the highest probability of the last call of getProbabilities */
	public DataVal getCategoryWithMaxProbability() {
		return maxCategory;
	}

	private double inverse(double y) {
		switch (method) {
		case probit:
			return LinkFunctionFactory.createLinkFunction(LinkFunctionType.PROBIT, 0.0).getInverseValue(y);
		case cloglog:
			return LinkFunctionFactory.createLinkFunction(LinkFunctionType.CLOGLOG, 0.0).getInverseValue(y);
		case loglog:
			return LinkFunctionFactory.createLinkFunction(LinkFunctionType.LOGLOG, 0.0).getInverseValue(y);
		case cauchit:
			return LinkFunctionFactory.createLinkFunction(LinkFunctionType.CAUCHIT, 0.0).getInverseValue(y);
		case exp:
			return Math.exp(y);
		default:
			return 1.0 / (1.0 + Math.exp(-y));
		}
	}
}
