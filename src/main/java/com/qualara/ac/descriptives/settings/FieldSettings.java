package com.qualara.ac.descriptives.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a run by their index in the variable list: the analysis fields (the inputs and
 * the target), the target and the frequency weight field. Without an input list every field but
 * the target and the weight is an input.
 */
public class FieldSettings {

	private Parameters parameters = null;
	private List<Integer> inputIndexes = new ArrayList<Integer>();
	private int targetIndex = -1;
	private int weightIndex = -1;

	/**
	 * @param params the parameters
	 * @param varList the variables of the data
	 * @param validate whether a field name that the data does not hold is an error; otherwise it
	 *        is left out
	 * @param reparse whether the settings are read again against a new variable list
	 */
	public void parseParameters(Parameters params, VarList varList, boolean validate, boolean reparse) {
		this.parameters = params;
		inputIndexes = new ArrayList<Integer>();
		targetIndex = indexOf(DESettings.getString(params, "targetField"), varList, validate);
		weightIndex = indexOf(DESettings.getString(params, "frequencyWeightField"), varList, validate);
		List<String> inputs = DESettings.getStringList(params, "inputFieldList");
		if (inputs == null || inputs.isEmpty()) {
			for (int i = 0; i < varList.size(); i++) {
				if (i != targetIndex && i != weightIndex) {
					inputIndexes.add(i);
				}
			}
		} else {
			for (String name : inputs) {
				int index = indexOf(name, varList, validate);
				if (index >= 0 && index != targetIndex && !inputIndexes.contains(index)) {
					inputIndexes.add(index);
				}
			}
		}
		if (validate && weightIndex >= 0 && !varList.getVar(weightIndex).isContinuous()) {
			throw new ACException(Messages.WRONG_NUM_OF_SCALE_FIELDS, varList.getVar(weightIndex).getName());
		}
	}

	private static int indexOf(String name, VarList varList, boolean validate) {
		if (name == null) {
			return -1;
		}
		int index = varList.indexOf(name);
		if (index < 0 && validate) {
			throw new ACException(Messages.FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, name);
		}
		return index;
	}

	/**
	 * @return the indexes of the inputs and then the target
	 */
	public List<Integer> getAnalysisIndexes() {
		List<Integer> result = new ArrayList<Integer>(inputIndexes);
		if (targetIndex >= 0) {
			result.add(targetIndex);
		}
		return result;
	}

	public List<Integer> getInputIndexes() {
		return inputIndexes;
	}

	public int getTargetIndex() {
		return targetIndex;
	}

	public int getWeightIndex() {
		return weightIndex;
	}

	public Parameters getParameters() {
		return parameters;
	}
}
