package com.qualara.ac.paramdistfit.enums;

/**
 * The criterion that picks the distribution when it is chosen automatically: the smallest Akaike
 * (AIC = 2k - 2 logL) or Bayesian (BIC = k ln n - 2 logL) information criterion.
 */
public enum ModelSelectionCriterion {
	AIC,
	BIC;

	/**
	 * @return the constant whose name matches, case ignored, or null
	 */
	public static ModelSelectionCriterion fromString(String name) {
		for (ModelSelectionCriterion c : values()) {
			if (c.name().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}
}
