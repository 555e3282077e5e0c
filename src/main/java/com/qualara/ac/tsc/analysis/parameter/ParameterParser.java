package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of scenario analysis (see {@link SASupportedParameters}) into its
 * settings. A target series is named by its dimension values and then its metric value, as the
 * data the models were built on codes them; each needs a model in the model container.
 */
public class ParameterParser {

	public static void parseSASettings(SASettings settings, Parameters params, TSDPOutput inputTsdpOutput, VarList builtModelVarList,
			VarList inputDataVarList, ContainerParser conParser, ACMessageService messageService) {
		settings.setMessageService(messageService);
		TSDPOutput tsdp = conParser.getTsdpOutput();
		settings.setMetricField(tsdp.getMetricField());
		settings.setValueField(tsdp.getValueField());
		settings.setValuesFieldIndex(builtModelVarList.indexOf(tsdp.getValueField()));
		ParamParser parser = ParamParser.getParser(params);
		settings.setForecast(true);
		Object intervals = params.getParameter("isConfidenceIntervals") == null ? null
				: params.getParameter("isConfidenceIntervals").getRawValue();
		settings.setForecastInterval(Boolean.TRUE.equals(intervals));
		if (parser.hasParam("confidenceLevel")) {
			settings.setConfidenceLevel(parser.getDouble("confidenceLevel"));
		}
		if (parser.hasParam("furthestTimePointIndex")) {
			settings.setFurthestTimePointIndex(parser.getInt("furthestTimePointIndex"));
		}
		if (parser.getString("parallelMode") != null) {
			settings.setParallelMode(parser.getString("parallelMode"));
		}
		if (parser.hasParam(TSScoreParameterParser.LAST_VALID_POINT)) {
			settings.setLastTargetValidPos(parser.getInt(TSScoreParameterParser.LAST_VALID_POINT));
		}
		List<List<String>> names = parser.hasParam("targetTimeSeries") ? parser.getStringListList("targetTimeSeries") : null;
		if (names == null || names.isEmpty()) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetTimeSeries");
		}
		List<String> dims = tsdp.getDimFields();
		List<FieldID> targets = new ArrayList<FieldID>();
		for (List<String> name : names) {
			if (name.size() != dims.size() + 1) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "targetTimeSeries", name);
			}
			int[] codes = new int[name.size()];
			for (int i = 0; i < codes.length; i++) {
				String field = i < dims.size() ? dims.get(i) : tsdp.getMetricField();
				Encoder encoder = builtModelVarList.getVar(field).getEncoder();
				double code = tsdp.getEncodeFlag() ? parseCode(name.get(i)) : encoder.encodeConst(new StringVal(name.get(i)));
				if (Double.isNaN(code)) {
					throw new ACException(ACMessages.SETTINGS_ERROR, "targetTimeSeries", name);
				}
				codes[i] = (int) code;
			}
			FieldID target = new FieldID(codes);
			if (conParser.getModel(target.toString()) == null) {
				throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, name);
			}
			targets.add(target);
		}
		settings.setTargetSeries(targets);
	}

	private static double parseCode(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
