package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;

/**
 * Settings shared by the TCM analyses: the lag of the models, the number of time points of the
 * data they were built on (T) and of the data analyzed, and whether the series ids of the data are
 * encoded.
 */
public class AnalysisSettings {

	protected int lag = 0;
	protected int t = 0;
	protected int numOfTimePoints = 0;
	protected boolean isDataEncoded = false;

	public int getLag() {
		return lag;
	}

	public void setLag(int lag) {
		this.lag = lag;
	}

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}

	public int getNumOfTimePoints() {
		return numOfTimePoints;
	}

	public void setNumOfTimePoints(int numOfTimePoints) {
		this.numOfTimePoints = numOfTimePoints;
	}

	public boolean isDataEncoded() {
		return isDataEncoded;
	}

	public void setDataEncoded(boolean isDataEncoded) {
		this.isDataEncoded = isDataEncoded;
	}

	/**
	 * @throws ACException when the data has no time point past the lag of the models
	 */
	public void validate() {
		if (numOfTimePoints <= lag) {
			throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
		}
	}
}
