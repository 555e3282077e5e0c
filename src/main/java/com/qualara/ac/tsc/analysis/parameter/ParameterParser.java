/*
 * Fills SASettings from the framework parameters, the container parser's TSDP output and the built
 * model variable list. parseSASettings sets the fixed fields first, then the optional intervals,
 * level, time point, mode and last valid point. After that it reads the required target list and
 * finally the optional substituted predictor values. Each series name becomes a FieldID through
 * seriesId. Bad input throws ACException, and the settings already set before that point stay set.
 */
package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.acbase.collections.ACUtils;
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
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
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
		// Scenario analysis always forecasts, whatever the parameters hold.
		settings.setForecast(true);
		// Reads the raw value directly, and only a Boolean TRUE turns intervals on. A missing
		// parameter, a null value or the string "true" all leave intervals off.
		Object intervals = params.getParameter("isConfidenceIntervals") == null ? null
				: params.getParameter("isConfidenceIntervals").getRawValue();
		settings.setForecastInterval(Boolean.TRUE.equals(intervals));
		if (parser.hasParam("confidenceLevel")) {
			settings.setConfidenceLevel(parser.getDouble("confidenceLevel"));
		}
		if (parser.hasParam("furthestTimePointIndex")) {
			settings.setFurthestTimePointIndex(parser.getInt("furthestTimePointIndex"));
		}
		// When the parser gives null, parallelMode keeps the AUTO_SELECT default from SASettings.
		if (parser.getString("parallelMode") != null) {
			settings.setParallelMode(parser.getString("parallelMode"));
		}
		if (parser.hasParam(TSScoreParameterParser.LAST_VALID_POINT)) {
			settings.setLastTargetValidPos(parser.getInt(TSScoreParameterParser.LAST_VALID_POINT));
		}
		// A missing or empty target list throws SETTINGS_ERROR naming the parameter before any
		// target name is checked.
		List<List<String>> names = parser.hasParam("targetTimeSeries") ? parser.getStringListList("targetTimeSeries") : null;
		if (names == null || names.isEmpty()) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "targetTimeSeries");
		}
		List<FieldID> targets = new ArrayList<FieldID>();
		for (List<String> name : names) {
			FieldID target = seriesId("targetTimeSeries", name, tsdp, builtModelVarList);
			// Each target also needs a model stored under its FieldID string. The first target
			// without one stops parsing with SERIES_NOT_FIND_IN_DATA and the raw name.
			if (conParser.getModel(target.toString()) == null) {
				throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, name);
			}
			targets.add(target);
		}
		// setTargetSeries also sets the score settings' target list.
		settings.setTargetSeries(targets);
		if (parser.hasParam("hasPredictorsFutureValues")) {
			// Only a Boolean TRUE sets future values; any other value stores false.
			settings.setHasFutureValues(Boolean.TRUE.equals(parser.getBool("hasPredictorsFutureValues")));
		}
		// the substituted values of predictors: given values, or those of a source series
		Parameter substituted = params.getParameter("substitutedValues");
		if (substituted != null && substituted.getValue() instanceof ListParamValue) {
			for (ParamValue entry : (ListParamValue) substituted.getValue()) {
				ParamParser struct = ParamParser.getParser(new Parameters((StructParamValue) entry));
				// The predictor name is checked before its values, so a bad name throws even when
				// the entry has no values.
				FieldID predictor = seriesId("predictor", struct.getStringList("predictor"), tsdp, builtModelVarList);
				List<Double> values = struct.hasParam("specifiedSubstitutedValues") ? struct.getDoubleList("specifiedSubstitutedValues") : null;
				List<String> source = struct.hasParam("sourceTimeSeriesSubstitutedValues") ? struct.getStringList("sourceTimeSeriesSubstitutedValues") : null;
				// Given values take precedence: a non-empty specifiedSubstitutedValues list is
				// stored and any source series in the same entry is ignored. An entry with neither
				// is skipped.
				if (values != null && !values.isEmpty()) {
					settings.setSubstitutedValues(predictor, ACUtils.toDArray(values));
				} else if (source != null && !source.isEmpty()) {
					settings.setSourceSeries(predictor, seriesId("sourceTimeSeriesSubstitutedValues", source, tsdp, builtModelVarList));
				}
			}
		}
	}

	/**
	 * @return the id of the series named by its dimension values and then its metric value
	 * @throws ACException SETTINGS_ERROR with the parameter and the name when it names no series
	 */
	private static FieldID seriesId(String param, List<String> name, TSDPOutput tsdp, VarList builtModelVarList) {
		List<String> dims = tsdp.getDimFields();
		// A name needs one value per dimension field plus one for the metric, so two dimension
		// fields mean a name of exactly three values, the metric last.
		if (name == null || name.size() != dims.size() + 1) {
			throw new ACException(ACMessages.SETTINGS_ERROR, param, name);
		}
		int[] codes = new int[name.size()];
		for (int i = 0; i < codes.length; i++) {
			String field = i < dims.size() ? dims.get(i) : tsdp.getMetricField();
			Encoder encoder = builtModelVarList.getVar(field).getEncoder();
			// When the TSDP output is flagged as encoded, each string is parsed as the integer
			// code itself. Otherwise the field's encoder from the built model list codes it, and a
			// NaN from either path rejects the name.
			double code = tsdp.getEncodeFlag() ? parseCode(name.get(i)) : encoder.encodeConst(new StringVal(name.get(i)));
			if (Double.isNaN(code)) {
				throw new ACException(ACMessages.SETTINGS_ERROR, param, name);
			}
			// Casting to int truncates the code, which is exact for codes parsed as integers.
			codes[i] = (int) code;
		}
		return new FieldID(codes);
	}

	private static double parseCode(String value) {
		try {
			// Trims spaces first, so " 3" gives 3, while "3.0", an empty string or other text
			// gives NaN.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
