package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

/**
 * Voter of models with the response-category extension and two categories: the machine's vote,
 * with probabilities as vote shares.
 */
public class SpssBinaryAgainstOneVoter extends MultiAgainstOneVoter {
	public SpssBinaryAgainstOneVoter(Variable target) {
		super(target);
	}
}
