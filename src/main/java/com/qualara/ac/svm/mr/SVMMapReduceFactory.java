package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMDataModelHelper;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.settings.SVMSettingParser;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The work of the SVM map and reduce components for each job. A mapper sums its cases for the job;
 * in the estimation job it fits the linear machines on its cases by dual coordinate descent, on
 * the design columns scaled to mean 0 and standard deviation 1 with a constant column for the
 * intercept. The reducer adds up the mappers' sums.
 */
public class SVMMapReduceFactory {

	/** the key of the one output record */
	static final String KEY = "svm";

	/**
	 * The map step.
	 *
	 * @param sharedData the director's statistics, or null in the first job
	 * @param fromADMMMapper sums handed on by an ADMM mapper, or null
	 * @param cachedRecords the cases kept from an earlier pass; when empty, the cases of dataIter
	 */
	public static Traversable<? extends RecordChannel> createOutputRecordChannel(RecordIterator dataIter,
			DataInput sharedData, Parameters parameters, VarList varList, MapReduceJob jobType,
			SVMAccumStats fromADMMMapper, CachedRecords cachedRecords, boolean largeP) {
		SVMSettings settings = new SVMSettingParser(varList, parameters).parse();
		SVMAccumStats shared = new SVMAccumStats();
		try {
			if (sharedData != null) {
				shared.readObject(sharedData);
			}
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		Iterator<Record> cases = cachedRecords != null && !cachedRecords.isEmpty() ? cachedRecords.iterator()
				: iterator(dataIter);
		SVMAccumStats result = map(cases, shared, settings, varList, jobType, largeP);
		if (fromADMMMapper != null) {
			result.merge(fromADMMMapper);
		}
		return output(result);
	}

	/**
	 * The reduce step: the sum of the mappers' statistics.
	 */
	public static Traversable<? extends RecordChannel> createOutputRecordChannel(RecordIterator dataIter,
			Parameters parameters, MapReduceJob jobType) {
		SVMAccumStats result = new SVMAccumStats();
		while (dataIter != null && dataIter.hasNext()) {
			result.merge(ACSerializationUtils.readObject(SVMAccumStats.class, dataIter.next()));
		}
		return output(result);
	}

	private static Iterator<Record> iterator(final RecordIterator it) {
		return new Iterator<Record>() {
			@Override
			public boolean hasNext() {
				return it != null && it.hasNext();
			}

			@Override
			public Record next() {
				return it.next();
			}
		};
	}

	/**
	 * @return one channel with the statistics as its one keyed record; a data channel, not a custom
	 *         one, since it is the data of the next step
	 */
	private static Traversable<? extends RecordChannel> output(SVMAccumStats stats) {
		final RecordChannel custom = RecordChannelHelper.generateCustomRecordChannel("svmResultsChannel", KEY, stats);
		return AFUtils.toTraversable(new RecordChannel() {
			@Override
			public String getName() {
				return custom.getName();
			}

			@Override
			public DataModel getDataModel() {
				return custom.getDataModel();
			}

			@Override
			public RecordIterator getRecordIterator() {
				return custom.getRecordIterator();
			}
		});
	}

	/**
	 * A case of the job: its design row, target code, frequency and weight.
	 */
	private static class Case {
		double[] x;
		double y;
		double f;
		double w;
	}

	private static Case read(Record record, SVMSettings settings, VarList varList, SVMDataModelHelper helper) {
		Case c = new Case();
		c.y = SVMDataModelHelper.value(record, varList, settings.getRegSettings().getDependent());
		c.f = SVMDataModelHelper.value(record, varList, settings.getRegSettings().getFrequencyWeightVar());
		c.w = SVMDataModelHelper.value(record, varList, settings.getRegSettings().getRegrWeightVar());
		if (MissingValue.isMissing(c.y) || Double.isNaN(c.y) || !(c.f > 0) || !(c.w > 0)) {
			return null;
		}
		c.x = helper.design(record, varList);
		return c.x == null ? null : c;
	}

	/**
	 * @return the design row scaled by the director's means and standard deviations, with the
	 *         constant column last
	 */
	static double[] scale(double[] x, double[] mean, double[] sd) {
		double[] z = new double[x.length + 1];
		for (int j = 0; j < x.length; j++) {
			z[j] = (x[j] - mean[j]) / sd[j];
		}
		z[x.length] = 1;
		return z;
	}

	static double dot(double[] w, double[] z) {
		double s = 0;
		for (int j = 0; j < z.length; j++) {
			s += w[j] * z[j];
		}
		return s;
	}

	/**
	 * @return the nonzero values of a row as pairs of column and value, for wide designs
	 */
	static double[] pack(double[] z) {
		int nonzero = 0;
		for (double v : z) {
			nonzero += v != 0 ? 1 : 0;
		}
		double[] packed = new double[2 * nonzero];
		for (int j = 0, p = 0; j < z.length; j++) {
			if (z[j] != 0) {
				packed[p++] = j;
				packed[p++] = z[j];
			}
		}
		return packed;
	}

	/**
	 * @return the product of a packed row with a dense vector, or with itself when w is the row
	 */
	static double packedDot(double[] w, double[] packed) {
		double s = 0;
		for (int p = 0; p < packed.length; p += 2) {
			s += (w == packed ? packed[p + 1] : w[(int) packed[p]]) * packed[p + 1];
		}
		return s;
	}

	/**
	 * @return the number of machines: none for a continuous target, which has one regression, else
	 *         one for two categories and one a category for more
	 */
	static int machines(int categories) {
		return categories <= 2 ? 1 : categories;
	}

	private static SVMAccumStats map(Iterator<Record> records, SVMAccumStats shared, SVMSettings settings,
			VarList varList, MapReduceJob job, boolean largeP) {
		SVMDataModelHelper helper = new SVMDataModelHelper(settings);
		boolean continuous = varList.getVar(settings.getRegSettings().getDependent()).isContinuous();
		int k = continuous ? 0 : varList.getVar(settings.getRegSettings().getDependent()).getEncoder().getNumOfCategories();
		SVMAccumStats stats = new SVMAccumStats();
		List<double[]> rows = new ArrayList<double[]>();
		List<double[]> targets = new ArrayList<double[]>();
		while (records.hasNext()) {
			Record record = records.next();
			Case c = read(record, settings, varList, helper);
			if (c == null) {
				continue;
			}
			double fw = c.f * c.w;
			switch (job) {
			case COMPUTE_INITIAL_VALUE: {
				double[] sq = new double[c.x.length];
				double[] sum = new double[c.x.length];
				for (int j = 0; j < c.x.length; j++) {
					sum[j] = fw * c.x[j];
					sq[j] = fw * c.x[j] * c.x[j];
				}
				stats.add("n", c.f, fw);
				stats.add("sum", sum);
				stats.add("sumSq", sq);
				if (continuous) {
					stats.add("target", fw, fw * c.y, fw * c.y * c.y);
				} else {
					double[] t = new double[k];
					t[(int) c.y] = c.f;
					stats.add("target", t);
				}
				break;
			}
			case ESTIMATION:
				stats.add("n", c.f, fw);
				double[] scaled = scale(c.x, shared.get("mean"), shared.get("sd"));
				rows.add(largeP ? pack(scaled) : scaled);
				targets.add(new double[] { c.y, fw });
				break;
			case POST_ESTIMATION_FIRST: {
				double[] z = scale(c.x, shared.get("mean"), shared.get("sd"));
				if (continuous) {
					double e = c.y - dot(shared.get("weights0"), z);
					stats.add("target", fw, fw * c.y);
					stats.add("sse", fw * e * e);
				} else {
					double[] confusion = new double[k * k];
					confusion[(int) c.y * k + predict(shared, z, k)] = c.f;
					stats.add("confusion", confusion);
				}
				break;
			}
			case POST_ESTIMATION_SECOND: {
				double d = c.y - shared.get("yMean")[0];
				stats.add("sst", fw * d * d);
				break;
			}
			default:
				break;
			}
		}
		if (job == MapReduceJob.ESTIMATION && !targets.isEmpty()) {
			double total = stats.get("n")[1];
			for (int m = 0; m < (continuous ? 1 : machines(k)); m++) {
				double[] y = new double[targets.size()];
				double[] upper = new double[targets.size()];
				for (int i = 0; i < y.length; i++) {
					double code = targets.get(i)[0];
					y[i] = continuous ? code : (k <= 2 ? (code == 1 ? 1 : -1) : (code == m ? 1 : -1));
					upper[i] = settings.getPenalty() * targets.get(i)[1];
				}
				double[] w = solve(rows, largeP, settings.getNumberOfColumns() + 1, y, upper, continuous,
						settings.getEpsilon(), settings.getMaxIterations(), settings.getConvergenceTolerance());
				for (int j = 0; j < w.length; j++) {
					w[j] *= total;
				}
				stats.add("weights" + m, w);
			}
		}
		return stats;
	}

	/**
	 * @return the predicted category: by the sign of the one machine of two categories, else the
	 *         machine of the largest value
	 */
	static int predict(SVMAccumStats model, double[] z, int k) {
		if (k <= 2) {
			return dot(model.get("weights0"), z) > 0 ? 1 : 0;
		}
		int best = 0;
		double bestValue = Double.NEGATIVE_INFINITY;
		for (int m = 0; m < k; m++) {
			double v = dot(model.get("weights" + m), z);
			if (v > bestValue) {
				bestValue = v;
				best = m;
			}
		}
		return best;
	}

	/**
	 * Dual coordinate descent of the L1-loss linear SVM: minimizes |w|^2 / 2 plus the sum of
	 * upper[i] times the hinge loss max(0, 1 - y[i] w.z[i]), or for a regression the
	 * epsilon-insensitive loss max(0, |y[i] - w.z[i]| - epsilon). Each step solves the dual in one
	 * case's variable, bounded by [0, upper] (a regression [-upper, upper]); the passes end when no
	 * variable moves by more than tol in units of the gradient.
	 */
	static double[] solve(List<double[]> rows, boolean sparse, int columns, double[] y, double[] upper,
			boolean regression, double epsilon, int maxIterations, double tol) {
		int n = rows.size();
		double[] w = new double[columns];
		double[] a = new double[n];
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			order.add(i);
		}
		Random random = new Random(0);
		for (int iter = 0; iter < maxIterations; iter++) {
			Collections.shuffle(order, random);
			double maxMove = 0;
			for (int i : order) {
				double[] z = rows.get(i);
				double q = sparse ? packedDot(z, z) : dot(z, z);
				if (q <= 0) {
					continue;
				}
				double g;
				double next;
				if (regression) {
					g = (sparse ? packedDot(w, z) : dot(w, z)) - y[i];
					// the minimum of q (a + d)^2 / 2 + (g - q a) (a + d) + epsilon |a + d|
					double h = g - q * a[i];
					next = h + epsilon < 0 ? -(h + epsilon) / q : h - epsilon > 0 ? -(h - epsilon) / q : 0;
					next = Math.max(-upper[i], Math.min(upper[i], next));
				} else {
					g = y[i] * (sparse ? packedDot(w, z) : dot(w, z)) - 1;
					next = Math.max(0, Math.min(upper[i], a[i] - g / q));
				}
				double d = next - a[i];
				if (d != 0) {
					double step = regression ? d : d * y[i];
					if (sparse) {
						for (int p = 0; p < z.length; p += 2) {
							w[(int) z[p]] += step * z[p + 1];
						}
					} else {
						for (int j = 0; j < w.length; j++) {
							w[j] += step * z[j];
						}
					}
					a[i] = next;
					maxMove = Math.max(maxMove, Math.abs(d) * q);
				}
			}
			if (maxMove <= tol) {
				break;
			}
		}
		return w;
	}
}
