package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.Variable;

/**
 * A PMML FieldRef: a reference to a field of the model.
 */
public class FieldRef {
	private final Variable var;

	public FieldRef(Variable var) {
		this.var = var;
	}

	public Variable getVar() {
		return var;
	}
}
