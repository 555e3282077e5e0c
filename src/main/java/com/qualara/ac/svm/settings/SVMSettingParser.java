/*
 * Builds SVMSettings from the variable list and parameters: the target comes from the list's
 * target role, the frequency and regression weight fields are looked up by name, and the
 * predictors are the list's inputs other than those three. Optional solver values follow and are
 * checked before the categorical encoders are adjusted; a failure at any step throws ACException.
 */
package com.qualara.ac.svm.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.svm.base.SVMDataModelHelper;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the SVM settings from the analytic parameters and the variable list.
 */
public class SVMSettingParser {

	private final VarList varList;
	private final Parameters parameters;

	public SVMSettingParser(VarList varList, Parameters parameters) {
		this.varList = varList;
		// A null parameter set is replaced by an empty one, so has and the ParamParser below work
		// on a non-null object.
		this.parameters = parameters == null ? new Parameters() : parameters;
	}

	private boolean has(String name) {
		return parameters.getParameter(name) != null && parameters.getParameter(name).getValue() != null;
	}

	private int indexOf(String name) {
		if (name == null || name.isEmpty()) {
			// An absent or empty field name yields -1, meaning no such field, while an unknown
			// name throws.
			return -1;
		}
		int index = varList.indexOf(name);
		if (index < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	/**
	 * @return the settings; the categories of the categorical fields are fixed on the way
	 */
	public SVMSettings parse() {
		SVMSettings settings = new SVMSettings();
		ParamParser p = ParamParser.getParser(parameters);
		int target = varList.indexOfTarget();
		if (target < 0) {
			throw new ACException("no target", ACMessages.METADATA_ERROR);
		}
		settings.getRegSettings().setDependent(target);
		settings.getRegSettings().setFrequencyWeightVar(indexOf(p.getString("frequencyField")));
		settings.getRegSettings().setRegrWeightVar(indexOf(p.getString("regressionWeightField")));
		List<Integer> inputs = new ArrayList<Integer>();
		// A weight field listed among the inputs is dropped; an index of -1 matches no input.
		for (int i : varList.indexesOfInputs()) {
			if (i != target && i != settings.getRegSettings().getFrequencyWeightVar()
					&& i != settings.getRegSettings().getRegrWeightVar()) {
				inputs.add(i);
			}
		}
		if (inputs.isEmpty()) {
			throw new ACException("no predictor", ACMessages.METADATA_ERROR);
		}
		settings.setInputs(inputs);
		// A value replaces the SVMSettings default, such as penalty 1.0, only when the parameter
		// is present with a value.
		if (has("penalty")) settings.setPenalty(p.getDouble("penalty"));
		if (has("epsilon")) settings.setEpsilon(p.getDouble("epsilon"));
		if (has("maxIterations")) settings.setMaxIterations(p.getInt("maxIterations"));
		if (has("convergenceTolerance")) settings.setConvergenceTolerance(p.getDouble("convergenceTolerance"));
		// Written as !(penalty > 0) so that a NaN penalty is rejected too.
		if (!(settings.getPenalty() > 0) || settings.getEpsilon() < 0) {
			throw new ACException(ACMessages.SETTINGS_ERROR);
		}
		// The encoders are adjusted only after every check passes, so a failed parse leaves them
		// unchanged.
		new SVMDataModelHelper(settings).adjustEncodersForVarList(varList);
		return settings;
	}
}
