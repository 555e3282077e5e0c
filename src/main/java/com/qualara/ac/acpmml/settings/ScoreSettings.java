/*
 * Holds the output flags and scoring options that models read, filled from a Parameters object
 * through ParamParser. The no-argument constructor and a null Parameters keep the field defaults,
 * under which only the prediction is output. Subclasses may change the protected fields directly,
 * as an instance initializer does. Each flag is looked up under several spellings by bool(), while
 * the policy, time steps and level are read only under their own names.
 */
package com.qualara.ac.acpmml.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Settings of PMML scoring: which results are output. Without parameters only the prediction is
 * output.
 */
public class ScoreSettings {

	protected boolean bOutputAll = false;
	protected boolean bOutputPrediction = true;
	protected boolean bOutputConfidence = false;
	protected boolean bOutputProbability = false;
	protected boolean bOutputProbabilityCategory = false;
	protected boolean bOutputStandardDeviation = false;
	protected boolean bOutputNodeID = false;
	protected boolean bOutputIntNodeID = false;
	protected boolean bModelCapabilities = false;
	protected boolean bOutputContainer = false;
	protected boolean bOutputInputData = false;
	protected ConfidencePolicy confidencePolicy = ConfidencePolicy.onProbability;
	/**
	 * Integer.MAX_VALUE is the default and also the upper bound ScoreSupportedParameters allows.
	 */
	protected int futureTimeSteps = Integer.MAX_VALUE;
	protected double confidenceLevel = 0.05;

	public ScoreSettings() {
	}

	public ScoreSettings(Parameters parameters) {
		if (parameters == null) {
			return;
		}
		ParamParser parser = ParamParser.getParser(parameters);
		// Each flag's current field value is passed as its default, so an absent parameter leaves
		// the initial value in place.
		bOutputAll = bool(parser, "outputAll", bOutputAll);
		bOutputPrediction = bool(parser, "outputPrediction", bOutputPrediction);
		bOutputConfidence = bool(parser, "outputConfidence", bOutputConfidence);
		bOutputProbability = bool(parser, "outputProbability", bOutputProbability);
		bOutputProbabilityCategory = bool(parser, "outputProbabilityCategory", bOutputProbabilityCategory);
		bOutputStandardDeviation = bool(parser, "outputStandardDeviation", bOutputStandardDeviation);
		bOutputNodeID = bool(parser, "outputNodeID", bOutputNodeID);
		bOutputIntNodeID = bool(parser, "outputIntNodeID", bOutputIntNodeID);
		bModelCapabilities = bool(parser, "modelCapabilities", bModelCapabilities);
		bOutputContainer = bool(parser, "outputContainer", bOutputContainer);
		bOutputInputData = bool(parser, "outputInputData", bOutputInputData);
		// An unrecognised policy name falls back to onProbability through fromString rather than
		// failing.
		if (parser.hasParam("confidencePolicy")) {
			confidencePolicy = ConfidencePolicy.fromString(parser.getString("confidencePolicy"));
		}
		if (parser.hasParam("futureTimeSteps")) {
			futureTimeSteps = parser.getInt("futureTimeSteps");
		}
		if (parser.hasParam("confidenceLevel")) {
			confidenceLevel = parser.getDouble("confidenceLevel");
		}
	}

	/**
	 * Tries three names in order and returns the first one present. For outputPrediction it checks
	 * isOutputPrediction, then isPrediction, then outputPrediction. For a name that does not start
	 * with output, such as modelCapabilities, it checks isModelCapabilities and then
	 * modelCapabilities twice. The default is returned only when none is present.
	 */
	private static boolean bool(ParamParser parser, String name, boolean defaultValue) {
		// the plans that run scoring inside a job pass the flags as isOutputContainer, isPrediction, ...;
		// they come first, since the supported names are given their defaults
		String[] names = { "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
				name.startsWith("output") ? "is" + name.substring(6) : name, name };
		for (String n : names) {
			if (parser.hasParam(n)) {
				return parser.getBool(n);
			}
		}
		return defaultValue;
	}

	public boolean isOutputAll() { return bOutputAll; }
	public boolean isOutputPrediction() { return bOutputPrediction; }
	public boolean isOutputConfidence() { return bOutputConfidence; }
	public boolean isOutputProbability() { return bOutputProbability; }
	public boolean isOutputProbabilityCategory() { return bOutputProbabilityCategory; }
	public boolean isOutputStandardDeviation() { return bOutputStandardDeviation; }
	public boolean isOutputNodeID() { return bOutputNodeID; }
	public boolean isOutputIntNodeID() { return bOutputIntNodeID; }
	public boolean isModelCapabilities() { return bModelCapabilities; }
	public boolean isOutputContainer() { return bOutputContainer; }
	public boolean isOutputInputData() { return bOutputInputData; }
	public ConfidencePolicy getConfidencePolicy() { return confidencePolicy; }
	/** @return how many time steps after a spatio-temporal model's last time are predicted */
	public int getFutureTimeSteps() { return futureTimeSteps; }
	/** @return the complement of the level of the prediction bounds, e.g. 0.05 for 95% */
	public double getConfidenceLevel() { return confidenceLevel; }
}
