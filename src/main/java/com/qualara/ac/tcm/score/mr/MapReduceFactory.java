/*
 * Runs the scoring map and reduce tasks for every job except re-estimation. Input records are
 * turned into numeric series keyed by their encoded dimension and metric codes, and the target
 * models are read from the model container. The job type in the shared data then selects output,
 * fit or forecast. Forecasting extends each series with the steps already forecast, predicts step
 * by step and feeds each step back into the next. Output and fit replace each record's value list
 * with the extended series and can add lower and upper bound records.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager.TargetModel;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.ForecastMultiStepsResult;
import com.qualara.ac.tcm.score.mapper.ForecastOneStepResult;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.reducer.ForecastReducer;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;

/**
 * The work of the scoring map and reduce tasks but re-estimation, as the shared data of the job
 * says:
 * <ul>
 * <li>forecast: the value of each target at the next step past the data (or at every remaining
 * step), from the lags of its predictors, with the values forecast in earlier steps; its variance
 * is the model's mean squared error plus the squared coefficients times the variances of the
 * forecast predictor values it uses;</li>
 * <li>output: the series of the data, their values followed by their forecasts;</li>
 * <li>fit: the one-step predictions of each target within the data, followed by its forecasts,
 * and its status.</li>
 * </ul>
 * With the forecast interval, the lower and upper bounds of the forecasts of each target follow
 * its series, under the metric values "$TSLCI-" and "$TSUCI-" with the metric.
 */
public class MapReduceFactory {

	public static Traversable<? extends RecordChannel> createMapRecordChannelOutput(TCMScoreSettings settings,
			VarList inputVarList, TargetPredictorGraph graph, RecordChannel inputRecord, RecordChannel sharedData,
			RecordChannel instructions, ReadableContainer container, VarList builtModelVarList) {
		// Without a shared data channel a default shared data object is used; otherwise only the
		// first record of that channel is read and deserialized.
		TCMScoreSharedData shared = sharedData == null ? new TCMScoreSharedData()
				: ACSerializationUtils.readObject(TCMScoreSharedData.class, sharedData.getRecordIterator().next());
		return score(settings, inputVarList, graph, inputRecord, shared, container, builtModelVarList);
	}

