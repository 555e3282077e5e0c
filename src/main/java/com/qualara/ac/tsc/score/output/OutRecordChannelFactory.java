package com.qualara.ac.tsc.score.output;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The scored series as records: one record a series, with its dimensions, its metric value (the
 * scored metrics such as "$TS1-sales" among them) and its values as a list.
 */
public class OutRecordChannelFactory {

	/** The name of the channel of the scored records. */
	public static final String SCORE_CHANNEL = "scoreRecordChannel";

	/**
	 * Puts a series of the input among the scores, under its own metric value, padded with missing
	 * values to the output length.
	 */
	public static void putInputData(TSScoreSettings settings, VarList varList, FieldID fid, double[] recordValue,
			Map<FieldID, double[]> scoreResults) {
		VarList outputVarList = ScoreUtils.createOutputVarList(settings, varList);
		int metricIndex = varList.indexOf(settings.getMetricField());
		int length = ScoreUtils.getListVariableElementCount(outputVarList, varList.indexOf(settings.getValueField()));
		int[] codes = fid.getDimMetricValue().clone();
		codes[codes.length - 1] = ScoreUtils.getNewMetricEncodedValue(varList, outputVarList, metricIndex, codes[codes.length - 1], null, null);
		double[] values = new double[length];
		Arrays.fill(values, Double.NaN);
		System.arraycopy(recordValue, 0, values, 0, Math.min(length, recordValue.length));
		scoreResults.put(new FieldID(codes), values);
	}

	/**
	 * Puts a series of the input, followed by its forecasts, among the scores, as
	 * {@link #putInputData} does.
	 */
	public static void putInputDataWithForecastValue(TSScoreSettings settings, VarList varList, FieldID fid, double[] recordValue,
			Map<FieldID, double[]> scoreResults) {
		putInputData(settings, varList, fid, recordValue, scoreResults);
	}

