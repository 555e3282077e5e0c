package com.qualara.ac.tcm.modeling.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the targetPredictorList parameter: the target series and the series that may or
 * must predict them. A series is named by its dimension values followed by its metric field name;
 * "*" in place of a value matches every value.
 */
public class ComplexField {

	public static final String WILDCARD = "*";

	private List<List<String>> targetList = new ArrayList<List<String>>();
	private List<List<String>> targetExcludeList = new ArrayList<List<String>>();
	private List<List<String>> predictorIncludeList = new ArrayList<List<String>>();
	/**
	 * Null when not given: every series is then a candidate.
	 */
	private List<List<String>> predictorCandidateList = null;
	private List<List<String>> predictorExcludeList = new ArrayList<List<String>>();

	public ComplexField(List<List<String>> targetList, List<List<String>> targetExcludeList,
			List<List<String>> predictorIncludeList, List<List<String>> predictorCandidateList,
			List<List<String>> predictorExcludeList) {
		this.targetList = nonNull(targetList);
		this.targetExcludeList = nonNull(targetExcludeList);
		this.predictorIncludeList = nonNull(predictorIncludeList);
		this.predictorCandidateList = predictorCandidateList;
		this.predictorExcludeList = nonNull(predictorExcludeList);
	}

	private static List<List<String>> nonNull(List<List<String>> list) {
		return list == null ? new ArrayList<List<String>>() : list;
	}

	/**
	 * @param names the dimension values and the metric name of a series
	 */
	public boolean isTarget(List<String> names) {
		return matchesAny(targetList, names) && !matchesAny(targetExcludeList, names);
	}

	/**
	 * @return whether the series must be a predictor of the targets
	 */
	public boolean isIncludedPredictor(List<String> names) {
		return matchesAny(predictorIncludeList, names) && !matchesAny(predictorExcludeList, names);
	}

	/**
	 * @return whether the series may be chosen as a predictor of the targets
	 */
	public boolean isCandidatePredictor(List<String> names) {
		return (predictorCandidateList == null || predictorCandidateList.isEmpty()
				|| matchesAny(predictorCandidateList, names)) && !matchesAny(predictorExcludeList, names);
	}

	static boolean matchesAny(List<List<String>> patterns, List<String> names) {
		for (List<String> pattern : patterns) {
			if (matches(pattern, names)) {
				return true;
			}
		}
		return false;
	}

	static boolean matches(List<String> pattern, List<String> names) {
		if (pattern.size() != names.size()) {
			return false;
		}
		for (int i = 0; i < pattern.size(); i++) {
			if (!WILDCARD.equals(pattern.get(i)) && !pattern.get(i).equals(names.get(i))) {
				return false;
			}
		}
		return true;
	}
}
