package com.qualara.ac.tsc.score.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of scoring (see {@link TSScoreSupportedParameters}) into its settings. The
 * targets are the series that the model container holds models for; the fields of the series
 * come from the container's data preparation output, their positions from the variables of the
 * data the models were built on. The director hands the last valid point of the targets to the
 * map and reduce components as "lastValidPointPositionOfTaget".
 */
public class TSScoreParameterParser {

	/** The parameter of the last valid point of the targets. */
	public static final String LAST_VALID_POINT = "lastValidPointPositionOfTaget";

	public static TSScoreSettings createSetting(Parameters params, MessageService messageService, VarList builtModelVarList,
			ContainerParser conParser) {
		return createSetting(params, messageService, builtModelVarList, conParser, null);
	}

	/**
	 * Reads the parameters into the settings given (new ones when null), which keep the positions
	 * set before.
	 */
	public static TSScoreSettings createSetting(Parameters params, MessageService messageService, VarList builtModelVarList,
			ContainerParser conParser, TSScoreSettings settings) {
		if (settings == null) {
			settings = new TSScoreSettings();
		}
		settings.setMessageService(new ACMessageService(messageService, true));
		ParamParser parser = ParamParser.getParser(params);
		settings.setForecast(bool(parser, "isForecast", settings.isForecast()));
		if (parser.hasParam("forecastSpan")) {
			settings.setForecastSpan(parser.getInt("forecastSpan"));
		}
		settings.setForecastInterval(bool(parser, "isForecastInterval", settings.isForecastInterval()));
		if (parser.hasParam("confidenceLevel")) {
			settings.setConfidenceLevel(parser.getDouble("confidenceLevel"));
		}
		settings.setFit(bool(parser, "isFit", settings.isFit()));
		settings.setFitInterval(bool(parser, "isFitInterval", settings.isFitInterval()));
		settings.setFitResidual(bool(parser, "isFitResidual", settings.isFitResidual()));
		settings.setOutputInputData(bool(parser, "isOutputInputData", settings.isOutputInputData()));
		settings.setOutUsedData(bool(parser, "isOutUsedData", settings.isOutUsedData()));
		settings.setOutputOthers(bool(parser, "isOutputOthers", settings.isOutputOthers()));
		settings.setOutputVolatility(bool(parser, "isOutputVolatility", settings.isOutputVolatility()));
		if (parser.getString("intervalType") != null) {
			settings.setIntervalType(parser.getString("intervalType"));
		}
		if (parser.hasParam(LAST_VALID_POINT)) {
			settings.setLastTargetValidPos(parser.getInt(LAST_VALID_POINT));
		}
		TSDPOutput tsdp = conParser.getTsdpOutput();
		settings.setMetricField(tsdp.getMetricField());
		settings.setValueField(tsdp.getValueField());
		settings.setValuesFieldIndex(builtModelVarList.indexOf(tsdp.getValueField()));
		List<FieldID> targets = new ArrayList<FieldID>();
		for (String target : conParser.getEsModelTargetList()) {
			targets.add(new FieldID(target));
		}
		for (String target : conParser.getArimaModelTargetList()) {
			targets.add(new FieldID(target));
		}
		settings.setTargetList(targets);
		return settings;
	}

	private static boolean bool(ParamParser parser, String name, boolean defaultValue) {
		return parser.hasParam(name) ? parser.getBool(name) : defaultValue;
	}
}
