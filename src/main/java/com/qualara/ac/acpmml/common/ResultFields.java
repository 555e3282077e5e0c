package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.Variable;

import java.util.ArrayList;

/**
 * The fields of a model's results, in output order.
 */
public class ResultFields extends ArrayList<Variable> {
	private static final long serialVersionUID = 1L;
}
