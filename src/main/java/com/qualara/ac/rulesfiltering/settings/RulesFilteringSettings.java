/*
 * Reads the rules filtering parameters once into final fields, so a settings object never changes
 * after it is built.
 */
package com.qualara.ac.rulesfiltering.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The settings of rules filtering, read from the parameters of
 * {@link RulesFilteringSupportedParameters}.
 */
public class RulesFilteringSettings {

	private final double minSupport;
	private final double minConfidence;
	private final double minLift;
	private final int maxNRules;
	private final String ruleCriterion;
	private final boolean newStatXML;

	public RulesFilteringSettings(Parameters parameters) {
		ParamParser p = ParamParser.getParser(parameters);
		minSupport = p.getDouble("MinSupport");
		minConfidence = p.getDouble("MinConfidence");
		minLift = p.getDouble("MinLift");
		maxNRules = p.getInt("MaxNRules");
		// RulesFilter ranks rules by support for "Support" and by lift for "Lift"; any other
		// value, null included, ranks them by confidence.
		ruleCriterion = p.getString("RuleCriterion");
		newStatXML = p.getBool("NewStatXML");
	}

	public double getMinSupport() {
		return minSupport;
	}

	public double getMinConfidence() {
		return minConfidence;
	}

	public double getMinLift() {
		return minLift;
	}

	public int getMaxNRules() {
		return maxNRules;
	}

	public String getRuleCriterion() {
		return ruleCriterion;
	}

	public boolean isNewStatXML() {
		return newStatXML;
	}
}
