package com.qualara.ac.stc.estimation;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.ac.acbase.tuple.Tuple2;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import org.apache.log4j.Logger;

/**
 * Estimates the cluster model of one theta by expectation maximization.
 *
 * The target of the records of location j follows the regression of the cluster k of the
 * location: y = x' beta_k + e, e normal with variance sigma2 common to all clusters, x being
 * (1, inputs). The prior probability that location j is in cluster k grows with the memberships
 * of its neighbors, p_jk proportional to exp(theta * sum over neighbors m of z_mk); theta 0 gives
 * equal priors. Each iteration fits beta_k by least squares weighted by the memberships z_jk, and
 * sigma2, from the locations' cross products of (1, inputs, target), then updates each location's
 * memberships in turn to its posterior probabilities. It stops when no membership changes by more
 * than the convergence setting, or after the maximum number of iterations. The log-likelihood is
 * the sum over locations of log sum_k p_jk f_jk, f_jk the normal density of the location's records
 * under cluster k.
 */
public class EstimationIteration {

	private static final Logger log = Logger.getLogger(EstimationIteration.class);
	private static final double MIN_SIGMA2 = 1e-12;

	private final double theta;
	private final STCSettings settings;
	private final TreeMap<Integer, STCLocationStatistics> locationInfos;
	private STLocations locations;
	private final int clusters;
	private double[][] betas;
	private double sigma2 = Double.NaN;
	private double loglikeValue = Double.NaN;
	private int iterations = 0;

	public EstimationIteration(double theta, STCSettings settings, Map<Integer, STCLocationStatistics> locationInfos) {
		this.theta = theta;
		this.settings = settings;
		this.locationInfos = new TreeMap<Integer, STCLocationStatistics>(locationInfos);
		this.clusters = settings.getClusterNumber();
	}

	public void setLocations(STLocations locations) {
		this.locations = locations;
	}

	public void doIteration() {
		for (iterations = 1; iterations <= settings.getMaxIterations(); iterations++) {
			fit();
			double change = 0;
			for (STCLocationStatistics s : locationInfos.values()) {
				double[] post = posterior(s, null);
				double[] z = s.getzJ();
				for (int k = 0; k < clusters; k++) {
					change = Math.max(change, Math.abs(post[k] - z[k]));
					// in place: the neighbors hold this very array
					z[k] = post[k];
				}
			}
			if (change <= settings.getConvergence()) {
				break;
			}
		}
		iterations = Math.min(iterations, settings.getMaxIterations());
		log.debug("theta " + theta + ": " + iterations + " iterations");
	}

	/** Fits the regressions to the final memberships and computes the log-likelihood. */
	public void postEstimation() {
		fit();
		double ll = 0;
		double[] logSum = new double[1];
		for (STCLocationStatistics s : locationInfos.values()) {
			posterior(s, logSum);
			ll += logSum[0];
		}
		loglikeValue = ll;
	}

	/** The weighted least squares fits of the clusters' betas, and sigma2. */
	private void fit() {
		int p = numCoefficients();
		betas = new double[clusters][p];
		for (int k = 0; k < clusters; k++) {
			double[][] xx = new double[p][p];
			double[] xy = new double[p];
			for (STCLocationStatistics s : locationInfos.values()) {
				double w = s.getzJ()[k];
				DenseSymMatrix f = s.getFcmJ();
				for (int a = 0; a < p; a++) {
					xy[a] += w * f.getElem(a, p);
					for (int b = 0; b < p; b++) {
						xx[a][b] += w * f.getElem(a, b);
					}
				}
			}
			betas[k] = new SingularValueDecomposition(new Array2DRowRealMatrix(xx, false)).getSolver()
					.solve(new ArrayRealVector(xy, false)).toArray();
		}
		double rss = 0;
		double n = 0;
		for (STCLocationStatistics s : locationInfos.values()) {
			n += s.getFcmJ().getElem(0, 0);
			for (int k = 0; k < clusters; k++) {
				rss += s.getzJ()[k] * rss(s.getFcmJ(), betas[k]);
			}
		}
		sigma2 = Math.max(n > 0 ? rss / n : 0, MIN_SIGMA2);
	}

	private int numCoefficients() {
		return settings.getInputFieldList().size() + 1;
	}

	/** @return the sum of squared residuals of the location's records under the coefficients */
	private static double rss(DenseSymMatrix f, double[] beta) {
		int p = beta.length;
		double r = f.getElem(p, p);
		for (int a = 0; a < p; a++) {
			r -= 2 * beta[a] * f.getElem(a, p);
			for (int b = 0; b < p; b++) {
				r += beta[a] * beta[b] * f.getElem(a, b);
			}
		}
		return Math.max(r, 0);
	}

	/**
	 * @param logSum when not null, gets log sum_k p_jk f_jk
	 * @return the posterior membership probabilities of the location
	 */
	private double[] posterior(STCLocationStatistics s, double[] logSum) {
		double[] pull = new double[clusters];
		for (Tuple2<Integer, double[]> neighbor : s.getNeighborsInfo()) {
			for (int k = 0; k < clusters; k++) {
				pull[k] += theta * neighbor.second[k];
			}
		}
		double logNorm = logSumExp(pull);
		double n = s.getFcmJ().getElem(0, 0);
		double[] w = new double[clusters];
		for (int k = 0; k < clusters; k++) {
			w[k] = pull[k] - logNorm - 0.5 * n * Math.log(2 * Math.PI * sigma2) - rss(s.getFcmJ(), betas[k]) / (2 * sigma2);
		}
		double total = logSumExp(w);
		if (logSum != null) {
			logSum[0] = total;
		}
		for (int k = 0; k < clusters; k++) {
			w[k] = Math.exp(w[k] - total);
		}
		return w;
	}

	private static double logSumExp(double[] v) {
		double max = Double.NEGATIVE_INFINITY;
		for (double x : v) {
			max = Math.max(max, x);
		}
		double sum = 0;
		for (double x : v) {
			sum += Math.exp(x - max);
		}
		return max + Math.log(sum);
	}

	public double getTheta() {
		return theta;
	}

	public double getLoglikeValue() {
		return loglikeValue;
	}

	/** @return the coefficients (intercept, inputs) of each cluster */
	public double[][] getBetas() {
		return betas;
	}

	public double getSigma2() {
		return sigma2;
	}

	public int getIterations() {
		return iterations;
	}

	public STLocations getLocations() {
		return locations;
	}

	public Map<Integer, STCLocationStatistics> getLocationInfos() {
		return locationInfos;
	}
}
