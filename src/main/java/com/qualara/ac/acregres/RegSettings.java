package com.qualara.ac.acregres;

import java.io.Serializable;

/**
 * The fields of a regression: the dependent and the weights, as indexes into the variable list,
 * -1 where none is chosen.
 */
public class RegSettings implements Serializable {

	private static final long serialVersionUID = 2231655209476520194L;

	private int dependent = -1;
	private int frequencyWeightVar = -1;
	private int regrWeightVar = -1;

	public int getDependent() {
		return dependent;
	}

	public void setDependent(int dependent) {
		this.dependent = dependent;
	}

	public int getFrequencyWeightVar() {
		return frequencyWeightVar;
	}

	public void setFrequencyWeightVar(int frequencyWeightVar) {
		this.frequencyWeightVar = frequencyWeightVar;
	}

	public int getRegrWeightVar() {
		return regrWeightVar;
	}

	public void setRegrWeightVar(int regrWeightVar) {
		this.regrWeightVar = regrWeightVar;
	}
}
