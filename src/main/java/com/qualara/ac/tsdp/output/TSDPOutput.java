package com.qualara.ac.tsdp.output;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParamConvertor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.computation.MetadataDetection;
import com.qualara.ac.tsdp.computation.MetadataDetectionBase;
import com.qualara.ac.tsdp.descriptives.SeriesSummariesBase;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the output of the time-series data preparation, the TSDPOutput.json entry of the
 * "TSDPOutput" container, in the layout that
 * {@link com.qualara.ac.actimeseries.meta.TSDPOutput} reads: the names of the series fields, the
 * exported settings, the times of the points ("date" times in days, others in seconds) with the
 * summaries of the series, and the input data model; and its DataQuality.json entry, the data
 * quality of each series that the reducers wrote.
 */
public class TSDPOutput {

	/** The entry that holds the missing and aggregated time units of each series. */
	public static final String DATA_QUALITY_ENTRY = "DataQuality.json";

	public static void export(ContainerService containerService, DataModel dataModel, TSDPSettings settings,
			MutableParameters params, TSDPParamFilter filter, VarList varList, MetadataDetectionBase metadata,
			SeriesSummariesBase seriesSummaries, List<ReadableContainer> outputs) {
		JSONObject json = new JSONObject();

		JSONObject fieldName = new JSONObject();
		fieldName.put("dimFieldNameList", new ArrayList<String>(settings.getDimFieldNameList()));
		fieldName.put("metricFieldName", TSDPUtils.METRIC_FIELD);
		fieldName.put("valuesFieldName", TSDPUtils.VALUES_FIELD);
		json.put("fieldName", fieldName);

		json.put("settings", JsonParamConvertor.params2Json(filter.filter(params)));

		JSONObject output = new JSONObject();
		boolean isDate = settings.getDateTimeStorage() == VariableStorage.Date;
		output.put("timeFormat", settings.getDateTimeStorage().name().toLowerCase());
		List<Double> times = new ArrayList<Double>();
		DateTimeConvertor convertor = settings.getOutputConvertor();
		if (convertor != null) {
			for (int i = 0; i < convertor.getNumOfPoints(); i++) {
				double t = convertor.mapIndex2Time(i);
				times.add(isDate ? t / (24 * 60 * 60) : t);
			}
		}
		output.put("timeVariable", times);
		if (seriesSummaries != null) {
			output.put("numOfSeries", seriesSummaries.getSeriesCount());
			output.put("numOfSkippedSeries", seriesSummaries.getSkippedCount());
			if (settings.isOldDataQuality()) {
				output.put("meanIncompleteness", seriesSummaries.getMeanIncompleteness());
			} else if (seriesSummaries.getSeriesCount() > 0) {
				output.put("avgMissingTimeUnits", seriesSummaries.getAvgMissEmptyTimeUnits().getGroupedValue());
				output.put("avgAggregatedTimeUnits", seriesSummaries.getAvgAggregatedTimeUnits().getGroupedValue());
			}
		}
		if (metadata instanceof MetadataDetection) {
			output.put("numOfRecords", ((MetadataDetection) metadata).getNumOfRecords());
			output.put("numOfRecordsWithoutTime", ((MetadataDetection) metadata).getNumOfRecordsWithoutTime());
		}
		json.put("output", output);

		JSONObject innerUsedInfo = new JSONObject();
		innerUsedInfo.put("inputDataModel", dataModel.toXmlString());
		json.put("innerUsedInfo", innerUsedInfo);

		// the data quality of the series that each reducer wrote
		List<Object> quality = new ArrayList<Object>();
		for (ReadableContainer c : outputs) {
			c.open();
			try {
				ContainerReadEntry entry = c.getEntry(DATA_QUALITY_ENTRY);
				if (entry != null) {
					try (InputStream is = entry.getData()) {
						quality.addAll((List<?>) JSONObject.parse(is).get("series"));
					}
				}
			} catch (IOException e) {
				throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
			} finally {
				c.close();
			}
		}
		JSONObject dataQuality = new JSONObject();
		dataQuality.put("series", quality);

		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = containerService.buildContainer("TSDPOutput", meta);
		container.open();
		write(container, ConvertorHelper.TSDP_OUTPUT_ENTRY, json, meta);
		write(container, DATA_QUALITY_ENTRY, dataQuality, meta);
		container.close();
		// all the output goes into this one container, so that readers find it first
		outputs.clear();
		outputs.add(container.asReadableContainer());
	}

	private static void write(WritableContainer container, String name, JSONObject json, MetaData meta) {
		try (OutputStream os = container.createEntry(new ContainerEntry(name, meta))) {
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}
}
