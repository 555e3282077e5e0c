package com.qualara.ac.linear.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The field settings of a linear model: target, weights and inputs as indexes into the variable
 * list, the intercept and the order of factor categories.
 */
public class FieldSettings {

	private RegSettings regSettings = new RegSettings();
	private List<Integer> inputs = new ArrayList<Integer>();
	private boolean intercept = true;
	private boolean sortFactors = true;
	private SortOrderType factorSortOrder = SortOrderType.ASCENDING;

	/**
	 * Reads the settings; the target is the "targetField" parameter, or the variable list's target
	 * when it is not given. A named field that the variable list lacks is an error.
	 */
	public void parseParameters(Parameters parameters, VarList varList) {
		ParamParser parser = parameters == null ? null : ParamParser.getParser(parameters);
		String target = parser == null ? null : parser.getString("targetField");
		int dependent = target == null || target.isEmpty() ? varList.indexOfTarget() : indexOf(varList, target);
		if (dependent < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, target == null ? "" : target);
		}
		regSettings.setDependent(dependent);
		if (parser != null) {
			regSettings.setFrequencyWeightVar(optionalIndex(varList, parser.getString("frequencyWeightField")));
			regSettings.setRegrWeightVar(optionalIndex(varList, parser.getString("regressionWeightField")));
			if (parser.hasParam("intercept")) {
				intercept = parser.getBool("intercept");
			}
			if (parser.hasParam("turnOnFactorSortOrder")) {
				sortFactors = parser.getBool("turnOnFactorSortOrder");
			}
			String order = parser.getString("factorSortOrder");
			if (order != null && !order.isEmpty()) {
				factorSortOrder = SortOrderType.valueOf(order);
			}
		}
		for (int i : varList.indexesOfInputs()) {
			if (i != dependent && i != regSettings.getFrequencyWeightVar() && i != regSettings.getRegrWeightVar()) {
				inputs.add(i);
			}
		}
	}

	private static int optionalIndex(VarList varList, String name) {
		return name == null || name.isEmpty() ? -1 : indexOf(varList, name);
	}

	private static int indexOf(VarList varList, String name) {
		int index = varList.indexOf(name);
		if (index < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	public RegSettings getRegSettings() {
		return regSettings;
	}

	/** @return the indexes of the predictors, without the target and the weights */
	public List<Integer> getInputs() {
		return inputs;
	}

	public boolean hasIntercept() {
		return intercept;
	}

	public boolean isSortFactors() {
		return sortFactors;
	}

	public SortOrderType getFactorSortOrder() {
		return factorSortOrder;
	}

	/** @return the variable of the target */
	public Variable getTarget(VarList varList) {
		return varList.getVar(regSettings.getDependent());
	}
}
