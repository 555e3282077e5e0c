package com.qualara.ac.km.settings;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Fills the settings of the Kaplan-Meier engine from its parameters.
 */
public class SettingParser {

	/**
	 * @param varList the variables of the input data; without them, no field index is set
	 * @throws com.qualara.ac.accode.ACException if a named field is not in the variable list
	 */
	public static void parse(Settings settings, Parameters parameters, VarList varList) {
		settings.parse(parameters, varList);
	}
}
