package com.qualara.ac.actimeseries.meta;

import java.util.ArrayList;
import java.util.List;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

/**
 * The layout of time-series records: the dimension fields and the metric field that name a
 * series, and the list field that holds its values, read from the parameters of
 * {@link TSSupportedParams}.
 */
public class TSSettings {

	protected VarList varList = null;
	protected ParamParser parser = null;
	protected List<Integer> dimFieldIndexList = new ArrayList<Integer>();
	protected int metricFieldIndex = -1;
	protected int valuesFieldIndex = -1;
	protected int valuesLength = 0;

	public void parseAndValidateParams(Parameters params, DataModel dataModel) {
		parseAndValidateParams(params, VarListHelper.createVarList(dataModel, params));
	}

	public void parseAndValidateParams(Parameters params, VarList varList) {
		resetAllSettings();
		this.varList = varList;
		parser = ParamParser.getParser(params);
		List<String> dims = parser.getStringList("dimFieldList");
		if (dims != null) {
			for (String dim : dims) {
				dimFieldIndexList.add(getFieldIndex(dim, varList));
			}
		}
		String metric = parser.getString("metricField");
		if (metric != null && !metric.isEmpty()) {
			metricFieldIndex = getFieldIndex(metric, varList);
		}
		String values = parser.getString("valuesField");
		if (values != null && !values.isEmpty()) {
			valuesFieldIndex = getFieldIndex(values, varList);
			Variable valuesVar = varList.getVar(valuesFieldIndex);
			if (!valuesVar.isList()) {
				throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT);
			}
			valuesLength = ((ListEncoder) valuesVar.getEncoder()).getElementCount();
		}
	}

	/** Sets every setting back to its default. */
	protected void resetAllSettings() {
		varList = null;
		parser = null;
		dimFieldIndexList = new ArrayList<Integer>();
		metricFieldIndex = -1;
		valuesFieldIndex = -1;
		valuesLength = 0;
	}

	/**
	 * @return the index of the field in the variable list
	 * @throws ACException if the list has no such field
	 */
	protected int getFieldIndex(String name, VarList varList) {
		int index = varList.indexOf(name);
		if (index == -1) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	public VarList getVarList() {
		return varList;
	}

	public List<Integer> getDimFieldIndexList() {
		return dimFieldIndexList;
	}

	public int getNumOfDims() {
		return dimFieldIndexList.size();
	}

	public int getMetricFieldIndex() {
		return metricFieldIndex;
	}

	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}
}
