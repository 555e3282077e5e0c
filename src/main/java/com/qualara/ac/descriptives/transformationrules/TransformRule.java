package com.qualara.ac.descriptives.transformationrules;

import com.qualara.datarecord.DataVal;

/**
 * A data preparation rule that the descriptives propose for a field.
 */
public interface TransformRule {

	TransformType getType();

	/**
	 * @return the value after the rule
	 */
	DataVal apply(DataVal dataVal);
}
