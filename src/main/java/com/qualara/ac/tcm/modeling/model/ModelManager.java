package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;

import com.qualara.utilities.io.IOUtils;
import com.qualara.xml.XmlUtils;

import java.io.DataInput;
import java.io.InputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The state of the TCM model building, as it goes between the director, the mappers and the
 * reducer: the series read from the data (in the map results only), their names, and a linear
 * model of each target series.
 * <p>
 * The model of a target y with the predictor series x1..xk and the maximum lag L is
 * y(t) = b0 + sum over j and l = 1..L of b(j,l) * xj(t-l) + e(t). The predictors are chosen
 * greedily, one a pass (group orthogonal matching pursuit with the L lags of a series as its group):
 * each pass adds the candidate series whose lags reduce the residual sum of squares the most, until
 * the relative reduction falls below epsilon, the fit is exact, or the maximum number of predictors
 * is reached.
 */
public class ModelManager implements ACSerializable {

	private VarList varList = null;
	private int numberOfTimePoints = -1;
	private Map<FieldID, double[]> series = new LinkedHashMap<FieldID, double[]>();
	private Map<FieldID, List<String>> names = new LinkedHashMap<FieldID, List<String>>();
	private Map<FieldID, TargetModel> models = new LinkedHashMap<FieldID, TargetModel>();

	/**
	 * Reads the series of the records, one record a series.
	 */
	public void readSeries(Settings setting, VarList varList, RecordIterator records) {
		this.varList = varList;
		int[] dimMetric = setting.getDimensionMetricFieldIndex();
		FieldRecordIterator it = new FieldRecordIterator(varList, records, dimMetric, setting.getValuesFieldIndex(),
				setting.isDataEncoded());
		while (it.hasNext()) {
			FieldRecord rec = it.next();
			int[] codes = rec.getFieldID().getDimMetricValue();
			List<String> seriesNames = new ArrayList<String>(codes.length);
			for (int i = 0; i < codes.length; i++) {
				if (setting.isDataEncoded()) {
					seriesNames.add(String.valueOf(codes[i]));
				} else {
					Encoder encoder = varList.getVar(dimMetric[i]).getEncoder();
					DataVal val = encoder.decode(codes[i]);
					seriesNames.add(val == null ? null : String.valueOf(val.getUnderlyingValue()));
				}
			}
			series.put(rec.getFieldID(), rec.getSeriesData());
			names.put(rec.getFieldID(), seriesNames);
			numberOfTimePoints = Math.max(numberOfTimePoints, rec.getSeriesData().length);
		}
	}

	/**
	 * Adds the series of another part of the data.
	 */
	public void merge(ModelManager other) {
		series.putAll(other.series);
		names.putAll(other.names);
		numberOfTimePoints = Math.max(numberOfTimePoints, other.numberOfTimePoints);
		if (varList == null) {
			varList = other.varList;
		}
		if (models.isEmpty()) {
			models.putAll(other.models);
		}
	}

	/**
	 * Drops the series, which only the map results carry.
	 */
	public void clearSeries() {
		series.clear();
	}

	/**
	 * Finds the target series and the candidate predictors of each, and starts their models with
	 * the predictors that the settings include.
	 */
	public void prepare(Settings setting) {
		models.clear();
		int lag = setting.getMaxLag();
		if (numberOfTimePoints <= 2 * lag + 1) {
			throw new ACException(Messages.NO_ENOUGH_TIME_POINTS, numberOfTimePoints, lag);
		}
		int targetIndex = 0;
		int first = setting.isWorker() ? setting.getFirstTarget() : 0;
		int last = setting.isWorker() ? first + setting.getModelsPerJob() : Integer.MAX_VALUE;
		for (FieldID id : names.keySet()) {
			ComplexField field = fieldOfTarget(setting, names.get(id));
			if (field == null) {
				continue;
			}
			if (targetIndex >= first && targetIndex < last) {
				TargetModel model = new TargetModel();
				model.target = id;
				for (FieldID p : names.keySet()) {
					if (field.isIncludedPredictor(names.get(p))) {
						model.predictors.add(p);
					} else if (field.isCandidatePredictor(names.get(p))) {
						model.candidates.add(p);
					}
				}
				models.put(id, model);
			}
			targetIndex++;
		}
		if (targetIndex == 0) {
			throw new ACException(Messages.NO_TARGET_SERIES);
		}
		for (TargetModel model : models.values()) {
			model.fit(this, lag, setting.getEpsilon2());
			if (model.predictors.size() >= setting.getMaxNumberOfPredictor() || model.candidates.isEmpty()) {
				model.finished = true;
			}
		}
	}

