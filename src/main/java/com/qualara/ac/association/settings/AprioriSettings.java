/*
 * Reads the association-rule parameters once into fields and checks them against the data's
 * fields. It throws ACException when no antecedent or consequent field is given, when a named
 * field is absent, or when the weight field is not continuous. ARMapper and GeoInfoMapper each
 * build one from the same parameters and read it through the getters. The item fields, cut points,
 * weight field and flag handling shape the items, while the thresholds and limits are only read
 * here and returned unchanged.
 */
package com.qualara.ac.association.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings of an association rules run, read from the parameters of {@link SupportedParameters}
 * and checked against the fields of the data.
 */
public class AprioriSettings {

	private final Set<String> antFields = new LinkedHashSet<String>();
	private final Set<String> consFields = new LinkedHashSet<String>();
	private final Map<String, double[]> cutPoints = new HashMap<String, double[]>();
	private String weightField;
	private boolean onlyTrueFlags;
	private double minSupport;
	private double minConfidence;
	private double minAntSupport;
	private double minLift;
	private int maxLength;
	private int maxNAnt;
	private int maxNCons;
	private boolean emptyAntecedent;
	private int maxNRules;
	private String ruleCriterion;
	private String eventLocX;
	private String eventLocY;

	/**
	 * @param parameters the parameters, with their defaults filled in
	 * @param varList the fields of the data
	 */
	public AprioriSettings(Parameters parameters, VarList varList) {
		ParamParser p = ParamParser.getParser(parameters);
		// Fields listed as both join the antecedent and the consequent sets; the linked sets drop
		// duplicates and keep the order in which fields were first added.
		List<String> both = list(p.getStringList("BothFields"));
		antFields.addAll(list(p.getStringList("InputFields")));
		antFields.addAll(both);
		consFields.addAll(list(p.getStringList("OutputFields")));
		consFields.addAll(both);
		if (antFields.isEmpty()) {
			throw new ACException(Messages.NO_ANT_FIELDS);
		}
		if (consFields.isEmpty()) {
			throw new ACException(Messages.NO_CONS_FIELDS);
		}
		weightField = p.getString("FrequencyWeight");
		// An empty weight name counts as no weight, so ARMapper.weight then gives each record a
		// weight of 1.
		if (weightField != null && weightField.isEmpty()) {
			weightField = null;
		}
		// Every item field and the weight field must exist before any further getVar call uses
		// them, which is why the continuity check on the weight comes after this loop.
		List<String> fields = new ArrayList<String>(getFields());
		if (weightField != null) {
			fields.add(weightField);
		}
		for (String name : fields) {
			if (varList.getVar(name) == null) {
				throw new ACException(Messages.FIELD_NAME_NOT_EXIST_IN_DATAMODEL, name);
			}
		}
		if (weightField != null && !varList.getVar(weightField).isContinuous()) {
			throw new ACException(Messages.WEIGHT_FIELD_NOT_NUMERIC, weightField);
		}
		// Any value other than ONLY_TRUE, null included, lets every flag value become an item.
		onlyTrueFlags = "ONLY_TRUE".equals(p.getString("ItemCreationFromFlag"));
		Parameter binning = parameters.getParameter("BinningInfo");
		if (binning != null && binning.getValue() instanceof ListParamValue) {
			for (ParamValue v : (ListParamValue) binning.getValue()) {
				StructParamValue s = (StructParamValue) v;
				String name = ((StringParamValue) s.get("ContVarName").getValue()).getValue();
				List<Double> cuts = ParamParser.getParser(new Parameters(s)).getDoubleList("CutPoints");
				double[] c = new double[cuts.size()];
				for (int i = 0; i < c.length; i++) {
					c[i] = cuts.get(i);
				}
				// The cut points are sorted so that ARMapper's bin search can walk them upward;
				// with cuts 10 and 20, the value 15 gets the bin [10.0,20.0).
				Arrays.sort(c);
				// A field named twice keeps only its last cut points.
				cutPoints.put(name, c);
			}
		}
		minSupport = p.getDouble("MinSupport");
		minConfidence = p.getDouble("MinConfidence");
		minAntSupport = p.getDouble("MinAntSupport");
		minLift = p.getDouble("MinLift");
		maxLength = p.getInt("MaxLength");
		maxNAnt = p.getInt("MaxNAnt");
		maxNCons = p.getInt("MaxNCons");
		emptyAntecedent = p.getBool("HasRuleWithEmptyAntecedent");
		maxNRules = p.getInt("MaxNRules");
		ruleCriterion = p.getString("RuleCriterion");
		Parameter event = parameters.getParameter("EventCoordinates");
		// Without an EventCoordinates struct, both names stay null and getEventCoordinates returns
		// null.
		if (event != null && event.getValue() instanceof StructParamValue) {
			StructParamValue s = (StructParamValue) event.getValue();
			eventLocX = ((StringParamValue) s.get("EventLocX").getValue()).getValue();
			eventLocY = ((StringParamValue) s.get("EventLocY").getValue()).getValue();
		}
	}

	/**
	 * @return the given field names without empty ones, the default of the lists
	 */
	private static List<String> list(List<String> names) {
		// Null entries and empty strings are dropped, and a null list gives an empty one, so an
		// unset list parameter adds no fields.
		List<String> result = new ArrayList<String>();
		if (names != null) {
			for (String name : names) {
				if (name != null && !name.isEmpty()) {
					result.add(name);
				}
			}
		}
		return result;
	}

	/**
	 * @return the fields whose values make the items: the antecedent fields, then the consequent
	 *         fields
	 */
	public Set<String> getFields() {
		// Each call builds a new set, so callers can change it without touching the settings; a
		// field in both roles appears once.
		Set<String> all = new LinkedHashSet<String>(antFields);
		all.addAll(consFields);
		return all;
	}

	public boolean isAntecedentField(String name) {
		return antFields.contains(name);
	}

	public boolean isConsequentField(String name) {
		return consFields.contains(name);
	}

	/**
	 * @return the ascending cut points of a continuous field, or null when it is not binned
	 */
	public double[] getCutPoints(String name) {
		return cutPoints.get(name);
	}

	public String getWeightField() {
		return weightField;
	}

	public boolean isOnlyTrueFlags() {
		return onlyTrueFlags;
	}

	public double getMinSupport() {
		return minSupport;
	}

	public double getMinConfidence() {
		return minConfidence;
	}

	public double getMinAntSupport() {
		return minAntSupport;
	}

	public double getMinLift() {
		return minLift;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getMaxNAnt() {
		return maxNAnt;
	}

	public int getMaxNCons() {
		return maxNCons;
	}

	public boolean hasRuleWithEmptyAntecedent() {
		return emptyAntecedent;
	}

	public int getMaxNRules() {
		return maxNRules;
	}

	public String getRuleCriterion() {
		return ruleCriterion;
	}

	/**
	 * @return the x and y fields of the event location, or null when none is set
	 */
	public String[] getEventCoordinates() {
		// Only the x name decides whether a location is set; the y name is returned as read.
		return eventLocX == null || eventLocX.isEmpty() ? null : new String[] { eventLocX, eventLocY };
	}
}
