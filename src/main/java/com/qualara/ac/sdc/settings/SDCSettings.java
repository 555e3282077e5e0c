package com.qualara.ac.sdc.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdc.base.SDCMessageService;
import com.qualara.ac.sdc.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the SDC engine: the indexes of the fields to merge and of the flag fields to map.
 */
public class SDCSettings {

	protected List<Integer> inputIndexList = new ArrayList<Integer>();
	protected List<Integer> mapFieldIndexList = new ArrayList<Integer>();
	protected List<Integer> nonValCatIndexList = new ArrayList<Integer>();
	protected int numOfRecordsPerReducer = 10000;

	/**
	 * Reads the field lists; a field not in the data is an error, a field named twice a warning.
	 */
	public void parseAndValidateParams(Parameters params, VarList varList) {
		ParamParser parser = ParamParser.getParser(params);
		List<String> used = new ArrayList<String>();
		inputIndexList = indexes(parser.getStringList("inputFieldList"), varList, used);
		mapFieldIndexList = indexes(parser.getStringList("mapFieldList"), varList, used);
		numOfRecordsPerReducer = parser.getInt("numOfRecordsPerReducer");

		for (Integer index : mapFieldIndexList) {
			Variable var = varList.getVar(index);
			if (!var.isFlag()) {
				throw new ACException(Messages.INVALID_FLAG_FIELD, var.getName());
			}
		}
		nonValCatIndexList = new ArrayList<Integer>();
		for (Integer index : inputIndexList) {
			Variable var = varList.getVar(index);
			if (!var.isContinuous() && var.getEncoder().getNumOfCategories() == 0) {
				nonValCatIndexList.add(index);
			}
		}
	}

	private static List<Integer> indexes(List<String> names, VarList varList, List<String> used) {
		List<Integer> result = new ArrayList<Integer>();
		if (names == null) {
			return result;
		}
		for (String name : names) {
			if (name == null || name.isEmpty()) {
				continue;
			}
			int index = varList.indexOf(name);
			if (index < 0) {
				throw new ACException(Messages.NULL_INPUT_FIELD, name);
			}
			if (used.contains(name)) {
				SDCMessageService.getIntance().sendWarningMessage(Messages.DUPLICATE_FIELD_NAME, name);
				continue;
			}
			used.add(name);
			result.add(index);
		}
		return result;
	}

	public List<Integer> getInputIndexList() {
		return inputIndexList;
	}

	public List<Integer> getMapFieldIndexList() {
		return mapFieldIndexList;
	}

	/**
	 * @return the categorical input fields whose values the data model does not give
	 */
	public List<Integer> getNonValCatIndexList() {
		return nonValCatIndexList;
	}

	public int getNumOfRecordsPerReducer() {
		return numOfRecordsPerReducer;
	}
}
