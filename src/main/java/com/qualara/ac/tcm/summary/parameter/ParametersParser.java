/*
 * Copies the summary parameters that are present into a SummarySetting, then checks the two string
 * choices. The checks run on the final values, so both defaults and given values must be one of
 * the accepted strings, compared with case.
 */
package com.qualara.ac.tcm.summary.parameter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Reads the parameters of the TCM models summary into its settings.
 */
public class ParametersParser {

	public static void parse(SummarySetting setting, Parameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.getString("topType") != null) {
			setting.setTopType(parser.getString("topType"));
		}
		if (parser.hasParam("topValue")) {
			setting.setTopValue(parser.getDouble("topValue"));
		}
		if (parser.getString("fitStatType") != null) {
			setting.setFitStatType(parser.getString("fitStatType"));
		}
		if (parser.hasParam("threshold4MR")) {
			setting.setThreshold4MR(parser.getInt("threshold4MR"));
		}
		if (parser.hasParam("minMapSelectModels")) {
			setting.setMinMapSelectModels(parser.getInt("minMapSelectModels"));
		}
		// Example: a topType of n is rejected, since only N and PERCENTAGE match exactly.
		if (!"N".equals(setting.getTopType()) && !"PERCENTAGE".equals(setting.getTopType())) {
			throw new ACException(Messages.SETTINGS_ERROR, "topType");
		}
		if (!"RSQUARE".equals(setting.getFitStatType()) && !"RMSE".equals(setting.getFitStatType())) {
			throw new ACException(Messages.SETTINGS_ERROR, "fitStatType");
		}
	}
}
