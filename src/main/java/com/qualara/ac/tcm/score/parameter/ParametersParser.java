/*
 * Turns the scoring parameters and the data preparation output into a TCMScoreSettings.
 * createSettings fills the record layout from the TSDPOutput and then calls parse, which reads the
 * job flags and forecast options and then picks the targets. Values that parse reads overwrite
 * what the layout step set, as with isDataEncoded. Target selection checks each series named in
 * fieldSetting against the graph's target ids through matches. matches reads the dimension and
 * metric codes out of each id and, for data that is not encoded, decodes them with the built
 * model's encoders.
 */
package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of the TCM scoring into its settings.
 */
public class ParametersParser {

	/**
	 * Reads the jobs, their options and the targets to score.
	 *
	 * @param builtModelVarList the variables of the data the models were built on, whose encoders
	 *            code the series
	 * @param allTargets the ids of the targets of the models
	 */
	public static void parse(TCMScoreSettings settings, Parameters parameters, VarList builtModelVarList,
			List<String> allTargets) {
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("isDataEncoded")) {
			// Runs after createSettings took this flag from the TSDPOutput, so a parameter that is
			// given overrides it.
			settings.setDataEncoded(parser.getBool("isDataEncoded"));
		}
		if (parser.hasParam("re-estimate")) {
			settings.setReestimate(parser.getBool("re-estimate"));
		}
		StructParamValue forecast = struct(parameters, "forecast");
		if (forecast != null) {
			settings.setForecast(bool(forecast, "doForecast", true));
			if (forecast.get("forecastSpan") != null) {
				// The raw value is taken as a Number and cut to an int, so 3.0 and 3.7 both give a
				// span of 3.
				settings.setForecastSpan(((Number) forecast.get("forecastSpan").getRawValue()).intValue());
			}
			settings.setForecastInterval(bool(forecast, "forecastInterval", false));
		}
		// Checked whether or not the forecast struct was given; the default span of 1 passes.
		if (settings.getForecastSpan() < 1) {
			throw new ACException(Messages.SETTINGS_ERROR, "forecastSpan");
		}
		StructParamValue fit = struct(parameters, "fit");
		if (fit != null) {
			settings.setFit(bool(fit, "doFit", false));
		}
		if (parser.hasParam("confidenceLevel")) {
			settings.setConfidenceLevel(parser.getDouble("confidenceLevel"));
		}
		if (parser.hasParam("outputOriginalValue")) {
			settings.setOutputOriginalValue(parser.getBool("outputOriginalValue"));
		}
		if (parser.hasParam("mapMaxReestimateModels")) {
			settings.setMapMaxReestimateModels(parser.getInt("mapMaxReestimateModels"));
		}
		if (parser.hasParam("isDataParallelMode")) {
			settings.setDataParallelMode(parser.getBool("isDataParallelMode"));
		}
		if (parser.hasParam("doMultiStepsForecast")) {
			settings.setMultiStepsForecast(parser.getBool("doMultiStepsForecast"));
		}
		// The first job is re-estimation when it is asked for, else forecasting; no other setting
		// affects this choice.
		settings.setCurJobType(settings.isReestimate() ? MRJobType.RE_ESTIMATE : MRJobType.FORECAST);

