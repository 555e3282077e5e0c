package com.qualara.ac.tsc.model.data;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.reestimate.mapreduce.ContainerParser4Reestimate;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Map;

/**
 * Reads the series records into the series that model building needs: the targets and the series
 * that may be their predictors.
 */
public class DataPreparingWrapper {

	/**
	 * @return the series that the settings use, by their ids, in the order of the records
	 */
	public static Map<FieldID, TimeSeriesData> getAllRequiredData(Settings settings, VarList varList, RecordIterator iterator) {
		Map<FieldID, TimeSeriesData> result = new LinkedHashMap<FieldID, TimeSeriesData>();
		FieldRecordIterator records = new FieldRecordIterator(varList, iterator, settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(),
				settings.isDataEncoded());
		while (records.hasNext()) {
			FieldRecord record = records.next();
			FieldID fid = record.getFieldID();
			if (record.getSeriesData() != null && settings.isUseful(fid)) {
				result.put(fid, new TimeSeriesData(fid, record.getSeriesData()));
			}
		}
		return result;
	}

	/**
	 * @return the series of the targets of the settings and of the models of the container (with
	 *         their predictors), by their ids
	 */
	public static Map<FieldID, TimeSeriesData> getAllRequiredData(Settings settings, ContainerParser4Reestimate models, VarList varList,
			RecordIterator iterator) {
		Set<String> names = new HashSet<String>(models.getEsModelTargetList());
		for (Map.Entry<String, ArrayList<String>> entry : models.getArimaModel().entrySet()) {
			names.add(entry.getKey());
			names.addAll(entry.getValue());
		}
		Map<FieldID, TimeSeriesData> result = new LinkedHashMap<FieldID, TimeSeriesData>();
		FieldRecordIterator records = new FieldRecordIterator(varList, iterator, settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(),
				settings.isDataEncoded());
		while (records.hasNext()) {
			FieldRecord record = records.next();
			FieldID fid = record.getFieldID();
			if (record.getSeriesData() != null && (settings.isUseful(fid) || names.contains(fid.toString()))) {
				result.put(fid, new TimeSeriesData(fid, record.getSeriesData()));
			}
		}
		return result;
	}
}
