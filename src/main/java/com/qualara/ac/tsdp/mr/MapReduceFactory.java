/*
 * Runs both passes of the data preparation through one mapper and one reducer component, which
 * branch on the mrJobType parameter that createExecutionPlan sets. The map and reduce steps each
 * rebuild TSDPSettings from the parameters. In TRANSPOSE, the data model and time range from the
 * shared data also rebuild the output convertor, so the mapper and the reducer count the same
 * output points. The TRANSPOSE map output has a fixed layout (dimensions, then TSDP_TimeIndex,
 * then metrics). The reducer reads it by position and relies on the dimension sort to see each
 * series as one run of records.
 */
package com.qualara.ac.tsdp.mr;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.computation.MetadataDetection;
import com.qualara.ac.tsdp.computation.MetadataDetectionBase;
import com.qualara.ac.tsdp.computation.MetadataDetectionV30;
import com.qualara.ac.tsdp.descriptives.SeriesSummaries;
import com.qualara.ac.tsdp.descriptives.SeriesSummariesBase;
import com.qualara.ac.tsdp.descriptives.SeriesSummariesV30;
import com.qualara.ac.tsdp.output.TSDPOutput;
import com.qualara.ac.tsdp.settings.MRJobType;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils.ListValsRecord;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the plans of the two passes and the work of their mappers and reducers.
 * <p>
 * COMPUTING: each mapper detects the metadata of its records, the reducer merges them into one
 * record of the "redCustomResultsChannel" for the director.
 * <p>
 * TRANSPOSE: each mapper gives a record a time unit: the dimensions, the index of the output time
 * unit (TSDP_TimeIndex) and the metrics; the map output is grouped by the dimensions, and the
 * reducer aggregates the records of each series a time unit and writes one record a series and
 * metric (dimensions, Metric, Values), the series summaries for the director, and the data quality
 * of each series into its container.
 */
public class MapReduceFactory {

	/**
	 * Name of the map output field that holds the output time unit index. It comes right after the
	 * dimensions, and the reducer reads it at position numDims.
	 */
	private static final String TIME_INDEX = "TSDP_TimeIndex";

	/** The plan of one pass over the input. */
	private static class TSDPPlan implements DataParallelPlan, SortSpec, MapperSharedData, ReducerSharedData {
		private final MutableParameters parameters;
		private final Set<Tuple2<String, SortSpec.Direction>> sortingFields;
		private final ContainerChannel inputContainer;
		/**
		 * Either shared data may be null, and then that side gets no shared data channel.
		 */
		private final ACSerializable mapSharedData;
		private final ACSerializable redSharedData;

		TSDPPlan(MutableParameters parameters, Set<Tuple2<String, SortSpec.Direction>> sortingFields,
				ContainerChannel inputContainer, ACSerializable mapSharedData, ACSerializable redSharedData) {
			this.parameters = parameters;
			this.sortingFields = sortingFields;
			this.inputContainer = inputContainer;
			this.mapSharedData = mapSharedData;
			this.redSharedData = redSharedData;
		}

		@Override
		public ExecutionStream getMapStream() {
			// Both streams use the same parameters, so mrJobType reaches the mapper and the
			// reducer alike.
			return stream("tsdp_mapper");
		}

		@Override
		public ExecutionStream getReduceStream() {
			return stream("tsdp_reducer");
		}

		@Override
		public Tuple2<String, InputStream> getMapperSharedData() {
			// The shared data is serialized under the name sharedDataChannel, which
			// BaseComponent.setInputData recognizes as the shared data.
			return mapSharedData == null ? null : ComponentUtils.asSharedData("sharedDataChannel", mapSharedData);
		}

		@Override
		public ComponentId getMapperTargetComponent() {
			return componentId("tsdp_mapper");
		}

		@Override
		public Tuple2<String, InputStream> getReducerSharedData() {
			return redSharedData == null ? null : ComponentUtils.asSharedData("sharedDataChannel", redSharedData);
		}

		@Override
		public ComponentId getReducerTargetComponent() {
			return componentId("tsdp_reducer");
		}

		/**
		 * Both components belong to the tsdp module and differ only in their component id.
		 */
		private static ComponentId componentId(final String id) {
			return new ComponentId() {
				@Override
				public String getModuleId() {
					return "tsdp";
				}

				@Override
				public String getComponentId() {
					return id;
				}
			};
		}

