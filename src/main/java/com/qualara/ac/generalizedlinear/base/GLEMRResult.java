package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

/**
 * The result of a map task of the generalized linear engine, which the reducer merges.
 */
public abstract class GLEMRResult implements ACSerializable {

	/**
	 * Adds the other result, of the same class, into this one.
	 */
	public abstract void merge(GLEMRResult other);

	/**
	 * Computes what needs all the merged data; nothing by default.
	 */
	public void computeAfterMR() {
	}
}
