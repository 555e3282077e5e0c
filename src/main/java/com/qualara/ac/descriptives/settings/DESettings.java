/*
 * Reads the settings of a descriptives run from its parameters into three flags and three groups
 * of settings. parseAndValidateParameters must run before any getter returns values from the
 * parameters; until then the getters return the defaults set at construction. The static get
 * helpers give every settings class in the package one way to read an optional parameter: a
 * parameter that is absent or has no value yields the given default, or null for strings and
 * lists.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

/**
 * All settings of a descriptives run: which jobs run, the fields, how the statistics are computed
 * and which data preparation rules are proposed. A parameter that is not given takes the default
 * of {@link DESupportedParameters}.
 */
public class DESettings {

	/**
	 * These starting values match the defaults that DESupportedParameters lists: false, false and
	 * true.
	 */
	private boolean onlyComputeBasicSummaryStats = false;
	private boolean runDataSummary = false;
	private boolean runDataDescriptive = true;
	private FieldSettings fieldSettings = new FieldSettings();
	private StatCalcSettings statCalcSettings = new StatCalcSettings();
	private UDPSettings udpSettings = new UDPSettings();

	/**
	 * Reads the settings and checks them against the variables of the data.
	 */
	public void parseAndValidateParameters(Parameters params, VarList varList) {
		onlyComputeBasicSummaryStats = getBool(params, "onlyComputeBasicSummaryStats", false);
		runDataSummary = getBool(params, "runDataSummary", false);
		runDataDescriptive = getBool(params, "runDataDescriptive", true);
		// Field settings are parsed before the data preparation settings, because udpSettings
		// takes fieldSettings as input.
		fieldSettings.parseParameters(params, varList, true, false);
		statCalcSettings.parseParameters(params);
		udpSettings.parseParameters(params, fieldSettings, varList);
	}

	static boolean getBool(Parameters params, String name, boolean def) {
		ParamParser parser = ParamParser.getParser(params);
		// The default is used when the parameter is not present or present without a value; for
		// example, an absent runDataDescriptive gives true.
		return parser.hasParam(name) && params.getParameter(name).hasValue() ? parser.getBool(name) : def;
	}

	static int getInt(Parameters params, String name, int def) {
		ParamParser parser = ParamParser.getParser(params);
		return parser.hasParam(name) && params.getParameter(name).hasValue() ? parser.getInt(name) : def;
	}

	static double getDouble(Parameters params, String name, double def) {
		ParamParser parser = ParamParser.getParser(params);
		return parser.hasParam(name) && params.getParameter(name).hasValue() ? parser.getDouble(name) : def;
	}

	static String getString(Parameters params, String name) {
		String value = ParamParser.getParser(params).getString(name);
		// An empty string is treated as absent and returned as null, just like a missing value.
		return value == null || value.isEmpty() ? null : value;
	}

	static List<String> getStringList(Parameters params, String name) {
		ParamParser parser = ParamParser.getParser(params);
		// An absent list gives null rather than an empty list, so callers must check for null.
		return parser.hasParam(name) && params.getParameter(name).hasValue() ? parser.getStringList(name) : null;
	}

	static List<Double> getDoubleList(Parameters params, String name) {
		ParamParser parser = ParamParser.getParser(params);
		return parser.hasParam(name) && params.getParameter(name).hasValue() ? parser.getDoubleList(name) : null;
	}

	public boolean isOnlyComputeBasicSummaryStats() {
		return onlyComputeBasicSummaryStats;
	}

	public boolean isRunDataSummary() {
		return runDataSummary;
	}

	public boolean isRunDataDescriptive() {
		return runDataDescriptive;
	}

	public FieldSettings getFieldSettings() {
		return fieldSettings;
	}

	public StatCalcSettings getStatCalcSettings() {
		return statCalcSettings;
	}

	public UDPSettings getUdpSettings() {
		return udpSettings;
	}
}
