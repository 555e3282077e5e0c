/*
 * Fills a GLESettings in one pass of parse, writing its package-private fields directly. Field
 * names turn into variable-list indexes through index, which throws on a missing name, while
 * optional maps an absent or empty name to -1. The target is resolved first, because the input
 * filter, the reference category and the default distribution depend on it. The distribution is
 * settled before the link, and the link before linkParam.
 */
package com.qualara.ac.generalizedlinear.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.RefCategType;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;

import java.util.List;
import java.util.Map;

/**
 * Reads the settings of a generalized linear model from its parameters. An unknown distribution or
 * link is chosen from the target: a categorical target gives a binomial model with the logit link,
 * a continuous one a normal model; an unknown link is the distribution's canonical one.
 */
public class SettingParser {

	private final VarList varList;
	private final ParamParser parser;
	/**
	 * The raw parameters are kept because effects is a nested structure that the parser's typed
	 * getters don't read.
	 */
	private final Parameters parameters;

	public SettingParser(VarList varList, Parameters parameters, DataModel dataModel) {
		this.varList = varList;
		this.parser = ParamParser.getParser(parameters);
		this.parameters = parameters;
	}

	public GLESettings parse() {
		GLESettings s = new GLESettings();
		String target = parser.getString("targetField");
		// An absent or empty targetField falls back to the list's own target.
		s.dependent = target == null || target.isEmpty() ? varList.indexOfTarget() : index(target);
		// Only the fallback can get here, since index already throws for a named field that is
		// missing.
		if (s.dependent < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, target == null ? "" : target);
		}
		s.frequencyWeightVar = optional("frequencyWeightField");
		s.regrWeightVar = optional("regressionWeightField");
		s.offsetField = optional("offsetField");
		s.offsetValue = real("offsetValue", 0.0);
		// Without useTrials the trials field stays -1, even if one is named.
		if (parser.hasParam("useTrials") && parser.getBool("useTrials")) {
			s.trialsField = optional("trialsField");
		}
		s.recordIdField = optional("recordIDField");
		// Every role field is dropped from the inputs: inputs 0..4 with dependent 1 and frequency
		// weight 3 give [0, 2, 4].
		for (int i : varList.indexesOfInputs()) {
			if (i != s.dependent && i != s.frequencyWeightVar && i != s.regrWeightVar && i != s.offsetField
					&& i != s.trialsField && i != s.recordIdField) {
				s.inputs.add(i);
			}
		}
		if (parameters.getParameter("effects") != null && parameters.getParameter("effects").getValue() != null) {
			// Each effect must be a map whose "fields" entry is a list of field names; an unknown
			// name throws through index.
			for (Object effect : (List<?>) parameters.getParameter("effects").getValue().getRawValue()) {
				List<?> fields = (List<?>) ((Map<?, ?>) effect).get("fields");
				int[] vars = new int[fields.size()];
				for (int i = 0; i < vars.length; i++) {
					vars[i] = index(String.valueOf(fields.get(i)));
				}
				s.effects.add(vars);
			}
		}
		s.intercept = bool("intercept", true);
		s.targetSortOrder = sortOrder("targetSortOrder");
		s.factorSortOrder = sortOrder("factorSortOrder");
		String ref = string("targetRefLevel", ParamNames.TARGETREF_ENUM_LAST);
		s.targetRefLevel = ParamNames.TARGETREF_ENUM_FIRST.equals(ref) ? RefCategType.FIRST_CATEG
				: ParamNames.TARGETREF_ENUM_VALUE.equals(ref) ? RefCategType.VALUE_CATEG : RefCategType.LAST_CATEG;
		if (s.targetRefLevel == RefCategType.VALUE_CATEG) {
			Variable t = varList.getVar(s.dependent);
			DataVal value = t.toDataVal(string("targetRefLevelValue", ""));
			// The last matching category wins if several decode to the value.
			for (int c = 0; c < t.getEncoder().getNumOfCategories(); c++) {
				if (t.getEncoder().decode(c).equals(value)) {
					s.targetRefLevelValue = c;
				}
			}
			// A target with no categories passes with the value left at -1 and no error.
			if (s.targetRefLevelValue < 0 && t.getEncoder().getNumOfCategories() > 0) {
				throw new ACException(ACMessages.SETTINGS_ERROR, "targetRefLevelValue");
			}
		}
		boolean catTarget = varList.getVar(s.dependent).isCategorical();
		s.distribution = string("distribution", ParamNames.DIST_ENUM_UNKNOWN);
		if (ParamNames.DIST_ENUM_UNKNOWN.equals(s.distribution)) {
			s.distribution = catTarget ? ParamNames.DIST_ENUM_BINOMIAL : ParamNames.DIST_ENUM_NORMAL;
		}
		s.linkFunction = string("linkFunction", ParamNames.LINKFUN_ENUM_UNKNOWN);
		if (ParamNames.LINKFUN_ENUM_UNKNOWN.equals(s.linkFunction)) {
			s.linkFunction = canonicalLink(s.distribution);
		}
		s.linkParam = real("linkParam", Double.NaN);
		// An explicit linkParam always wins; only a missing one is filled. For example, gamma with
		// an UNKNOWN link becomes POWER with -1.0.
		if (Double.isNaN(s.linkParam) && ParamNames.LINKFUN_ENUM_POWER.equals(s.linkFunction)) {
			// the canonical links of the gamma and inverse Gaussian models: 1/mu and 1/mu^2
			s.linkParam = ParamNames.DIST_ENUM_INVER_GAUSS.equals(s.distribution) ? -2.0
					: ParamNames.DIST_ENUM_GAMMA.equals(s.distribution) ? -1.0 : 1.0;
		}
		s.tweedieParam = real("tweedieParam", Double.NaN);
		s.negBinomAncillary = real("negBinomAncFixedVal", 1.0);
		// A parameter present with a NaN value is also reset to 1.0.
		if (Double.isNaN(s.negBinomAncillary)) {
			s.negBinomAncillary = 1.0;
		}
		s.scaleParaEst = string("scaleParaEst", ParamNames.SCALEPARAEST_ENUM_FIXED);
		s.scaleParaFixedValue = real("scaleParaFixedValue", 1.0);
		// Absent parameters keep the initial values of the GLESettings fields, such as 50
		// iterations.
		s.maxIter = parser.hasParam("maxIter") ? parser.getInt("maxIter") : s.maxIter;
		s.maxStepHalving = parser.hasParam("maxStepHalving") ? parser.getInt("maxStepHalving") : s.maxStepHalving;
		s.paramConverCrit = real("paramConverCrit", s.paramConverCrit);
		s.singularityTolerance = real("testSingTol", s.singularityTolerance);
		if (parser.hasParam("simpleSampleSize")) {
			s.varSelectSettings.simpleSampleSize = parser.getInt("simpleSampleSize");
		}
		return s;
	}

	private static String canonicalLink(String distribution) {
		if (ParamNames.DIST_ENUM_BINOMIAL.equals(distribution)) {
			return ParamNames.LINKFUN_ENUM_LOGIT;
		} else if (ParamNames.DIST_ENUM_POISSON.equals(distribution)
				|| ParamNames.DIST_ENUM_NEG_BINOMIAL.equals(distribution)
				|| ParamNames.DIST_ENUM_TWEEDIE.equals(distribution)) {
			return ParamNames.LINKFUN_ENUM_LOG;
		} else if (ParamNames.DIST_ENUM_GAMMA.equals(distribution)
				|| ParamNames.DIST_ENUM_INVER_GAUSS.equals(distribution)) {
			return ParamNames.LINKFUN_ENUM_POWER;
		}
		return ParamNames.LINKFUN_ENUM_IDENTIFY;
	}

	private int index(String name) {
		int i = varList.indexOf(name);
		if (i < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return i;
	}

	private int optional(String param) {
		String name = parser.getString(param);
		return name == null || name.isEmpty() ? -1 : index(name);
	}

	private String string(String name, String defaultValue) {
		String v = parser.getString(name);
		return v == null || v.isEmpty() ? defaultValue : v;
	}

	private boolean bool(String name, boolean defaultValue) {
		return parser.hasParam(name) ? parser.getBool(name) : defaultValue;
	}

	/**
	 * A parameter that is present but has no value falls back to the default, just as a missing
	 * one does.
	 */
	private double real(String name, double defaultValue) {
		return parser.hasParam(name) && parser.getDouble(name) != null ? parser.getDouble(name) : defaultValue;
	}

	/**
	 * A null string compares unequal to DESCENDING and so gives ascending order.
	 */
	private SortOrderType sortOrder(String name) {
		return ParamNames.SORTORDER_ENUM_DESCENDING.equals(parser.getString(name)) ? SortOrderType.DESCENDING
				: SortOrderType.ASCENDING;
	}
}
