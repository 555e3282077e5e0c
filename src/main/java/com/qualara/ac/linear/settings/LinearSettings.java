/*
 * Extends the field settings with model settings: parseParameters reads the field settings first,
 * then the sample size, whose default of 10000 stays when the parameter is absent.
 */
package com.qualara.ac.linear.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * All settings of a linear model: the field settings and the model settings.
 */
public class LinearSettings extends FieldSettings {

	private ModelSettings modelSettings = new ModelSettings();

	@Override
	public void parseParameters(Parameters parameters, VarList varList) {
		super.parseParameters(parameters, varList);
		// Without parameters, the field settings still get their defaults from the variable list,
		// and the model settings keep theirs.
		if (parameters == null) {
			return;
		}
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("simpleSampleSize")) {
			modelSettings.simpleSampleSize = parser.getInt("simpleSampleSize");
		}
	}

	public ModelSettings getModelSettings() {
		return modelSettings;
	}

	/**
	 * Settings of the model building.
	 */
	public static class ModelSettings {
		private int simpleSampleSize = 10000;

		public int getSimpleSampleSize() {
			return simpleSampleSize;
		}
	}
}
