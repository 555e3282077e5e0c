package com.qualara.ac.paramregresmodel.mr;

import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.estimation.ADMMMapperHelper;
import com.qualara.ac.paramregresmodel.estimation.ADMMResult;
import com.qualara.ac.paramregresmodel.repLL.DistParamCombList;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

/**
 * The map steps of parametric regression modeling. The model is an accelerated failure time model:
 * z = (ln t - x'b) / s follows the standard form of the distribution, where x holds 1 and the
 * predictors, and the parameters are (b, s); the exponential has s = 1. A failure adds
 * ln g(z) - ln s - ln t to the log-likelihood, a right censoring ln G(z), a left censoring
 * ln(1 - G(z)), and each record counts with its frequency weight.
 */
public class PRMMapReduceFactory {

	/** One record as the likelihood reads it. */
	static class Row {
		double time;
		StatusType status;
		double weight;
		double[] x;
	}

	/** @return the collector of the time points of the records */
	public static TimePointsCollector createCollector(Parameters parameters, PRMSettings settings,
			DPSharedData dpSharedData) {
		return new TimePointsCollector(settings, dpSharedData);
	}

	/**
	 * The ESTIMATION step: the answer to ADMM at its current estimates, the negative
	 * log-likelihood of the records with its gradient and Hessian, the Newton step from the
	 * estimates as the minimizer, and the number of the records, their frequencies counted.
	 *
	 * @throws ACException if ADMM handed no estimates
	 */
	public static Traversable<RecordChannel> createMapOutput(RecordIterator dataIter, Parameters parameters,
			VarList varList, DataInput sharedData, MapReduceJob jobType, ADMMResult admmResult,
			DistParamCombList distParamCombList, CachedRecords cachedRecords) {
		double[] theta = admmResult.getEstimationParams();
		if (theta == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR, "no estimates from ADMM");
		}
		DistributionType dist = DistributionType.fromString(ParamParser.getParser(parameters).getString("distribution"));
		List<Row> rows = readRows(dataIter, parameters, varList);
		int k = theta.length;
		double[] g = new double[k];
		double[][] h = new double[k][k];
		double f = -logLikelihood(dist, theta, rows);
		double eps = 1e-5;
		for (int i = 0; i < k; i++) {
			double[] p = theta.clone(), m = theta.clone();
			p[i] += eps;
			m[i] -= eps;
			double fp = -logLikelihood(dist, p, rows), fm = -logLikelihood(dist, m, rows);
			g[i] = (fp - fm) / (2 * eps);
			h[i][i] = (fp - 2 * f + fm) / (eps * eps);
			for (int j = 0; j < i; j++) {
				double[] pp = theta.clone(), pm = theta.clone(), mp = theta.clone(), mm = theta.clone();
				pp[i] += eps; pp[j] += eps;
				pm[i] += eps; pm[j] -= eps;
				mp[i] -= eps; mp[j] += eps;
				mm[i] -= eps; mm[j] -= eps;
				h[i][j] = h[j][i] = (-logLikelihood(dist, pp, rows) + logLikelihood(dist, pm, rows)
						+ logLikelihood(dist, mp, rows) - logLikelihood(dist, mm, rows)) / (4 * eps * eps);
			}
		}
		for (int i = 0; i < k; i++) {
			// a parameter that the distribution does not use (the scale of the exponential)
			if (h[i][i] == 0 && g[i] == 0) {
				h[i][i] = 1;
			}
		}
		DenseSymMatrix hessian = new DenseSymMatrix(k);
		for (int i = 0; i < k; i++) {
			for (int j = 0; j <= i; j++) {
				hessian.setElem(i, j, h[i][j]);
			}
		}
		double[] step = solve(h, g);
		double[] minimizer = theta.clone();
		for (int i = 0; step != null && i < k; i++) {
			minimizer[i] -= step[i];
		}
		double n = 0;
		for (Row row : rows) {
			n += row.weight;
		}
		return ADMMMapperHelper.toADMMMapperChannel(new BaseAccumStats(f, g, hessian, minimizer, n), cachedRecords);
	}

	/**
	 * The COMP_REPORTLL step: the log-likelihood of the records for each distribution at its
	 * estimates, on one channel "mapResultsChannel".
	 */
	public static Traversable<RecordChannel> createRepLLMapOutput(RecordChannel dataChannel, Parameters parameters,
			VarList varList, DataInput sharedData, DistParamCombList distParamCombList) {
		List<Row> rows = readRows(dataChannel.getRecordIterator(), parameters, varList);
		for (int i = 0; i < distParamCombList.size(); i++) {
			distParamCombList.setLogLik(i,
					logLikelihood(distParamCombList.getDistribution(i), distParamCombList.getParams(i), rows));
		}
		return AFUtils.toTraversable(new RecordChannel[] {
				RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", "repLL", distParamCombList) });
	}

	private static List<Row> readRows(RecordIterator it, Parameters parameters, VarList varList) {
		PRMSettings settings = new PRMSettings();
		SettingParser.parse(settings, parameters, varList);
		int timeIndex = settings.getEndFieldIndex() != -1 ? settings.getEndFieldIndex() : settings.getBeginFieldIndex();
		int[] predictors = settings.getPredictorIndexes();
		List<Row> rows = new ArrayList<Row>();
		while (it.hasNext()) {
			Record record = it.next();
			Row row = new Row();
			row.time = number(record.getField(timeIndex));
			row.status = settings.getStatusFieldIndex() == -1 ? StatusType.Failure
					: settings.getStatus(record.getField(settings.getStatusFieldIndex()));
			row.weight = settings.getFreqFieldIndex() == -1 ? 1 : number(record.getField(settings.getFreqFieldIndex()));
			row.x = new double[predictors.length + 1];
			row.x[0] = 1;
			boolean valid = row.time > 0 && row.weight > 0 && row.status != StatusType.None;
			for (int i = 0; i < predictors.length; i++) {
				row.x[i + 1] = number(record.getField(predictors[i]));
				valid &= !Double.isNaN(row.x[i + 1]);
			}
			if (valid) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static double number(DataVal val) {
		if (val == null || val.isNull() || !(val.getUnderlyingValue() instanceof Number)) {
			return Double.NaN;
		}
		return ((Number) val.getUnderlyingValue()).doubleValue();
	}

	/**
	 * @param theta b, then s where the distribution has one (the exponential ignores a last value
	 *            beyond b)
	 */
	static double logLikelihood(DistributionType dist, double[] theta, List<Row> rows) {
		double ll = 0;
		for (Row row : rows) {
			double mu = 0;
			for (int i = 0; i < row.x.length; i++) {
				mu += theta[i] * row.x[i];
			}
			double s = dist == DistributionType.EXPONENTIAL || theta.length <= row.x.length ? 1 : theta[row.x.length];
			if (s <= 0) {
				return Double.NEGATIVE_INFINITY;
			}
			double z = (Math.log(row.time) - mu) / s;
			double term;
			switch (row.status) {
			case Failure:
				term = dist.logDensity(z) - Math.log(s) - Math.log(row.time);
				break;
			case LeftCensored:
				term = Math.log(1 - dist.survival(z));
				break;
			default:
				term = Math.log(dist.survival(z));
			}
			ll += row.weight * term;
		}
		return ll;
	}

	/** @return the solution of h d = g by Gaussian elimination, or null when h is singular */
	private static double[] solve(double[][] h, double[] g) {
		int n = g.length;
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < n; i++) {
			System.arraycopy(h[i], 0, a[i], 0, n);
			a[i][n] = g[i];
		}
		for (int c = 0; c < n; c++) {
			int p = c;
			for (int r = c + 1; r < n; r++) {
				if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
					p = r;
				}
			}
			if (Math.abs(a[p][c]) < 1e-12) {
				return null;
			}
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			for (int r = 0; r < n; r++) {
				if (r != c) {
					double m = a[r][c] / a[c][c];
					for (int j = c; j <= n; j++) {
						a[r][j] -= m * a[c][j];
					}
				}
			}
		}
		double[] d = new double[n];
		for (int i = 0; i < n; i++) {
			d[i] = a[i][n] / a[i][i];
		}
		return d;
	}
}
