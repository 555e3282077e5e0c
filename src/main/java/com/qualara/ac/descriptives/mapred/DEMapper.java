/*
 * Builds one map's DEJobResult from the records of its data split. initMapper must run first: it
 * picks the variables, parses the settings against them and initializes the result. processRecords
 * then finds each record's weight and passes the record on to the result, and getMapperResults
 * hands the result back under a single key.
 */
package com.qualara.ac.descriptives.mapred;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The mapper of a descriptives job: builds the job's result from the records of its data split.
 * With shared data, the variables of the data summary are used, so that all maps number the
 * categories alike.
 */
public class DEMapper implements Mapper {

	public static final String RESULT_KEY = "deResult";

	private final DEJobResult result;
	private DESettings settings;
	/**
	 * -1 stands for no weight field, and in that case every record gets a weight of 1.
	 */
	private int weightIndex = -1;

	public DEMapper(DEJobResult result) {
		this.result = result;
	}

	@Override
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		if (sharedData != null) {
			DataSummaryRedResult summary = new DataSummaryRedResult();
			try {
				summary.readObject(sharedData);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
			// The summary's variables are used only when they exist and have the same count as the
			// input's; otherwise the input variables are kept.
			if (summary.getNewVarList() != null && summary.getNewVarList().size() == varList.size()) {
				varList = summary.getNewVarList();
			}
		}
		settings = new DESettings();
		// The settings are parsed against the chosen variables, so their field indexes point into
		// the variables the result is then initialized with.
		settings.parseAndValidateParameters(parameters, varList);
		weightIndex = settings.getFieldSettings().getWeightIndex();
		result.init(settings, varList);
	}

	@Override
	public void processRecords(RecordIterator recordIterator) {
		while (recordIterator.hasNext()) {
			Record record = recordIterator.next();
			double weight = 1.0;
			if (weightIndex >= 0) {
				weight = DEUtility.parseNumericValue(record.getField(weightIndex));
				if (MissingValue.isMissing(weight)) {
					// A missing weight becomes 0. DEJobResult.update then counts the record as a
					// bad weight and adds nothing to the weighted count.
					weight = 0;
				}
			}
			result.update(record, weight);
		}
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
		// The result is returned as it stands, not as a copy, so further processRecords calls
		// would still change it.
		results.put(RESULT_KEY, result);
		return results;
	}
}
