/*
 * Fills modeling parameter sets: a job id goes onto a new MutableParameters built from given ones,
 * and Settings values replace max-lag and max-predictor entries as structs.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

public class ParameterBuilder {

	/**
	 * Returns the new object holding the id under JOB_ID.
	 */
	public static MutableParameters updateJobID(Parameters parameters, int id) {
		MutableParameters mp = new MutableParameters(parameters);
		mp.setParameter(Parameter.makeIntParam(ParameterName.JOB_ID, id));
		return mp;
	}

	public static void updateParameterFromSetting(MutableParameters parameter,
			Settings setting, VarList varList) {
		// MAX_LAG is removed, then reset as a struct of string SOURCE and integer VALUE.
		parameter.removeParameter(ParameterName.MAX_LAG);
		Parameter value = Parameter.makeIntParam(ParameterName.VALUE,
				setting.getMaxLag());
		parameter.setParameter(new Parameter(
				ParameterName.MAX_LAG,
				new StructParamValue(Parameter.makeStringParam(ParameterName.SOURCE,
						setting.getMaxLagSource()), value)));

		// Here VALUE pairs with boolean USE_DEFAULT, e.g. {useDefault=false, value=10}.
		parameter.removeParameter(ParameterName.MAX_NUMBER_OF_PREDICTOR);
		value = Parameter.makeIntParam(ParameterName.VALUE,
				setting.getMaxNumberOfPredictor());
		parameter.setParameter(new Parameter(
				ParameterName.MAX_NUMBER_OF_PREDICTOR,
				new StructParamValue(Parameter.makeBoolParam(
						ParameterName.USE_DEFAULT,
						setting.isUseDefaultValueOfMaxNumberOfPredictor()),
						value)));
	}
}
