package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

/**
 * Voter of models with the response-category extension and more than two categories: one vote
 * per machine, probabilities as vote shares.
 */
public class SpssMultiAgainstOneVoter extends MultiAgainstOneVoter {
	public SpssMultiAgainstOneVoter(Variable target) {
		super(target);
	}
}