	/**
	 * @return the records of the scores, in the fields of the output variables
	 */
	public static RecordChannel createRecordChannel(final TSScoreSettings settings, Map<FieldID, double[]> scoreResults,
			final VarList outputVarList) {
		final List<Record> records = new ArrayList<Record>(scoreResults.size());
		int valuesIndex = outputVarList.indexOf(settings.getValueField());
		int metricIndex = outputVarList.indexOf(settings.getMetricField());
		int[] dimMetric = dimMetricIndexes(outputVarList, valuesIndex, metricIndex);
		for (Map.Entry<FieldID, double[]> entry : scoreResults.entrySet()) {
			int[] codes = entry.getKey().getDimMetricValue();
			List<DataVal> vals = new ArrayList<DataVal>(outputVarList.size());
			for (int i = 0; i < outputVarList.size(); i++) {
				vals.add(null);
			}
			for (int i = 0; i < dimMetric.length && i < codes.length; i++) {
				Encoder encoder = outputVarList.getVar(dimMetric[i]).getEncoder();
				vals.set(dimMetric[i], settings.isDataEncoded() ? new IntVal(codes[i]) : encoder.decode(codes[i]));
			}
			List<DataVal> list = new ArrayList<DataVal>(entry.getValue().length);
			for (double v : entry.getValue()) {
				list.add(Double.isNaN(v) ? RealVal.makeNull() : new RealVal(v));
			}
			vals.set(valuesIndex, new ListVal(DataVal.DataType.REAL, list));
			records.add(new RecordUtils.ListValsRecord(vals));
		}
		OutDataModelHelper helper = new OutDataModelHelper();
		helper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), outputVarList);
		final DataModel dataModel = helper.getOutputDataModel();
		return new RecordChannel() {
			@Override
			public String getName() {
				return SCORE_CHANNEL;
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}

			@Override
			public RecordIterator getRecordIterator() {
				final Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						return it.next();
					}

					@Override
					public float getProgress() {
						return it.hasNext() ? 0.5f : 1f;
					}
				};
			}
		};
	}

	/** The channel of the last valid points of the targets. */
	public static final String SEARCH_CHANNEL = "searchTimePointChannel";
	/** The channel of the series that the score mappers hand to the reducers. */
	public static final String SERIES_CHANNEL = "scoreSeriesChannel";

	/**
	 * The first pass of scoring: for each target in the data, the point after its last valid value
	 * (where its forecasts start), all in one group.
	 */
	public static Traversable<? extends RecordChannel> createDataParallelSearchTimePointMapOutChannel(TSScoreSettings settings,
			VarList inputVarList, VarList builtModelVarList, RecordChannel recordChannel) {
		List<Record> records = new ArrayList<Record>();
		Set<FieldID> targets = new HashSet<FieldID>(settings.getTargetList());
		FieldRecordIterator it = seriesIterator(settings, inputVarList, builtModelVarList, recordChannel);
		while (it.hasNext()) {
			FieldRecord record = it.next();
			if (targets.contains(record.getFieldID())) {
				double[] series = record.getSeriesData();
				int last = series.length - 1;
				while (last >= 0 && Double.isNaN(series[last])) {
					last--;
				}
				records.add(keyed("0", new TimeSeriesData(new double[] {last + 1})));
			}
		}
		return AFUtils.toTraversable(Collections.singletonList(channel(SEARCH_CHANNEL, opaqueModel(), records)).iterator());
	}

	/**
	 * The second pass of scoring, map side: the series of the targets, each keyed by the reduce
	 * group of its target, and the series of their predictors, keyed by the groups of the targets
	 * that use them and not scored there.
	 */
	public static Traversable<? extends RecordChannel> createDataParallelMapOutChannel(TSScoreSettings settings, VarList inputVarList,
			VarList builtModelVarList, RecordChannel recordChannel, RecordChannel sharedDataChannel, ReadableContainer tsContainer,
			ContainerParser conParser) {
		ScoreSharedData shared = ACSerializationUtils.readObject(ScoreSharedData.class, sharedDataChannel.getRecordIterator().next());
		List<Record> records = new ArrayList<Record>();
		Set<FieldID> targets = new HashSet<FieldID>(settings.getTargetList());
		FieldRecordIterator it = seriesIterator(settings, inputVarList, builtModelVarList, recordChannel);
		while (it.hasNext()) {
			FieldRecord record = it.next();
			String key = targets.contains(record.getFieldID()) ? shared.getKey(record.getFieldID().toString()) : null;
			if (key != null) {
				records.add(keyed(key, new ScoredSeries(record.getFieldID(), record.getSeriesData(), true)));
			}
			for (Map.Entry<String, List<String>> group : shared.getKeyTargetsInfo().entrySet()) {
				if (!group.getKey().equals(key) && usesPredictor(conParser, group.getValue(), record.getFieldID().toString())) {
					records.add(keyed(group.getKey(), new ScoredSeries(record.getFieldID(), record.getSeriesData(), false)));
				}
			}
		}
		return AFUtils.toTraversable(Collections.singletonList(channel(SERIES_CHANNEL, opaqueModel(), records)).iterator());
	}

	/**
	 * The reduce side of scoring: in the first pass the last valid points are passed on; in the
	 * second the series of the group are scored with their models.
	 */
	public static Traversable<? extends RecordChannel> createReduceOutputChannel(TSScoreSettings settings, VarList inputVarList,
			VarList builtModelVarList, RecordChannel inputRecordChannel, ScoreSharedData sharedData, ReadableContainer tsContainer,
			ContainerParser conParser) {
		List<Record> records = new ArrayList<Record>();
		RecordIterator it = inputRecordChannel == null ? null : inputRecordChannel.getRecordIterator();
		if (settings.getLastTargetValidPos() == -1) {
			while (it != null && it.hasNext()) {
				records.add(it.next());
			}
			return AFUtils.toTraversable(Collections.singletonList(channel(SEARCH_CHANNEL, opaqueModel(), records)).iterator());
		}
		VarList outputVarList = ScoreUtils.createOutputVarList(settings, builtModelVarList, inputVarList, true);
		Map<FieldID, double[]> scores = new LinkedHashMap<FieldID, double[]>();
		Map<FieldID, double[]> allSeries = new LinkedHashMap<FieldID, double[]>();
		List<FieldID> scored = new ArrayList<FieldID>();
		while (it != null && it.hasNext()) {
			ScoredSeries series = ACSerializationUtils.readObject(ScoredSeries.class, it.next());
			allSeries.put(series.getFieldID(), series.getValues());
			if (series.scored) {
				scored.add(series.getFieldID());
			}
		}
		for (FieldID fid : scored) {
			score(settings, builtModelVarList, outputVarList, fid, allSeries, conParser, scores);
		}
		return AFUtils.toTraversable(Collections.singletonList(createRecordChannel(settings, scores, outputVarList)).iterator());
	}

	/**
	 * Task parallel scoring: the mapper scores the targets of its instruction.
	 */
	public static Traversable<? extends RecordChannel> createTaskMapOutChannle(TSScoreSettings settings, VarList varList,
			MapInstruction instruction, RecordChannel recordChannel, ReadableContainer tsContainer, VarList builtModelVarList,
			ContainerParser conParser) {
		VarList outputVarList = ScoreUtils.createOutputVarList(settings, builtModelVarList, varList, true);
		Map<FieldID, double[]> scores = new LinkedHashMap<FieldID, double[]>();
		Map<FieldID, double[]> allSeries = new LinkedHashMap<FieldID, double[]>();
		FieldRecordIterator it = seriesIterator(settings, varList, builtModelVarList, recordChannel);
		while (it.hasNext()) {
			FieldRecord record = it.next();
			allSeries.put(record.getFieldID(), record.getSeriesData());
		}
		for (FieldID fid : allSeries.keySet()) {
			if (instruction.getEntryList().contains(fid.toString())) {
				score(settings, builtModelVarList, outputVarList, fid, allSeries, conParser, scores);
			}
		}
		return AFUtils.toTraversable(Collections.singletonList(createRecordChannel(settings, scores, outputVarList)).iterator());
	}

	/**
	 * @return whether a model of the targets has the predictor
	 */
	private static boolean usesPredictor(ContainerParser conParser, List<String> targets, String predictor) {
		for (String target : targets) {
			TSFModel model = conParser.getModel(target);
			if (model != null && Arrays.asList(model.getPredictors()).contains(predictor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scores one series with the model of its target: the model runs over the series up to its
	 * last valid point before the last valid point of the targets, and forecasts from there. The
	 * fits, forecasts, their intervals and the residuals go under their metric values ("$TS",
	 * "$TSLCI", "$TSUCI", "$TSResidual"), the series itself under its own when asked.
	 * @param allSeries the series of the data by their ids, the predictors' among them
	 */
	static void score(TSScoreSettings settings, VarList builtModelVarList, VarList outputVarList, FieldID fid, Map<FieldID, double[]> allSeries,
			ContainerParser conParser, Map<FieldID, double[]> scores) {
		TSFModel model = conParser.getModel(fid.toString());
		if (model == null) {
			return;
		}
		double[] series = allSeries.get(fid);
		int metricIndex = builtModelVarList.indexOf(settings.getMetricField());
		int length = ScoreUtils.getListVariableElementCount(outputVarList, builtModelVarList.indexOf(settings.getValueField()));
		int start = Math.min(settings.getLastTargetValidPos(), series.length);
		while (start > 0 && Double.isNaN(series[start - 1])) {
			start--;
		}
		int h = Math.max(0, length - start);
		double[][] xs = new double[model.getPredictors().length][];
		for (int j = 0; j < xs.length; j++) {
			xs[j] = settings.predictorSeries(new FieldID(model.getPredictors()[j]), allSeries);
		}
		TSHistoricalFit fit = UniBuilder.applyModel(model, series, start, xs);
		model.setPredictorFutures(predictorFutures(model, xs, start, h, conParser));
		double[] forecast = model.forecast(h);
		double[] fitted = fit.GetFittedValues();
		if (settings.isForecast() || settings.isFit()) {
			double[] values = missing(length);
			if (settings.isFit()) {
				System.arraycopy(fitted, 0, values, 0, Math.min(start, fitted.length));
			}
			if (settings.isForecast()) {
				System.arraycopy(forecast, 0, values, start, h);
			}
			scores.put(outputId(builtModelVarList, outputVarList, fid, metricIndex, "$TS"), values);
		}
		if (settings.isForecastInterval() || settings.isFitInterval()) {
			double[] lower = missing(length);
			double[] upper = missing(length);
			if (settings.isFitInterval()) {
				TSUtils.fitInterval(model, fitted, Math.min(start, fitted.length), settings.getConfidenceLevel(), lower, upper);
			}
			if (settings.isForecastInterval() && h > 0) {
				double[][] bounds = model.forecastInterval(h, settings.getConfidenceLevel());
				System.arraycopy(bounds[0], 0, lower, start, h);
				System.arraycopy(bounds[1], 0, upper, start, h);
			}
			scores.put(outputId(builtModelVarList, outputVarList, fid, metricIndex, "$TSLCI"), lower);
			scores.put(outputId(builtModelVarList, outputVarList, fid, metricIndex, "$TSUCI"), upper);
		}
		if (settings.isFitResidual()) {
			double[] values = missing(length);
			double[] resid = fit.GetNoiseResiduals();
			System.arraycopy(resid, 0, values, 0, Math.min(start, resid.length));
			scores.put(outputId(builtModelVarList, outputVarList, fid, metricIndex, "$TSResidual"), values);
		}
		if (settings.isOutputInputData() || settings.isOutUsedData()) {
			double[] values = missing(length);
			System.arraycopy(series, 0, values, 0, Math.min(series.length, length));
			scores.put(outputId(builtModelVarList, outputVarList, fid, metricIndex, null), values);
		}
	}

	/**
	 * @return the values of the model's predictors at the h points from start: those of their
	 *         series, else the forecasts of their own models run to their last valid points
	 */
	private static double[][] predictorFutures(TSFModel model, double[][] xs, int start, int h, ContainerParser conParser) {
		double[][] futures = new double[xs.length][h];
		for (int j = 0; j < xs.length; j++) {
			double[] own = null;
			TSFModel predictorModel = conParser.getModel(model.getPredictors()[j]);
			int end = xs[j] == null ? 0 : Math.min(xs[j].length, start + h);
			while (end > 0 && Double.isNaN(xs[j][end - 1])) {
				end--;
			}
			for (int i = 0; i < h; i++) {
				int t = start + i;
				futures[j][i] = xs[j] != null && t < xs[j].length ? xs[j][t] : Double.NaN;
				if (Double.isNaN(futures[j][i]) && t >= end && end > 0 && predictorModel != null) {
					if (own == null) {
						UniBuilder.applyModel(predictorModel, xs[j], end, null);
						own = predictorModel.forecast(start + h - end);
					}
					futures[j][i] = own[t - end];
				}
			}
		}
		return futures;
	}

	private static FieldID outputId(VarList builtModelVarList, VarList outputVarList, FieldID fid, int metricIndex, String type) {
		int[] codes = fid.getDimMetricValue().clone();
		codes[codes.length - 1] = ScoreUtils.getNewMetricEncodedValue(builtModelVarList, outputVarList, metricIndex, codes[codes.length - 1],
				type, null);
		return new FieldID(codes);
	}

	private static double[] missing(int length) {
		double[] values = new double[length];
		Arrays.fill(values, Double.NaN);
		return values;
	}

	/**
	 * @return the series of the records, identified in the coding of the variables the models were
	 *         built on
	 */
	private static FieldRecordIterator seriesIterator(TSScoreSettings settings, VarList inputVarList, VarList builtModelVarList,
			RecordChannel recordChannel) {
		int valuesIndex = inputVarList.indexOf(settings.getValueField());
		int[] dimMetric = dimMetricIndexes(inputVarList, valuesIndex, inputVarList.indexOf(settings.getMetricField()));
		return new FieldRecordIterator(inputVarList, builtModelVarList, recordChannel.getRecordIterator(), dimMetric, valuesIndex,
				settings.isDataEncoded());
	}

	private static KeyedRecord keyed(String key, final ACSerializable value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			value.writeObject(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		final OpaqueVal val = new OpaqueVal(ByteBuffer.wrap(bytes.toByteArray()));
		return new KeyedRecord(key, new Record() {
			@Override
			public DataVal getField(int pos) {
				return val;
			}

			@Override
			public int getNumFields() {
				return 1;
			}
		}) {
		};
	}

	private static DataModel opaqueModel() {
		return new DataModel() {
			{
				fields = new Fields(new Field("BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
			}
		};
	}

	private static RecordChannel channel(final String name, final DataModel dataModel, final List<Record> records) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}

			@Override
			public RecordIterator getRecordIterator() {
				final Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						return it.next();
					}

					@Override
					public float getProgress() {
						return it.hasNext() ? 0.5f : 1f;
					}
				};
			}
		};
	}

	/**
	 * One series handed from a score mapper to a reducer: its id and values.
	 */
	public static class ScoredSeries implements ACSerializable {
		private FieldID fid;
		private double[] values;
		// whether the reducer scores the series, else it is a predictor of the series it scores
		private boolean scored;

		public ScoredSeries() {
		}

		ScoredSeries(FieldID fid, double[] values, boolean scored) {
			this.fid = fid;
			this.values = values;
			this.scored = scored;
		}

		FieldID getFieldID() {
			return fid;
		}

		double[] getValues() {
			return values;
		}

		@Override
		public void writeObject(DataOutput out) throws IOException {
			ACSerializationUtils.writeString(fid.toString(), out);
			ACSerializationUtils.writeDoubleArray(values, out);
			out.writeBoolean(scored);
		}

		@Override
		public Object readObject(DataInput in) throws IOException {
			fid = new FieldID(ACSerializationUtils.readString(in));
			values = ACSerializationUtils.readDoubleArray(in);
			scored = in.readBoolean();
			return this;
		}
	}

	/**
	 * @return the indexes of the dimension fields and then the metric field: the fields other
	 *         than the values and metric, in order, then the metric
	 */
	private static int[] dimMetricIndexes(VarList outputVarList, int valuesIndex, int metricIndex) {
		List<Integer> dims = new ArrayList<Integer>();
		for (int i = 0; i < outputVarList.size(); i++) {
			if (i != valuesIndex && i != metricIndex) {
				dims.add(i);
			}
		}
		int[] result = new int[dims.size() + 1];
		for (int i = 0; i < dims.size(); i++) {
			result[i] = dims.get(i);
		}
		result[dims.size()] = metricIndex;
		return result;
	}
}