	/**
	 * Runs the job of the shared data over the series of the records.
	 */
	static Traversable<? extends RecordChannel> score(TCMScoreSettings settings, VarList inputVarList,
			TargetPredictorGraph graph, RecordChannel inputRecord, TCMScoreSharedData shared,
			ReadableContainer container, VarList builtModelVarList) {
		// The fit gets extra forecast points only when forecasting is on; with forecasting off,
		// span is 0 and the fit covers just the data.
		int span = settings.isForecast() ? settings.getForecastSpan() : 0;
		Map<FieldID, Record> records = new LinkedHashMap<FieldID, Record>();
		Map<FieldID, double[]> series = readSeries(settings, inputVarList, builtModelVarList, inputRecord, records);
		// The output job needs no models, only each series extended by the shared forecasts and,
		// optionally, its bound series.
		if (shared.isOutput() && shared.getJobType() != MRJobType.FIT) {
			Map<FieldID, double[]> values = extend(series, shared, settings.getForecastSpan());
			return AFUtils.toTraversable(new RecordChannel[] { seriesChannel("scoreOutputChannel", settings,
					inputVarList, withBounds(settings, inputVarList, shared, records, values), values,
					settings.getForecastSpan()) });
		}
		// Models are read only for the fit and forecast jobs; a missing or unreadable entry aborts
		// with ACException.
		Map<FieldID, TargetModel> models = readModels(container, TCMScoreUtils.getEntryNameList(graph, settings,
				settings.getForecastSpan(), 1));
		if (shared.getJobType() == MRJobType.FIT) {
			Map<FieldID, double[]> fitted = new LinkedHashMap<FieldID, double[]>();
			Map<String, ACSerializable> status = new LinkedHashMap<String, ACSerializable>();
			Map<FieldID, Record> targetRecords = new LinkedHashMap<FieldID, Record>();
			for (Map.Entry<FieldID, TargetModel> e : models.entrySet()) {
				double[] y = series.get(e.getKey());
				// A target with no series among the records cannot be fitted, so the task fails
				// instead of writing a partial fit.
				if (y == null) {
					throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, e.getKey().toString());
				}
				double[] f = new double[y.length + span];
				boolean any = false;
				// These are in-sample predictions at each data position; the status is OK when at
				// least one of them is a number, and otherwise reports not enough predictor data.
				for (int t = 0; t < y.length; t++) {
					f[t] = e.getValue().predict(series, t);
					any |= !Double.isNaN(f[t]);
				}
				// The forecast part is copied from the shared data, so it holds the forecasts
				// gathered before this job.
				for (int s = 0; s < span; s++) {
					f[y.length + s] = shared.getValue(e.getKey(), s);
				}
				fitted.put(e.getKey(), f);
				targetRecords.put(e.getKey(), records.get(e.getKey()));
				status.put(e.getKey().toString(), new StatusResult(e.getKey(), any ? TCMScoreUtils.STATUS_OK
						: TCMScoreUtils.STATUS_NOT_ENOUGH_PREDICTOR_DATA));
			}
			return AFUtils.toTraversable(new RecordChannel[] {
					RecordChannelHelper.generateCustomRecordChannel("fitStatusRecordChannle", status),
					seriesChannel("fitOutputChannel", settings, inputVarList,
							withBounds(settings, inputVarList, shared, targetRecords, fitted), fitted, span) });
		}
		// Forecast job: one serializable result per target, keyed by the string form of its
		// FieldID.
		return AFUtils.toTraversable(new RecordChannel[] { RecordChannelHelper.generateCustomRecordChannel(
				"forecastResultsChannel", forecast(settings, models, series, shared)) });
	}

	/**
	 * Forecasts the targets at the next step, or at all remaining steps in one job.
	 */
	static Map<String, ACSerializable> forecast(TCMScoreSettings settings, Map<FieldID, TargetModel> models,
			Map<FieldID, double[]> series, TCMScoreSharedData shared) {
		// Steps run from the number already forecast up to the span in multi-step mode, or cover
		// only the next step otherwise. For example, with span 5 and 2 steps done, multi-step runs
		// steps 2 to 4 and single-step runs only step 2.
		int span = settings.getForecastSpan();
		int first = shared.getForecastedSteps();
		int last = settings.isMultiStpesForecast() ? span : first + 1;
		Map<FieldID, double[]> values = extend(series, shared, span);
		Map<FieldID, double[]> variances = new LinkedHashMap<FieldID, double[]>();
		// Forecast step s sits at time index points + s, where points is the length of the longest
		// series.
		int points = 0;
		for (double[] s : series.values()) {
			points = Math.max(points, s.length);
		}
		// Variance arrays hold 0 at the data positions and the shared variances at the steps
		// already forecast, so observed values add no uncertainty to later forecasts.
		for (FieldID id : values.keySet()) {
			double[] v = new double[points + span];
			for (int s = 0; s < first; s++) {
				v[points + s] = shared.getVariance(id, s);
			}
			variances.put(id, v);
		}
		Map<FieldID, double[]> forecasts = new LinkedHashMap<FieldID, double[]>();
		Map<FieldID, double[]> forecastVariances = new LinkedHashMap<FieldID, double[]>();
		for (int step = first; step < last; step++) {
			int t = points + step;
			for (Map.Entry<FieldID, TargetModel> e : models.entrySet()) {
				TargetModel m = e.getValue();
				// The forecast variance is the model's MSE plus b² times the variance of each
				// lagged predictor value. For example, MSE 2 and one predictor with coefficient
				// 0.5 at lag 1, whose previous step had variance 4, gives 2 + 0.25·4 = 3. At step
				// 0 that lag falls on data, so the variance is just the MSE.
				double var = m.getMSE();
				for (int j = 0; j < m.getPredictors().size(); j++) {
					double[] xv = variances.get(m.getPredictors().get(j));
					// A predictor with no series among the records (xv is null) adds nothing to
					// the variance.
					for (int l = 1; l <= m.getLag() && xv != null; l++) {
						double b = m.getCoefficient(j, l);
						var += b * b * xv[t - l];
					}
				}
				// Each target's arrays are created once and sized for this call's steps, last -
				// first entries.
				if (!forecasts.containsKey(e.getKey())) {
					forecasts.put(e.getKey(), new double[last - first]);
					forecastVariances.put(e.getKey(), new double[last - first]);
				}
				forecasts.get(e.getKey())[step - first] = m.predict(values, t);
				forecastVariances.get(e.getKey())[step - first] = var;
			}
			// the forecasts of this step feed the next ones
			for (FieldID id : models.keySet()) {
				// Only targets that have a series among the records are fed back. Every model
				// predicts a step before any value is written, so a step's forecasts do not depend
				// on the order of the models.
				if (values.containsKey(id)) {
					values.get(id)[t] = forecasts.get(id)[step - first];
					variances.get(id)[t] = forecastVariances.get(id)[step - first];
				}
			}
		}
		Map<String, ACSerializable> result = new LinkedHashMap<String, ACSerializable>();
		for (Map.Entry<FieldID, TargetModel> e : models.entrySet()) {
			double[] f = forecasts.get(e.getKey());
			// A single NaN among this call's forecasts marks the target as lacking predictor data.
			boolean ok = true;
			for (double v : f) {
				ok &= !Double.isNaN(v);
			}
			int code = ok ? TCMScoreUtils.STATUS_OK : TCMScoreUtils.STATUS_NOT_ENOUGH_PREDICTOR_DATA;
			TargetModel m = e.getValue();
			// Multi-step results carry the forecast and variance of every step; one-step results
			// carry only the step just forecast.
			if (settings.isMultiStpesForecast()) {
				result.put(e.getKey().toString(), new ForecastMultiStepsResult(e.getKey(), code, m.getLag(), f,
						forecastVariances.get(e.getKey()), m.getDf()));
			} else {
				result.put(e.getKey().toString(), new ForecastOneStepResult(e.getKey(), code, m.getLag(), 1.0, f[0],
						forecastVariances.get(e.getKey())[0], m.getDf()));
			}
		}
		return result;
	}

	public static ContainerChannel createMapContainerChannelOutput(TCMScoreSettings settings, ComponentContext context,
			VarList inputVarList, VarList builtModelVarList, RecordChannel inputRecord, RecordChannel instructions,
			ReadableContainer container, ReadableContainer tsdpContainer) {
		// only the re-estimation writes containers
		return null;
	}

	/**
	 * Joins the forecasts of the map tasks, one a target; given the series themselves (the
	 * data-parallel mode), runs the job of the shared data over them as a map task does.
	 */
	public static Traversable<? extends RecordChannel> createReduceOutput(TCMScoreSettings settings, VarList inputVarList,
			RecordChannel inputRecordChannel, TCMScoreSharedData sharedData, TargetPredictorGraph graph,
			ReadableContainer container, VarList builtModelVarList) {
		// All records are buffered: the first record decides the mode, and the series path then
		// has to iterate over them again.
		final List<Record> records = new ArrayList<Record>();
		RecordIterator it = inputRecordChannel.getRecordIterator();
		while (it.hasNext()) {
			records.add(it.next());
		}
		// An opaque first field means serialized map results, which ForecastReducer merges. An
		// empty input also takes this path and returns the reducer's result for no records.
		if (records.isEmpty() || records.get(0).getField(0).getDataType() == DataVal.DataType.OPAQUE) {
			final Iterator<Record> rit = records.iterator();
			ForecastReducer reducer = new ForecastReducer();
			reducer.merge(new RecordIterator() {
				public boolean hasNext() {
					return rit.hasNext();
				}

				public Record next() {
					return rit.next();
				}

				public float getProgress() {
					return 0;
				}
			});
			return AFUtils.toTraversable(new RecordChannel[] {
					RecordChannelHelper.generateCustomRecordChannel("forecastResultsChannel", reducer.getResult()) });
		}
		// Without given variables, they are derived from the channel's data model.
		VarList vars = inputVarList != null ? inputVarList : VarListHelper.createVarList(inputRecordChannel.getDataModel());
		// A negative value field index means the field positions are not yet resolved; they are
		// looked up by name and stored in the settings.
		if (settings.getValueFieldIndex() < 0) {
			settings.setDimensionMetricFieldIndex(Utility.getVarIndex(vars, settings.getDimFieldList()),
					Utility.getVarIndex(vars, settings.getMetricField()));
			settings.setValueFieldIndex(Utility.getVarIndex(vars, settings.getValueField()));
		}
		// A missing shared data object falls back to a default one, as in the map task.
		return score(settings, vars, graph, new RecordListChannel(inputRecordChannel, records),
				sharedData == null ? new TCMScoreSharedData() : sharedData, container, builtModelVarList);
	}

	/**
	 * A channel over records already read.
	 */
	private static class RecordListChannel implements RecordChannel {
		private final RecordChannel channel;
		private final List<Record> records;

		RecordListChannel(RecordChannel channel, List<Record> records) {
			this.channel = channel;
			this.records = records;
		}

		public String getName() {
			return channel.getName();
		}

		public DataModel getDataModel() {
			return channel.getDataModel();
		}

		/**
		 * Each call starts a fresh iterator over the buffered list, so the records can be read
		 * more than once; the name and data model come from the wrapped channel.
		 */
		public RecordIterator getRecordIterator() {
			final Iterator<Record> it = records.iterator();
			return new RecordIterator() {
				public boolean hasNext() {
					return it.hasNext();
				}

				public Record next() {
					return it.next();
				}

				public float getProgress() {
					return 0;
				}
			};
		}
	}

	/**
	 * @return the models of the targets, read from their entries
	 */
	static Map<FieldID, TargetModel> readModels(ReadableContainer container, List<String> targets) {
		Map<FieldID, TargetModel> models = new LinkedHashMap<FieldID, TargetModel>();
		container.open();
		try {
			// Models keep the order of the target names, and the container is closed in every
			// case, including when an entry is missing.
			for (String target : targets) {
				FieldID id = TCMScoreUtils.getFieldIDFromStr(target);
				ContainerReadEntry entry = container.getEntry(id + ".xml");
				// A missing entry and a model that reads as null both end in the same ACException.
				TargetModel model = entry == null ? null : TargetModel.read(entry.getData());
				if (model == null) {
					throw new ACException(Messages.INVALID_TCM_XML);
				}
				models.put(id, model);
			}
		} finally {
			IOUtils.close(container);
		}
		return models;
	}

	/**
	 * @return the series of the records, coded as the model's data codes them; each record is kept
	 *         under its series
	 */
	static Map<FieldID, double[]> readSeries(TCMScoreSettings settings, VarList inputVarList, VarList builtModelVarList,
			RecordChannel input, Map<FieldID, Record> records) {
		Map<FieldID, double[]> series = new LinkedHashMap<FieldID, double[]>();
		int[] index = settings.getDimensionMetricFieldIndex();
		RecordIterator it = input.getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			int[] codes = new int[index.length];
			boolean known = true;
			// Codes of the dimension and metric fields are taken as numbers when the data is
			// already encoded, and otherwise encoded with the built model's variable of the same
			// name. A NaN code stops the loop, and the record is dropped.
			for (int i = 0; i < index.length && known; i++) {
				DataVal v = r.getField(index[i]);
				double code = settings.isDataEncoded() ? ((Number) v.getUnderlyingValue()).doubleValue()
						: builtModelVarList.getVar(inputVarList.getVar(index[i]).getName()).getEncoder().encode(v);
				known = !Double.isNaN(code);
				codes[i] = (int) code;
			}
			if (!known) {
				continue;
			}
			ListVal list = (ListVal) r.getField(settings.getValueFieldIndex());
			double[] values = new double[list.size()];
			for (int i = 0; i < values.length; i++) {
				DataVal v = list.getElement(i);
				// Null elements and null values both become NaN.
				values[i] = v == null || v.isNull() ? Double.NaN : ((Number) v.getUnderlyingValue()).doubleValue();
			}
			FieldID id = new FieldID(codes);
			// A later record with the same codes replaces the earlier one, both in the series and
			// in the records.
			series.put(id, values);
			records.put(id, r);
		}
		return series;
	}

	/**
	 * @return the records with, after each target forecast, its lower and upper bounds at the
	 *         confidence level (NaN before the forecasts), whose values are put among the given ones:
	 *         the forecast less and plus the t quantile of the model's degrees of freedom times the
	 *         square root of the forecast variance
	 */
	static Map<FieldID, Record> withBounds(TCMScoreSettings settings, VarList inputVarList, TCMScoreSharedData shared,
			Map<FieldID, Record> records, Map<FieldID, double[]> values) {
		// Without forecasting or a forecast interval, the records and values are returned
		// unchanged.
		if (!settings.isForecast() || !shared.isForecastInterval()) {
			return records;
		}
		// The metric is the last of the dimension and metric fields; bound records differ from
		// their series only in this field.
		final int metric = settings.getDimensionMetricFieldIndex()[settings.getDimensionMetricFieldIndex().length - 1];
		Encoder encoder = TCMScoreUtils.createOutputVarList(settings, inputVarList).getVar(metric).getEncoder();
		int span = settings.getForecastSpan();
		Map<FieldID, Record> result = new LinkedHashMap<FieldID, Record>();
		for (Map.Entry<FieldID, Record> e : records.entrySet()) {
			result.put(e.getKey(), e.getValue());
			double[] forecasts = shared.getForecastedValues().get(e.getKey());
			if (forecasts == null) {
				continue;
			}
			// The first element of the shared forecast values array is used as the degrees of
			// freedom, and 0 or below falls back to the standard normal. For example, confidence
			// level 0.95 gives probability 0.975, and with the normal q ≈ 1.96.
			double df = forecasts[0];
			double q = (df > 0 ? new TDistribution(df) : new NormalDistribution())
					.inverseCumulativeProbability(0.5 + settings.getConfidenceLevel() / 2);
			// n is the number of data points: the length of the extended values less the span.
			int n = values.get(e.getKey()).length - span;
			// sign -1 builds the lower bound and +1 the upper, so each series is followed by its
			// lower record and then its upper record.
			for (int sign = -1; sign <= 1; sign += 2) {
				double[] bound = new double[n + span];
				// Data positions stay NaN and become null values in the output.
				Arrays.fill(bound, Double.NaN);
				for (int s = 0; s < span; s++) {
					// For example, a forecast of 10 with variance 4 and q 1.96 gives a lower bound
					// of 10 - 3.92 = 6.08 and an upper bound of 13.92.
					bound[n + s] = shared.getValue(e.getKey(), s) + sign * q * Math.sqrt(shared.getVariance(e.getKey(), s));
				}
				final Record in = e.getValue();
				StringVal name = TCMScoreUtils.boundMetric(sign < 0, in.getField(metric));
				int code = (int) encoder.encodeConst(name);
				// The metric field holds the code when the data is encoded and the name otherwise,
				// matching how readSeries reads that field.
				final DataVal metricVal = settings.isDataEncoded() ? new IntVal(code) : name;
				int[] codes = e.getKey().getDimMetricValue().clone();
				codes[codes.length - 1] = code;
				FieldID id = new FieldID(codes);
				// The wrapper record shares every field with the original except the metric.
				result.put(id, new Record() {
					public DataVal getField(int pos) {
						return pos == metric ? metricVal : in.getField(pos);
					}

					public int getNumFields() {
						return in.getNumFields();
					}
				});
				// The values map is changed in place, so seriesChannel finds a series under the
				// key of each bound record.
				values.put(id, bound);
			}
		}
		return result;
	}

	/**
	 * @return the series followed by the steps forecast so far, NaN for the steps to come
	 */
	static Map<FieldID, double[]> extend(Map<FieldID, double[]> series, TCMScoreSharedData shared, int span) {
		Map<FieldID, double[]> values = new LinkedHashMap<FieldID, double[]>();
		for (Map.Entry<FieldID, double[]> e : series.entrySet()) {
			int n = e.getValue().length;
			double[] v = Arrays.copyOf(e.getValue(), n + span);
			for (int s = 0; s < span; s++) {
				// Shared values fill the steps already forecast, or every step in output mode, and
				// the rest stay NaN. For example, with n = 10, span 3, one step done and no
				// output: v[10] is set, while v[11] and v[12] are NaN.
				v[n + s] = s < shared.getForecastedSteps() || shared.isOutput() ? shared.getValue(e.getKey(), s) : Double.NaN;
			}
			values.put(e.getKey(), v);
		}
		return values;
	}

	/**
	 * @return a channel of the records with their values replaced by the given ones
	 */
	private static RecordChannel seriesChannel(final String name, final TCMScoreSettings settings,
			final VarList inputVarList, final Map<FieldID, Record> records, final Map<FieldID, double[]> values,
			final int extraPoints) {
		// The output variables are built once here; the data model uses them only when extra
		// points are added.
		final VarList outputVarList = TCMScoreUtils.createOutputVarList(settings, inputVarList);
		return new RecordChannel() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public DataModel getDataModel() {
				OutDataModelHelper helper = new OutDataModelHelper();
				helper.buildOutputDataModel(settings, extraPoints > 0 ? outputVarList : inputVarList);
				return helper.getOutputDataModel();
			}

			@Override
			public RecordIterator getRecordIterator() {
				final Iterator<Map.Entry<FieldID, Record>> it = records.entrySet().iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						Map.Entry<FieldID, Record> e = it.next();
						final Record in = e.getValue();
						List<DataVal> list = new ArrayList<DataVal>();
						// Each series becomes a REAL list in which NaN turns into a null value;
						// every record needs a series under its key in values.
						for (double v : values.get(e.getKey())) {
							list.add(Double.isNaN(v) ? RealVal.makeNull() : new RealVal(v));
						}
						final ListVal out = new ListVal(DataVal.DataType.REAL, list);
						return new Record() {
							public DataVal getField(int pos) {
								// Only the value field is replaced; every other field comes from
								// the input record.
								return pos == settings.getValueFieldIndex() ? out : in.getField(pos);
							}

							public int getNumFields() {
								return in.getNumFields();
							}
						};
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}
}
