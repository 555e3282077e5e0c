package com.qualara.ac.paramregresmodel.base.enums;

/**
 * What to do with a record whose strata field is missing: discard it, or treat the missing value
 * as a category of its own.
 */
public enum MissingTreatment {
	DISCARD,
	TREATASNEW
}