		/**
		 * One component with id 0, whose output is connected to the application. The input
		 * container is passed on only when one exists.
		 */
		private ExecutionStream stream(String componentId) {
			ExecutionStream.Builder builder = new ExecutionStream.Builder();
			builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", componentId, "tsdp", parameters)));
			builder.setDataConnections(new DataConnections().connect("0", "application"));
			if (inputContainer != null) {
				builder.setApplicationInputContainers(new IdMapping<ContainerChannel>("0", inputContainer));
			}
			return builder.build();
		}

		@Override
		public Set<Tuple2<String, SortSpec.Direction>> getSortingFields() {
			return sortingFields;
		}

		@Override
		public Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields() {
			// No secondary sort is given, so the plan sets no order within a series; the reducer's
			// aggregation does not depend on that order.
			return null;
		}
	}

	/**
	 * @return the plan of the pass; the TRANSPOSE map output is grouped by the dimensions
	 */
	public static ExecutionPlan createExecutionPlan(MRJobType jobType, MutableParameters parameters, TSDPSettings settings,
			VarList varList, ContainerChannel inputContainer, ACSerializable mapSharedData, ACSerializable redSharedData) {
		// The parameters are copied so that setting mrJobType leaves the caller's parameters
		// unchanged.
		MutableParameters params = new MutableParameters(parameters);
		params.setParameter(new Parameter("mrJobType", new ExpectStringParam(jobType.name())));
		Set<Tuple2<String, SortSpec.Direction>> sorting = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
		// Only TRANSPOSE sorts, ascending by each dimension in the settings' order, so that each
		// series reaches a reducer as one run. COMPUTING passes an empty set.
		if (jobType == MRJobType.TRANSPOSE) {
			for (String dim : settings.getDimFieldNameList()) {
				sorting.add(new Tuple2<String, SortSpec.Direction>(dim, SortSpec.Direction.ASC));
			}
		}
		return new TSDPPlan(params, sorting, inputContainer, mapSharedData, redSharedData);
	}

