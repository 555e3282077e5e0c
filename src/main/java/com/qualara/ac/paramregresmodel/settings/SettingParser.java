package com.qualara.ac.paramregresmodel.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.Arrays;
import java.util.List;

/**
 * Fills the settings of parametric regression modeling from its parameters.
 */
public class SettingParser {

	/**
	 * @param varList the variables of the input data; without them, no field index is set
	 * @throws ACException if a named field is not in the variable list or the distribution is
	 *             unknown
	 */
	public static void parse(PRMSettings settings, Parameters parameters, VarList varList) {
		settings.parse(parameters, varList);
		ParamParser parser = ParamParser.getParser(parameters);
		List<String> predictors = parser.getStringList("predictorFields");
		settings.predictorIndexes = new int[predictors == null || varList == null ? 0 : predictors.size()];
		for (int i = 0; i < settings.predictorIndexes.length; i++) {
			settings.predictorIndexes[i] = varList.indexOf(predictors.get(i));
			if (settings.predictorIndexes[i] == -1) {
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, predictors.get(i));
			}
		}
		String dist = parser.getString("distribution");
		settings.distributions.clear();
		if (dist == null) {
			settings.distributions.add(DistributionType.WEIBULL);
		} else if ("Auto".equalsIgnoreCase(dist)) {
			settings.distributions.addAll(Arrays.asList(DistributionType.values()));
		} else if (DistributionType.fromString(dist) != null) {
			settings.distributions.add(DistributionType.fromString(dist));
		} else {
			throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT, "distribution", dist);
		}
		if (parser.getString("distSelCriterion") != null) {
			settings.distSelCriterion = parser.getString("distSelCriterion");
		}
	}
}