		StructParamValue fieldSetting = struct(parameters, "fieldSetting");
		if (fieldSetting != null && fieldSetting.get("fieldNameList") != null) {
			// A missing fieldType counts as an include list, and so does any value other than
			// EXCLUDED_TARGET_LIST, by the branches below.
			String type = fieldSetting.get("fieldType") == null ? "INCLUDED_TARGET_LIST"
					: String.valueOf(fieldSetting.get("fieldType").getRawValue());
			StructParamValue names = (StructParamValue) fieldSetting.get("fieldNameList").getValue();
			List<String> ids = new ArrayList<String>();
			// Each entry of seriesIDList is one series, given as a list of dimension values
			// followed by the metric, in the order matches compares them.
			Parameter seriesList = names.get("seriesIDList");
			boolean given = false;
			if (seriesList != null && seriesList.getRawValue() instanceof List) {
				for (Object series : (List<?>) seriesList.getRawValue()) {
					List<String> parts = new ArrayList<String>();
					// A series that is not a list gives no parts, and null parts are dropped, so
					// such a series names nothing.
					for (Object part : series instanceof List ? (List<?>) series : new ArrayList<Object>()) {
						if (part != null) {
							parts.add(String.valueOf(part));
						}
					}
					// given records whether any series had parts; a list made only of empty series
					// is treated like no list at all.
					given |= !parts.isEmpty();
					// Each series is checked against every target, so a target that two series
					// match is added twice.
					for (String target : allTargets) {
						if (matches(settings, builtModelVarList, target, parts)) {
							ids.add(target);
						}
					}
				}
			}
			if (!given) {
				// no series named: every target is scored
			} else if ("EXCLUDED_TARGET_LIST".equals(type)) {
				// An exclude list is kept even when it matched no target, in which case it
				// excludes nothing.
				settings.setExcludedTargetList(ids);
			} else {
				// An include list that matches no target is an error, not an empty scoring run.
				if (ids.isEmpty()) {
					throw new ACException(Messages.MISSING_TARGET_TIME_SERIES, seriesList == null ? "" : seriesList.getRawValue());
				}
				settings.setIncludedTargetList(ids);
			}
		}
	}

	/**
	 * Reads the layout of the series from the time series data preparation output, then the
	 * parameters.
	 *
	 * @param inputVarList the variables of the data to score, null when not known
	 */
	public static TCMScoreSettings createSettings(Parameters parameters, TSDPOutput tsdpOutput, VarList inputVarList,
			VarList builtModelVarList, TargetPredictorGraph graph) {
		if (tsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		TCMScoreSettings settings = new TCMScoreSettings();
		settings.setDimFieldList(tsdpOutput.getDimFields());
		settings.setMetricField(tsdpOutput.getMetricField());
		settings.setValueField(tsdpOutput.getValueField());
		settings.setDataEncoded(tsdpOutput.getEncodeFlag());
		// Without input variables the field indexes keep their defaults, -1 and an empty list.
		if (inputVarList != null && inputVarList.size() > 0) {
			settings.setDimensionMetricFieldIndex(Utility.getVarIndex(inputVarList, tsdpOutput.getDimFields()),
					Utility.getVarIndex(inputVarList, tsdpOutput.getMetricField()));
			settings.setValueFieldIndex(Utility.getVarIndex(inputVarList, tsdpOutput.getValueField()));
		}
		// parse runs last so that its parameters can override the layout values set above.
		parse(settings, parameters, builtModelVarList, graph.getAllTargetSeries());
		return settings;
	}

	private static StructParamValue struct(Parameters parameters, String name) {
		Parameter p = parameters.getParameter(name);
		// Returns null both when the parameter is absent and when its value is not a struct, so
		// callers treat the two cases alike.
		return p != null && p.getValue() instanceof StructParamValue ? (StructParamValue) p.getValue() : null;
	}

	private static boolean bool(StructParamValue s, String name, boolean defaultValue) {
		Parameter p = s.get(name);
		// Only a raw value equal to Boolean.TRUE reads as true; a present value of another type,
		// such as the string "true", reads as false rather than as the default.
		return p == null || p.getRawValue() == null ? defaultValue : Boolean.TRUE.equals(p.getRawValue());
	}

	/**
	 * @return whether the names (dimension values, then metric; "*" matches all) name the series
	 */
	private static boolean matches(TCMScoreSettings settings, VarList varList, String id, List<String> names) {
		// The id carries the series' dimension codes followed by its metric code, so the number of
		// codes must equal the number of names.
		int[] codes = new FieldID(id).getDimMetricValue();
		if (codes.length != names.size()) {
			return false;
		}
		// These are the positions of the dimension and metric fields in the built model's
		// variables, in the same order as the codes.
		int[] index = Utility.getDimMetricFieldIndex(varList, settings.getDimFieldList(), settings.getMetricField());
		for (int i = 0; i < codes.length; i++) {
			String value;
			// Encoded data names series by code, so the code itself is compared as text; otherwise
			// the code is decoded to its value.
			if (settings.isDataEncoded()) {
				value = String.valueOf(codes[i]);
			} else {
				DataVal v = varList.getVar(index[i]).getEncoder().decode(codes[i]);
				value = v == null ? null : v.toString();
			}
			// Example: codes [2, 5] on encoded data match the names ["*", "5"], since "*" skips
			// the first place and "5" equals the second code.
			if (!"*".equals(names.get(i)) && !names.get(i).equals(value)) {
				return false;
			}
		}
		return true;
	}
}
