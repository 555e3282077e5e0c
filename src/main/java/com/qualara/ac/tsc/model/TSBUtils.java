package com.qualara.ac.tsc.model;

import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.settings.WeightType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Helpers of model building: counts of series, and the forecast encompassing test of the Expert
 * Modeler.
 */
public class TSBUtils {

	/**
	 * @return the number of values that are not missing (NaN)
	 */
	public static int nonMissingSize(double[] values) {
		int n = 0;
		for (double v : values) {
			if (!Double.isNaN(v)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Forecast encompassing: the models, best (first) to worst, whose forecasts the models kept
	 * before them do not encompass are kept too. A model j is encompassed by the best model when
	 * the regression of the best model's residuals e on e - e(j), without constant, has a
	 * coefficient not significant at the level (two-sided t test). The models kept are weighted:
	 * equally (AVERAGE), or by exp(-n (c - cmin) / 2) for normalized criterion c over n
	 * residuals (CRITERION), the weights summing to 1.
	 * @param stats the models of a target, best first, with their scores
	 * @return the models kept, with their weights
	 */
	public static OutputStats[] encompassingTest(OutputStats[] stats, WeightType weightType, double significantLevel) {
		List<OutputStats> kept = new ArrayList<OutputStats>();
		if (stats.length == 0 || stats[0] == null) {
			return new OutputStats[0];
		}
		kept.add(stats[0]);
		double[] best = stats[0].getResiduals();
		for (int j = 1; j < stats.length; j++) {
			if (stats[j] == null) {
				continue;
			}
			double[] other = stats[j].getResiduals();
			double sxy = 0.0;
			double sxx = 0.0;
			int n = 0;
			for (int t = 0; t < Math.min(best.length, other.length); t++) {
				if (Double.isNaN(best[t]) || Double.isNaN(other[t])) {
					continue;
				}
				double d = best[t] - other[t];
				sxy += best[t] * d;
				sxx += d * d;
				n++;
			}
			if (n < 2 || sxx == 0.0) {
				continue;
			}
			double lambda = sxy / sxx;
			double sse = 0.0;
			for (int t = 0; t < Math.min(best.length, other.length); t++) {
				if (!Double.isNaN(best[t]) && !Double.isNaN(other[t])) {
					double r = best[t] - lambda * (best[t] - other[t]);
					sse += r * r;
				}
			}
			double se = Math.sqrt(sse / (n - 1) / sxx);
			double p = se == 0.0 ? 0.0 : 2 * (1 - new TDistribution(n - 1).cumulativeProbability(Math.abs(lambda / se)));
			if (p < significantLevel) {
				kept.add(stats[j]);
			}
		}
		double min = Double.POSITIVE_INFINITY;
		for (OutputStats s : kept) {
			min = Double.isNaN(s.getCriterionVal()) ? min : Math.min(min, s.getCriterionVal());
		}
		double sum = 0.0;
		double[] w = new double[kept.size()];
		for (int i = 0; i < w.length; i++) {
			OutputStats s = kept.get(i);
			w[i] = weightType == WeightType.CRITERION && !Double.isNaN(s.getCriterionVal())
					? Math.exp(-0.5 * s.getNumResiduals() * (s.getCriterionVal() - min)) : 1.0;
			sum += w[i];
		}
		for (int i = 0; i < w.length; i++) {
			kept.get(i).setWeight(w[i] / sum);
		}
		return kept.toArray(new OutputStats[0]);
	}
}
