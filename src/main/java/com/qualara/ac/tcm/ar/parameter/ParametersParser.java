/*
 * Builds an ARSetting in two steps. The field names, the encoding flag and the record indexes come
 * from the data preparation output and the variables, and the optional user parameters are read on
 * top. The targets are the graph's target series, kept whole or filtered by the name patterns in
 * the targetList parameter.
 */
package com.qualara.ac.tcm.ar.parameter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of the TCM forecast of target series, with the fields that the time series
 * data preparation output names.
 */
public class ParametersParser {

	public static ARSetting createSetting(Parameters parameters, MessageService messageService, TSDPOutput tsdpOutput,
			VarList varList, TargetPredictorGraph graph) {
		// Without the data preparation output there are no field names to build the settings from.
		if (tsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		ARSetting settings = new ARSetting();
		if (messageService != null) {
			settings.setMessageService(new ACMessageService(messageService, true));
		}
		settings.setDimFieldList(tsdpOutput.getDimFields());
		settings.setMetricField(tsdpOutput.getMetricField());
		settings.setValueField(tsdpOutput.getValueField());
		settings.setDataEncoded(tsdpOutput.getEncodeFlag());
		settings.setDimMetricFieldIndex(Utility.getDimMetricFieldIndex(varList, tsdpOutput.getDimFields(),
				tsdpOutput.getMetricField()));
		settings.setValueFieldIndex(Utility.getVarIndex(varList, tsdpOutput.getValueField()));

		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("forecastSpan")) {
			settings.setForecastSpan(parser.getInt("forecastSpan"));
		}
		// Checked after the optional read so that it also covers the default of 1, which passes.
		if (settings.getForecastSpan() < 1) {
			throw new ACException(Messages.SETTINGS_ERROR, "forecastSpan");
		}
		if (parser.hasParam("outOriginalVal")) {
			settings.setOutOriginalVal(parser.getBool("outOriginalVal"));
		}
		if (parser.hasParam("metricValueList")) {
			settings.setMetricValueList(parser.getStringList("metricValueList"));
		}

		List<FieldID> targets = new ArrayList<FieldID>();
		// Null when the parameter is missing. A missing or empty list keeps every target of the
		// graph.
		List<List<String>> names = parser.hasParam("targetList") ? parser.getStringListList("targetList") : null;
		for (String t : graph.getAllTargetSeries()) {
			FieldID id = new FieldID(t);
			if (names == null || names.isEmpty() || matches(names, id, settings, varList)) {
				targets.add(id);
			}
		}
		// Fails when no graph target fits any pattern, and the message names the patterns given.
		if (targets.isEmpty()) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, names);
		}
		settings.setTargetList(targets);
		return settings;
	}

	/**
	 * @return whether a name list matches the series, by the values its codes stand for
	 */
	private static boolean matches(List<List<String>> names, FieldID id, ARSetting settings, VarList varList) {
		int[] codes = id.getDimMetricValue();
		int[] index = settings.getDimMetricFieldIndex();
		for (List<String> pattern : names) {
			boolean match = pattern.size() == codes.length;
			for (int i = 0; match && i < codes.length; i++) {
				String value;
				if (settings.isDataEncoded()) {
					value = String.valueOf(codes[i]);
				} else {
					DataVal v = varList.getVar(index[i]).getEncoder().decode(codes[i]);
					// A code the encoder cannot decode gives null, which only a "*" entry can
					// match.
					value = v == null ? null : v.toString();
				}
				match = "*".equals(pattern.get(i)) || pattern.get(i).equals(value);
			}
			if (match) {
				return true;
			}
		}
		return false;
	}
}
