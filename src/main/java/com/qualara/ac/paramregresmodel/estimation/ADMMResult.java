package com.qualara.ac.paramregresmodel.estimation;

import com.qualara.math.statistics.CCBitSet;

/**
 * What ADMM hands to the map step of the engine: the current estimates of the parameters, which
 * of them are redundant, and whether the estimation is complete.
 */
public class ADMMResult {

	private double[] estimationParams = null;
	private CCBitSet redun = null;
	private int compIndicator = 0;

	public double[] getEstimationParams() {
		return estimationParams;
	}

	public void setEstimationParams(double[] estimationParams) {
		this.estimationParams = estimationParams;
	}

	public CCBitSet getRedun() {
		return redun;
	}

	public void setRedun(CCBitSet redun) {
		this.redun = redun;
	}

	public int getCompIndicator() {
		return compIndicator;
	}

	public void setCompIndicator(int compIndicator) {
		this.compIndicator = compIndicator;
	}
}
