package com.qualara.ac.aclifetime.dp.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * Helpers of the data preparation of the lifetime analyses.
 */
public class DPUtils {

	/** @return whether the parameters ask for the analysis of recurrent events */
	public static boolean isRecurrent(Parameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		return parser.hasParam("isRecurrent") && Boolean.TRUE.equals(parser.getBool("isRecurrent"));
	}

	/** Makes every field that the settings use an input, so that the data preparation reads it. */
	public static void changeFieldsRoleToInput(VarList varList, Parameters parameters, DPSettings settings) {
		int[] single = { settings.getBeginFieldIndex(), settings.getEndFieldIndex(), settings.getTruncationFieldIndex(),
				settings.getStatusFieldIndex(), settings.getFreqFieldIndex() };
		for (int index : single) {
			if (index != -1) {
				varList.getVar(index).setRole(VariableRole.Input);
			}
		}
		for (int[] indexes : new int[][] { settings.getStrataFieldIndexes(), settings.getGroupFieldIndexes() }) {
			if (indexes != null) {
				for (int index : indexes) {
					varList.getVar(index).setRole(VariableRole.Input);
				}
			}
		}
	}

	/** @return a map from each value of the map to its key */
	public static <K, V> Map<V, K> swapKeyAndValue(Map<K, V> map) {
		Map<V, K> swapped = new HashMap<V, K>();
		for (Map.Entry<K, V> e : map.entrySet()) {
			swapped.put(e.getValue(), e.getKey());
		}
		return swapped;
	}

	/**
	 * Adds the values of the fields of the record to values.
	 *
	 * @param encoders the encoders of the fields, which tell the missing values
	 * @return false if a value is missing and the treatment discards it; with TREATASNEW a
	 *         missing value is added as a category of its own
	 */
	public static boolean getValuesByIndexes(ArrayList<DataVal> values, Record record, int[] indexes, Encoder[] encoders,
			MissingTreatment treatment) {
		for (int i = 0; i < indexes.length; i++) {
			DataVal val = record.getField(indexes[i]);
			boolean missing = val == null || val.isNull() || (encoders[i] != null && encoders[i].isMissingValue(val));
			if (missing && treatment != MissingTreatment.TREATASNEW) {
				return false;
			}
			values.add(val);
		}
		return true;
	}

	/**
	 * @return the index that the map gives the values of the fields of the record, or null if a
	 *         value is discarded as missing or the values are not in the map
	 */
	public static Integer encodeArray(Record record, int[] indexes, Encoder[] encoders, MissingTreatment treatment,
			Map<ArrayList<DataVal>, Integer> map) {
		ArrayList<DataVal> values = new ArrayList<DataVal>(indexes.length);
		if (!getValuesByIndexes(values, record, indexes, encoders, treatment)) {
			return null;
		}
		return map.get(values);
	}
}
