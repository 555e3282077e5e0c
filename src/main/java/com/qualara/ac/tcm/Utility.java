package com.qualara.ac.tcm;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the TCM components.
 */
public class Utility {

	/**
	 * @throws ACException when the run was canceled
	 */
	public static void checkCancel(CancelInfo cancelInfo) {
		if (cancelInfo != null && cancelInfo.isCanceled()) {
			throw new ACException("canceled", ACMessages.UNKNOWN_ERROR);
		}
	}

	public static MetaData createMetaData(MimeType mimeType) {
		return new MetaData(new Tuple2<String, String>("mime-type", mimeType.getMimeType()));
	}

	/**
	 * @return the meta data of a model container
	 */
	public static MetaData createPMMLMetaData() {
		return createMetaData(MimeType.APPLICATION_VND_SPSS_PMML_XML);
	}

	/**
	 * @return the number of elements of the list variable at the index, the number of time points
	 */
	public static int getListVariableElementCount(VarList varList, int index) {
		if (index < 0 || index >= varList.size()) {
			throw new ACException(Messages.METADATA_VAR_IS_MISSING, index);
		}
		Encoder encoder = varList.getVar(index).getEncoder();
		if (!(encoder instanceof ListEncoder) || ((ListEncoder) encoder).getElementCount() == null) {
			throw new ACException(Messages.METADATA_VAR_IS_MISSING, varList.getVar(index).getName());
		}
		return ((ListEncoder) encoder).getElementCount();
	}

	/**
	 * @return the index of the variable
	 * @throws ACException when the variable is missing
	 */
	public static int getVarIndex(VarList varList, String name) {
		int index = name == null ? -1 : varList.indexOf(name);
		if (index < 0) {
			throw new ACException(Messages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	public static List<Integer> getVarIndex(VarList varList, List<String> names) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (String name : names) {
			indexes.add(getVarIndex(varList, name));
		}
		return indexes;
	}

	/**
	 * @return the indexes of the dimension fields, then of the metric field
	 */
	public static int[] getDimMetricFieldIndex(VarList varList, List<String> dimFields, String metricField) {
		int[] index = new int[dimFields.size() + 1];
		for (int i = 0; i < dimFields.size(); i++) {
			index[i] = getVarIndex(varList, dimFields.get(i));
		}
		index[index.length - 1] = getVarIndex(varList, metricField);
		return index;
	}

	/**
	 * @return the values, the levels of a cyclic time, as integers
	 */
	public static List<Integer> toIntList(double[] values) {
		List<Integer> list = new ArrayList<Integer>(values.length);
		for (double v : values) {
			list.add((int) Math.round(v));
		}
		return list;
	}

	/**
	 * @return the positions, in the time series variables, of the dimension and metric fields
	 *         whose codes make up a series id
	 */
	public static int[] getDimMetricFieldValueIndex(VarList varList, List<String> dimFields, int[] dimMetricFieldIndex) {
		if (dimMetricFieldIndex.length != dimFields.size() + 1) {
			throw new ACException(Messages.METADATA_VAR_IS_MISSING, dimFields);
		}
		for (int index : dimMetricFieldIndex) {
			if (index < 0 || index >= varList.size()) {
				throw new ACException(Messages.METADATA_VAR_IS_MISSING, index);
			}
		}
		return dimMetricFieldIndex.clone();
	}

	/**
	 * @return the dimension values and the metric name of the series
	 */
	public static List<String> getDimMetricFieldNameList(VarList varList, FieldID id, int[] valueIndex) {
		int[] codes = id.getDimMetricValue();
		List<String> names = new ArrayList<String>(codes.length);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == FieldID.WILDCARD) {
				names.add("*");
			} else {
				DataVal v = varList.getVar(valueIndex[i]).getEncoder().decode(codes[i]);
				names.add(v == null ? String.valueOf(codes[i]) : v.toString());
			}
		}
		return names;
	}

	/**
	 * @return the id of the series of the names ("*" for every value of a field)
	 * @throws ACException when a name is no category of its field
	 */
	public static FieldID getFieldID(VarList varList, List<String> names, int[] dimMetricFieldIndex, int[] valueIndex) {
		if (names.size() != valueIndex.length) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, names);
		}
		int[] codes = new int[names.size()];
		for (int i = 0; i < codes.length; i++) {
			if ("*".equals(names.get(i))) {
				codes[i] = FieldID.WILDCARD;
				continue;
			}
			Encoder encoder = varList.getVar(valueIndex[i]).getEncoder();
			codes[i] = -1;
			for (int c = 0; c < encoder.getNumOfCategories(); c++) {
				if (names.get(i).equals(String.valueOf(encoder.decode(c)))) {
					codes[i] = c;
				}
			}
			if (codes[i] < 0) {
				throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, names);
			}
		}
		return new FieldID(codes);
	}

	/**
	 * @return every series id that the id with wildcards matches, from the categories of the fields
	 */
	public static List<FieldID> expandWildcardFieldID(VarList varList, FieldID id, int[] valueIndex) {
		List<int[]> ids = new ArrayList<int[]>();
		ids.add(id.getDimMetricValue().clone());
		for (int i = 0; i < valueIndex.length; i++) {
			if (id.getDimMetricValue()[i] != FieldID.WILDCARD) {
				continue;
			}
			int n = varList.getVar(valueIndex[i]).getEncoder().getNumOfCategories();
			List<int[]> next = new ArrayList<int[]>();
			for (int[] partial : ids) {
				for (int c = 0; c < n; c++) {
					int[] one = partial.clone();
					one[i] = c;
					next.add(one);
				}
			}
			ids = next;
		}
		List<FieldID> result = new ArrayList<FieldID>(ids.size());
		for (int[] one : ids) {
			result.add(new FieldID(one));
		}
		return result;
	}

	/**
	 * @return the series as text of its values, for messages
	 */
	public static String getDimMetricFieldValue(VarList varList, FieldID id, int[] dimMetricFieldIndex) {
		return getDimMetricFieldNameList(varList, id, dimMetricFieldIndex).toString();
	}
}