	private static ComplexField fieldOfTarget(Settings setting, List<String> seriesNames) {
		for (ComplexField field : setting.getFieldList()) {
			if (field.isTarget(seriesNames)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Adds one predictor to the model of each target that is not finished.
	 *
	 * @return whether every model is finished
	 */
	public boolean selectStep(Settings setting) {
		boolean finished = true;
		for (TargetModel model : models.values()) {
			if (!model.finished) {
				model.selectNext(this, setting);
			}
			finished &= model.finished;
		}
		return finished;
	}

	public boolean isFinished() {
		for (TargetModel model : models.values()) {
			if (!model.finished) {
				return false;
			}
		}
		return true;
	}

	double[] getSeries(FieldID id) {
		double[] s = series.get(id);
		if (s == null) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, id.toString());
		}
		return s;
	}

	public VarList getVarList() {
		return varList;
	}

	public int getNumberOfTimePoints() {
		return numberOfTimePoints;
	}

	/**
	 * @return the dimension values and the metric name of each series, in the order read
	 */
	public Map<FieldID, List<String>> getNames() {
		return names;
	}

	public Map<FieldID, TargetModel> getModels() {
		return models;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObject(VarList.class, varList, out);
		out.writeInt(numberOfTimePoints);
		out.writeInt(names.size());
		for (Map.Entry<FieldID, List<String>> e : names.entrySet()) {
			ACSerializationUtils.writeString(e.getKey().toString(), out);
			out.writeInt(e.getValue().size());
			for (String s : e.getValue()) {
				ACSerializationUtils.writeString(s, out);
			}
			double[] data = series.get(e.getKey());
			out.writeBoolean(data != null);
			if (data != null) {
				ACSerializationUtils.writeDoubleArray(data, out);
			}
		}
		out.writeInt(models.size());
		for (TargetModel model : models.values()) {
			model.writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		varList = ACSerializationUtils.readObject(VarList.class, in);
		numberOfTimePoints = in.readInt();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			FieldID id = new FieldID(ACSerializationUtils.readString(in));
			int m = in.readInt();
			List<String> parts = new ArrayList<String>(m);
			for (int j = 0; j < m; j++) {
				parts.add(ACSerializationUtils.readString(in));
			}
			names.put(id, parts);
			if (in.readBoolean()) {
				series.put(id, ACSerializationUtils.readDoubleArray(in));
			}
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			TargetModel model = new TargetModel();
			model.readObject(in);
			models.put(model.target, model);
		}
		return this;
	}

	/**
	 * The model of one target series.
	 */
	public static class TargetModel implements ACSerializable {

		private FieldID target;
		private List<FieldID> candidates = new ArrayList<FieldID>();
		private List<FieldID> predictors = new ArrayList<FieldID>();
		private boolean finished = false;
		private int lag = 0;
		/** the intercept, then the coefficients of lags 1..L of each predictor in order */
		private double[] coefficients = new double[0];
		/** the covariance matrix of the coefficients, row by row */
		private double[] covariance = new double[0];
		private double rss = 0;
		private double tss = 0;
		private int numberOfRows = 0;

		public FieldID getTarget() {
			return target;
		}

		public List<FieldID> getPredictors() {
			return predictors;
		}

		public double[] getCoefficients() {
			return coefficients;
		}

		public double[] getCovariance() {
			return covariance;
		}

		public int getLag() {
			return lag;
		}

		public double getRSS() {
			return rss;
		}

		public int getNumberOfRows() {
			return numberOfRows;
		}

		public int getDf() {
			return numberOfRows - coefficients.length;
		}

		public double getMSE() {
			return getDf() > 0 ? rss / getDf() : Double.NaN;
		}

		public double getRSquared() {
			return tss > 0 ? 1 - rss / tss : Double.NaN;
		}

		/**
		 * @return the prediction of the target at t from the values before t, NaN when a value it
		 *         needs is missing; a lag whose coefficient is 0 needs no value
		 */
		public double predict(Map<FieldID, double[]> values, int t) {
			if (t < lag) {
				return Double.NaN;
			}
			double y = coefficients[0];
			for (int j = 0; j < predictors.size(); j++) {
				double[] x = values.get(predictors.get(j));
				for (int l = 1; l <= lag; l++) {
					double b = coefficients[1 + j * lag + l - 1];
					if (b != 0) {
						y += x == null || t - l >= x.length ? Double.NaN : b * x[t - l];
					}
				}
			}
			return y;
		}

		/**
		 * @return the coefficient of lag l of predictor j
		 */
		public double getCoefficient(int j, int l) {
			return coefficients[1 + j * lag + l - 1];
		}

		/**
		 * Fits the model of the target on the lags of the given predictors.
		 *
		 * @throws ACException when no time point has the values the fit needs
		 */
		public static TargetModel fit(FieldID target, List<FieldID> predictors, Map<FieldID, double[]> series,
				int maxLag, double epsilon2) {
			ModelManager data = new ModelManager();
			data.series.putAll(series);
			TargetModel model = new TargetModel();
			model.target = target;
			model.predictors.addAll(predictors);
			model.finished = true;
			model.fit(data, maxLag, epsilon2);
			return model;
		}

		/**
		 * Reads the model from its TCMXML entry, as {@link com.qualara.ac.tcm.modeling.output.ExporterHelper}
		 * writes it.
		 *
		 * @return the model, or null when the series is no target
		 */
		public static TargetModel read(InputStream is) {
			TargetModel m = null;
			try {
				XMLStreamReader r = XmlUtils.newInputFactory().createXMLStreamReader(is);
				List<Double> b = new ArrayList<Double>();
				String id = null;
				double mse = Double.NaN;
				int df = 0;
				while (r.hasNext()) {
					if (r.next() != XMLStreamConstants.START_ELEMENT) {
						continue;
					}
					String name = r.getLocalName();
					if ("Series".equals(name)) {
						id = r.getAttributeValue(null, "id");
					} else if ("Model".equals(name)) {
						m = new TargetModel();
						m.target = new FieldID(id);
						m.finished = true;
						m.lag = Integer.parseInt(r.getAttributeValue(null, "maxLag"));
						mse = Double.parseDouble(r.getAttributeValue(null, "mse"));
						df = Integer.parseInt(r.getAttributeValue(null, "df"));
					} else if ("Intercept".equals(name)) {
						b.add(Double.parseDouble(r.getAttributeValue(null, "value")));
					} else if ("Predictor".equals(name)) {
						m.predictors.add(new FieldID(r.getAttributeValue(null, "id")));
					} else if ("Coefficient".equals(name)) {
						b.add(Double.parseDouble(r.getAttributeValue(null, "value")));
					}
				}
				if (m != null) {
					m.coefficients = new double[b.size()];
					for (int i = 0; i < b.size(); i++) {
						m.coefficients[i] = b.get(i);
					}
					m.numberOfRows = df + b.size();
					m.rss = mse * df;
				}
			} catch (XMLStreamException | RuntimeException e) {
				throw new ACException(e, Messages.INVALID_TCM_XML);
			} finally {
				IOUtils.close(is);
			}
			return m;
		}

		void selectNext(ModelManager data, Settings setting) {
			double scale = Math.max(tss, Double.MIN_NORMAL);
			if (rss <= 1e-12 * scale) {
				finished = true;
				return;
			}
			FieldID best = null;
			Fit bestFit = null;
			for (FieldID c : candidates) {
				List<FieldID> trial = new ArrayList<FieldID>(predictors);
				trial.add(c);
				Fit fit = Fit.fit(data.getSeries(target), data, trial, setting.getMaxLag(), setting.getEpsilon2());
				if (fit != null && fit.rows > fit.coefficients.length && (bestFit == null || fit.rss < bestFit.rss)) {
					best = c;
					bestFit = fit;
				}
			}
			if (bestFit == null || (rss - bestFit.rss) <= setting.getEpsilon() * rss) {
				finished = true;
				return;
			}
			predictors.add(best);
			candidates.remove(best);
			set(bestFit, setting.getMaxLag());
			if (predictors.size() >= setting.getMaxNumberOfPredictor() || candidates.isEmpty()
					|| rss <= 1e-12 * scale) {
				finished = true;
			}
		}

		void fit(ModelManager data, int maxLag, double epsilon2) {
			Fit fit = Fit.fit(data.getSeries(target), data, predictors, maxLag, epsilon2);
			if (fit == null) {
				throw new ACException(Messages.NO_ENOUGH_TIME_POINTS, target.toString(), maxLag);
			}
			set(fit, maxLag);
		}

		private void set(Fit fit, int maxLag) {
			lag = maxLag;
			coefficients = fit.coefficients;
			covariance = fit.covariance;
			rss = fit.rss;
			tss = fit.tss;
			numberOfRows = fit.rows;
		}

		@Override
		public void writeObject(DataOutput out) throws IOException {
			ACSerializationUtils.writeString(target.toString(), out);
			writeIds(candidates, out);
			writeIds(predictors, out);
			out.writeBoolean(finished);
			out.writeInt(lag);
			ACSerializationUtils.writeDoubleArray(coefficients, out);
			ACSerializationUtils.writeDoubleArray(covariance, out);
			out.writeDouble(rss);
			out.writeDouble(tss);
			out.writeInt(numberOfRows);
		}

		@Override
		public Object readObject(DataInput in) throws IOException {
			target = new FieldID(ACSerializationUtils.readString(in));
			candidates = readIds(in);
			predictors = readIds(in);
			finished = in.readBoolean();
			lag = in.readInt();
			coefficients = ACSerializationUtils.readDoubleArray(in);
			covariance = ACSerializationUtils.readDoubleArray(in);
			rss = in.readDouble();
			tss = in.readDouble();
			numberOfRows = in.readInt();
			return this;
		}

		private static void writeIds(List<FieldID> ids, DataOutput out) throws IOException {
			out.writeInt(ids.size());
			for (FieldID id : ids) {
				ACSerializationUtils.writeString(id.toString(), out);
			}
		}

		private static List<FieldID> readIds(DataInput in) throws IOException {
			int n = in.readInt();
			List<FieldID> ids = new ArrayList<FieldID>(n);
			for (int i = 0; i < n; i++) {
				ids.add(new FieldID(ACSerializationUtils.readString(in)));
			}
			return ids;
		}
	}

	/**
	 * A least squares fit of a target on the lags of its predictors, through the normal equations.
	 */
	static class Fit {
		double[] coefficients;
		double[] covariance;
		double rss;
		double tss;
		int rows;

		/**
		 * @return the fit, or null when no time point has all the values it needs
		 */
		static Fit fit(double[] y, ModelManager data, List<FieldID> predictors, int maxLag, double epsilon2) {
			int k = 1 + predictors.size() * maxLag;
			double[][] xs = new double[predictors.size()][];
			for (int j = 0; j < xs.length; j++) {
				xs[j] = data.getSeries(predictors.get(j));
			}
			double[][] xtx = new double[k][k];
			double[] xty = new double[k];
			double[] row = new double[k];
			double sumY = 0, sumY2 = 0;
			int n = 0;
			for (int t = maxLag; t < y.length; t++) {
				if (!fill(row, y, xs, t, maxLag)) {
					continue;
				}
				n++;
				sumY += y[t];
				sumY2 += y[t] * y[t];
				for (int a = 0; a < k; a++) {
					xty[a] += row[a] * y[t];
					for (int b = 0; b < k; b++) {
						xtx[a][b] += row[a] * row[b];
					}
				}
			}
			if (n == 0) {
				return null;
			}
			double[][] inv = invert(xtx, epsilon2);
			Fit fit = new Fit();
			fit.rows = n;
			fit.coefficients = new double[k];
			for (int a = 0; a < k; a++) {
				for (int b = 0; b < k; b++) {
					fit.coefficients[a] += inv[a][b] * xty[b];
				}
			}
			double mean = sumY / n;
			fit.tss = Math.max(0, sumY2 - n * mean * mean);
			for (int t = maxLag; t < y.length; t++) {
				if (fill(row, y, xs, t, maxLag)) {
					double e = y[t];
					for (int a = 0; a < k; a++) {
						e -= row[a] * fit.coefficients[a];
					}
					fit.rss += e * e;
				}
			}
			double mse = n > k ? fit.rss / (n - k) : 0;
			fit.covariance = new double[k * k];
			for (int a = 0; a < k; a++) {
				for (int b = 0; b < k; b++) {
					fit.covariance[a * k + b] = mse * inv[a][b];
				}
			}
			return fit;
		}

		/**
		 * Fills the row of time point t: 1, then lags 1..L of each predictor.
		 *
		 * @return false when a value is missing
		 */
		private static boolean fill(double[] row, double[] y, double[][] xs, int t, int maxLag) {
			if (Double.isNaN(y[t])) {
				return false;
			}
			row[0] = 1;
			int c = 1;
			for (double[] x : xs) {
				for (int l = 1; l <= maxLag; l++) {
					double v = t - l < x.length ? x[t - l] : Double.NaN;
					if (Double.isNaN(v)) {
						return false;
					}
					row[c++] = v;
				}
			}
			return true;
		}

		/**
		 * Inverts a symmetric matrix by sweeping; a column whose pivot falls below epsilon2 times
		 * its diagonal is redundant and gets zero rows and columns.
		 */
		static double[][] invert(double[][] m, double epsilon2) {
			int k = m.length;
			double[][] a = new double[k][];
			double[] diag = new double[k];
			for (int i = 0; i < k; i++) {
				a[i] = m[i].clone();
				diag[i] = m[i][i];
			}
			boolean[] swept = new boolean[k];
			for (int p = 0; p < k; p++) {
				double pivot = a[p][p];
				if (diag[p] <= 0 || pivot <= epsilon2 * diag[p]) {
					continue;
				}
				swept[p] = true;
				for (int i = 0; i < k; i++) {
					if (i == p) {
						continue;
					}
					for (int j = 0; j < k; j++) {
						if (j != p) {
							a[i][j] -= a[i][p] * a[p][j] / pivot;
						}
					}
				}
				for (int i = 0; i < k; i++) {
					if (i != p) {
						a[i][p] /= pivot;
						a[p][i] /= pivot;
					}
				}
				a[p][p] = -1 / pivot;
			}
			double[][] inv = new double[k][k];
			for (int i = 0; i < k; i++) {
				for (int j = 0; j < k; j++) {
					inv[i][j] = swept[i] && swept[j] ? -a[i][j] : 0;
				}
			}
			return inv;
		}
	}
}
