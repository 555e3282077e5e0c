package com.qualara.ac.generalizedlinear.settings;

/**
 * How the critical probability of a binary target's classification is chosen: given by the user,
 * or the one with the best geometric mean of sensitivity and specificity, or the best F-measure.
 */
public enum CritProbSelType {
	USER_SPECIFIED, GMEAN, FMEASURE
}