	public static Traversable<? extends RecordChannel> createMapOutput(RecordChannel input, RecordChannel sharedData,
			MutableParameters parameters, ContainerChannel inputContainer) {
		// The job type comes from the parameter that createExecutionPlan set.
		MRJobType jobType = MRJobType.valueOf(ParamParser.getParser(parameters).getString("mrJobType"));
		if (jobType == MRJobType.COMPUTING) {
			DataModel dataModel = input.getDataModel();
			// Transactional input without a RowCount field gets one appended to its model, so that
			// the var list and settings can name RowCount as a metric. The records themselves
			// still lack that field.
			if (ParamParser.getParser(parameters).getBool("transactional")
					&& dataModel.getFields().getFieldPos(TSDPUtils.ROW_COUNT) == null) {
				dataModel = TSDPUtils.createNewDataModel(dataModel);
			}
			VarList varList = VarListHelper.createVarList(dataModel, parameters);
			TSDPSettings settings = new TSDPSettings();
			settings.parseAndValidateParams(parameters, varList, inputContainer);
			MetadataDetectionBase metadata = settings.isOldDataQuality() ? new MetadataDetectionV30(settings, varList)
					: new MetadataDetection(settings, varList);
			RecordIterator it = input.getRecordIterator();
			while (it.hasNext()) {
				metadata.update(it.next());
			}
			// Each mapper emits a single record that holds its serialized metadata.
			return AFUtils.toTraversable(new RecordChannel[] { ComponentUtils.asRecordChannel("mapResultsChannel", metadata) });
		}

		// The TRANSPOSE shared data gives the data model and the time range that fix the output
		// points.
		TransposeSharedData shared = ComponentUtils.readObject(TransposeSharedData.class, sharedData);
		DataModel dataModel = shared.getDataModel();
		VarList varList = VarListHelper.createVarList(dataModel, parameters);
		TSDPSettings settings = new TSDPSettings();
		settings.parseAndValidateParams(parameters, varList, inputContainer);
		// The time range sets the output points, and every mapper and reducer of the pass must use
		// the same range so that their time indexes agree.
		settings.createDateTimeConvertors(shared.getTimeRange().getMin(), shared.getTimeRange().getMax());
		DateTimeConvertor convertor = settings.getOutputConvertor();

		// Map output layout, for example with 2 dimensions and 3 metrics: fields 0 and 1 are the
		// dimensions, 2 is the time index, and 3 to 5 are the metrics.
		List<Field> fields = new ArrayList<Field>();
		for (int dim : settings.getDimFieldIndexList()) {
			fields.add(dataModel.getFields().getField(dim));
		}
		fields.add(new Field(TIME_INDEX, Measure.CONTINUOUS, Storage.INT, Role.INPUT));
		for (String metric : settings.getMetricFieldNameList()) {
			fields.add(new Field(metric, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		List<Record> records = new ArrayList<Record>();
		RecordIterator it = input.getRecordIterator();
		while (it.hasNext()) {
			Record rec = it.next();
			double time = TSDPUtils.toDouble(rec.getField(settings.getDateTimeFieldIndex()));
			// Records without a time are dropped here, as in the metadata detection.
			if (Double.isNaN(time)) {
				continue;
			}
			List<DataVal> vals = new ArrayList<DataVal>();
			for (int dim : settings.getDimFieldIndexList()) {
				vals.add(rec.getField(dim));
			}
			// The time is converted to seconds and mapped to the output time unit it falls in.
			vals.add(new IntVal(floorIndex(convertor, settings.toSeconds(time))));
			for (int metric : settings.getMetricFieldIndexList()) {
				// the RowCount of transactional data lies beyond the fields of the records
				double v = metric < rec.getNumFields() ? TSDPUtils.toDouble(rec.getField(metric)) : 1;
				// A value that is not a number becomes null, and the reducer skips nulls in its
				// aggregation.
				vals.add(Double.isNaN(v) ? RealVal.makeNull() : new RealVal(v));
			}
			records.add(new ListValsRecord(vals));
		}
		return AFUtils.toTraversable(new RecordChannel[] { channel("mapOutputChannel", fields, records) });
	}

	/**
	 * @return the index of the last output point at or before the time
	 */
	static int floorIndex(DateTimeConvertor convertor, double time) {
		// Binary search that relies on mapIndex2Time growing with the index. The midpoint is
		// rounded up, so lo = mid always moves forward. Example with points at 0, 100 and 200 and
		// a time of 150: mid 1 gives 100 ≤ 150, so lo becomes 1; mid 2 gives 200 > 150, so hi
		// becomes 1; the result is 1. A time before the first point, or a convertor with no
		// points, yields 0.
		int lo = 0;
		int hi = convertor.getNumOfPoints() - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (convertor.mapIndex2Time(mid) <= time) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	public static Traversable<? extends RecordChannel> createReduceOutput(RecordChannel input, RecordChannel sharedData,
			MutableParameters parameters, ContainerChannel inputContainer, WritableContainer outputContainer) {
		MRJobType jobType = MRJobType.valueOf(ParamParser.getParser(parameters).getString("mrJobType"));
		if (jobType == MRJobType.COMPUTING) {
			// In COMPUTING, the reducer's shared data is the VarList, since the reducer has no
			// record model of its own to build one from.
			VarList varList = ComponentUtils.readObject(VarList.class, sharedData);
			TSDPSettings settings = new TSDPSettings();
			settings.parseAndValidateParams(parameters, varList, inputContainer);
			MetadataDetectionBase metadata = settings.isOldDataQuality() ? new MetadataDetectionV30(settings, varList)
					: new MetadataDetection(settings, varList);
			// The fresh detection starts empty, and each input record is one mapper's partial
			// metadata merged into it.
			metadata.mergeReducerResults(input.getRecordIterator());
			return AFUtils.toTraversable(new RecordChannel[] { ComponentUtils.asRecordChannel("redCustomResultsChannel", metadata) });
		}

		// The reducer rebuilds the settings and convertor exactly as the mapper did, so numPoints
		// matches the time indexes in the map output.
		TransposeSharedData shared = ComponentUtils.readObject(TransposeSharedData.class, sharedData);
		DataModel dataModel = shared.getDataModel();
		VarList varList = VarListHelper.createVarList(dataModel, parameters);
		TSDPSettings settings = new TSDPSettings();
		settings.parseAndValidateParams(parameters, varList, inputContainer);
		settings.createDateTimeConvertors(shared.getTimeRange().getMin(), shared.getTimeRange().getMax());
		SeriesTransposer transposer = new SeriesTransposer(settings, varList, dataModel, outputContainer);
		RecordIterator it = input.getRecordIterator();
		while (it.hasNext()) {
			transposer.add(it.next());
		}
		// finish must come after the last record, or the last series would never be written.
		transposer.finish();
		// Two outputs: the series records, and the summaries as one serialized record for the
		// director.
		return AFUtils.toTraversable(new RecordChannel[] {
				channel("seriesRecordsChannel", transposer.outputFields, transposer.output),
				ComponentUtils.asRecordChannel("redCustomResultsChannel", transposer.summaries) });
	}

	/**
	 * Aggregates the map output records of each series, which come one series after another.
	 */
	private static class SeriesTransposer {
		final TSDPSettings settings;
		final VarList varList;
		final int numDims;
		final int numMetrics;
		final int numPoints;
		final List<Field> outputFields = new ArrayList<Field>();
		final List<Record> output = new ArrayList<Record>();
		final SeriesSummariesBase summaries;
		final WritableContainer container;
		final List<Object> quality = new ArrayList<Object>();
		/**
		 * Dimension values of the series being aggregated; null before the first record.
		 */
		DataVal[] dims = null;
		/**
		 * agg and counts are indexed [metric][time unit]: the aggregate so far, and how many
		 * values went into it. records counts the records of each time unit, whether or not they
		 * hold values.
		 */
		double[][] agg;
		int[][] counts;
		int[] records;

		SeriesTransposer(TSDPSettings settings, VarList varList, DataModel dataModel, WritableContainer container) {
			this.settings = settings;
			this.varList = varList;
			numDims = settings.getDimFieldIndexList().size();
			numMetrics = settings.getMetricFieldNameList().size();
			numPoints = settings.getOutputConvertor().getNumOfPoints();
			summaries = settings.isOldDataQuality() ? new SeriesSummariesV30() : new SeriesSummaries();
			List<DataVal> metricNames = new ArrayList<DataVal>();
			for (int m = 0; m < numMetrics; m++) {
				// With encodeSeriesID a metric is named by its index, otherwise by its name. The
				// same names become the valid values of the Metric field.
				metricNames.add(settings.isEncodeSeriesID() ? new IntVal(m) : new StringVal(settings.getMetricFieldNameList().get(m)));
			}
			for (int dim : settings.getDimFieldIndexList()) {
				Field f = dataModel.getFields().getField(dim);
				// Encoded dimensions become nominal integer fields; otherwise the input field is
				// kept as it is.
				outputFields.add(settings.isEncodeSeriesID() ? new Field(f.getName(), Measure.NOMINAL, Storage.INT, Role.INPUT) : f);
			}
			final BaseFieldContent metricValues = new BaseFieldContent.Builder()
					.setValues(VarListHelper.createValidValues(new CategoricalEncoder(metricNames), false)).build();
			// The anonymous subclass sets the protected baseFieldContent in its initializer, which
			// attaches the metric categories to the Metric field.
			outputFields.add(new Field(TSDPUtils.METRIC_FIELD, Measure.NOMINAL, settings.isEncodeSeriesID() ? Storage.INT : Storage.STRING, Role.INPUT) {
				{
					baseFieldContent = metricValues;
				}
			});
			// Values is a list field with one element per output point.
			outputFields.add(new Field.Builder().setName(TSDPUtils.VALUES_FIELD).setMeasure(Measure.CONTINUOUS).setStorage(Storage.REAL)
					.setRole(Role.INPUT).setStructure(Structure.LIST).setElementCount(numPoints).build());
			this.container = container;
		}

		void add(Record rec) {
			DataVal[] recDims = new DataVal[numDims];
			for (int d = 0; d < numDims; d++) {
				// The dimensions come first in the map output, so field d is dimension d.
				recDims[d] = rec.getField(d);
			}
			// A change in the dimension values closes the previous series and starts a new one.
			// This relies on the dimension sort, which keeps each series in one run.
			if (dims == null || !Arrays.equals(dims, recDims)) {
				endSeries();
				dims = recDims;
				agg = new double[numMetrics][numPoints];
				counts = new int[numMetrics][numPoints];
				records = new int[numPoints];
			}
			// The time index stored by the mapper at position numDims.
			int index = (int) TSDPUtils.toDouble(rec.getField(numDims));
			// Counted before the metric values are checked, so a time unit whose records hold only
			// nulls still counts as present, not missing.
			records[index]++;
			for (int m = 0; m < numMetrics; m++) {
				double v = TSDPUtils.toDouble(rec.getField(numDims + 1 + m));
				if (Double.isNaN(v)) {
					continue;
				}
				double a = agg[m][index];
				// n is the number of values before this one, because the post-increment returns
				// the old count.
				int n = counts[m][index]++;
				switch (settings.getAggregation()) {
				// The first value is taken as it is, because agg starts at 0 and taking the min or
				// max with that 0 would be wrong.
				case "MIN": agg[m][index] = n == 0 ? v : Math.min(a, v); break;
				case "MAX": agg[m][index] = n == 0 ? v : Math.max(a, v); break;
				// Running mean: with a = 2 after one value and v = 4, the result is 2 + (4 − 2) /
				// 2 = 3.
				case "MEAN": agg[m][index] = a + (v - a) / (n + 1); break;
				// SUM and any other aggregation name add the values.
				default: agg[m][index] = a + v; break;
				}
			}
		}

		private void endSeries() {
			// Nothing to end before the first record.
			if (dims == null) {
				return;
			}
			int numValues = 0;
			for (int m = 0; m < numMetrics; m++) {
				for (int i = 0; i < numPoints; i++) {
					numValues += counts[m][i] > 0 ? 1 : 0;
				}
			}
			// A series with no value in any metric and time unit is counted as skipped and writes
			// no output or quality entry.
			if (numValues == 0) {
				summaries.addSkipped();
				return;
			}
			int numMissing = 0;
			int numAggregated = 0;
			for (int i = 0; i < numPoints; i++) {
				// Example with 5 points and records [1, 0, 2, 1, 0]: 2 time units are missing and
				// 1 is aggregated.
				numMissing += records[i] == 0 ? 1 : 0;
				numAggregated += records[i] > 1 ? 1 : 0;
			}
			summaries.addSeries(numMissing, numAggregated, numPoints);
			List<DataVal> seriesID = new ArrayList<DataVal>();
			for (int d = 0; d < numDims; d++) {
				// With encodeSeriesID, each dimension value is replaced by its code from that
				// dimension's encoder in the var list.
				seriesID.add(settings.isEncodeSeriesID()
						? new IntVal((long) varList.getVar(settings.getDimFieldIndexList().get(d)).getEncoder().encode(dims[d])) : dims[d]);
			}
			// empty time units of transactional data hold no events, so their sum is 0
			boolean emptyIsZero = settings.isTransactional() && "SUM".equals(settings.getAggregation());
			// One output record per metric: the series id, the metric, and the list of numPoints
			// values.
			for (int m = 0; m < numMetrics; m++) {
				List<DataVal> vals = new ArrayList<DataVal>(seriesID);
				vals.add(settings.isEncodeSeriesID() ? new IntVal(m) : new StringVal(settings.getMetricFieldNameList().get(m)));
				List<DataVal> points = new ArrayList<DataVal>(numPoints);
				for (int i = 0; i < numPoints; i++) {
					// A time unit without a value becomes 0 when emptyIsZero holds, and null
					// otherwise.
					points.add(counts[m][i] > 0 ? new RealVal(agg[m][i]) : (emptyIsZero ? new RealVal(0) : RealVal.makeNull()));
				}
				vals.add(new ListVal(DataVal.DataType.REAL, points));
				output.add(new ListValsRecord(vals));
			}
			JSONObject seriesQuality = new JSONObject();
			List<Object> id = new ArrayList<Object>();
			// The quality entry uses the raw, unencoded dimension values, with null dimensions
			// written as JSON null.
			for (DataVal d : dims) {
				id.add(d.isNull() ? null : d.getUnderlyingValue());
			}
			seriesQuality.put("seriesID", id);
			seriesQuality.put("numOfMissingTimeUnits", numMissing);
			seriesQuality.put("numOfAggregatedTimeUnits", numAggregated);
			quality.add(seriesQuality);
		}

		/**
		 * Ends the last series and writes the data quality of the series into the container.
		 */
		void finish() {
			endSeries();
			// Without an output container, the series records and summaries are still produced,
			// but no quality entry is written.
			if (container == null) {
				return;
			}
			JSONObject json = new JSONObject();
			json.put("series", quality);
			container.open();
			MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
			// The JSON goes into the DATA_QUALITY_ENTRY entry as UTF-8 text. The stream closes
			// with the try block, and an IOException becomes an ACException with INTERNAL_ERROR.
			try (OutputStream os = container.createEntry(new ContainerEntry(TSDPOutput.DATA_QUALITY_ENTRY, meta))) {
				os.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new ACException(e, ACMessages.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * @return a channel over the records, which may be read more than once
	 */
	private static RecordChannel channel(final String name, final List<Field> fields, final List<Record> records) {
		// The records are held in memory, and each getRecordIterator call starts a new iterator
		// over the list, so the channel can be read more than once.
		final DataModel dataModel = new DataModel.Builder().setFields(new Fields(fields.toArray(new Field[fields.size()]))).build();
		return new RecordChannel() {
			@Override
			public DataModel getDataModel() {
				return dataModel;
			}

			@Override
			public String getName() {
				return name;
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
						// Progress is always reported as complete, since every record already
						// exists when the channel is created.
						return 1.0f;
					}
				};
			}
		};
	}
}
